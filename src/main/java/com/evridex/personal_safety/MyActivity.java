package com.evridex.personal_safety;

import android.view.View;

import base.BaseActivity;

import app.loadprogress.IonicAppLoadProgressProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MyActivity extends BaseActivity {
    public Map<Integer, View> views;

    @Override
    public void loadUrl(String url) {
        // The tracker is initialized and started before the page load, and the main-activity step
        // is marked complete once super.loadUrl returns.
        IonicAppLoadProgressProvider loadProgress = IonicAppLoadProgressProvider.INSTANCE;

        loadProgress.init();
        loadProgress.start();

        super.loadUrl(url);

        loadProgress.mainActivityComplete();
    }

    public MyActivity() {
        // Insertion-ordered map that starts empty.
        this.views = new LinkedHashMap<>();
    }
}
