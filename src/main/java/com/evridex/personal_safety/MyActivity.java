package com.evridex.personal_safety;

import android.view.View;

import base.BaseActivity;

import startup.StartupTracker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MyActivity extends BaseActivity {
    public Map<Integer, View> views;

    @Override
    public void loadUrl(String url) {
        // The tracker is initialized and marked complete before the page load, and started only
        // after super.loadUrl returns.
        StartupTracker utilities = StartupTracker.INSTANCE;

        utilities.init();
        utilities.mainActivityComplete();

        super.loadUrl(url);

        utilities.start();
    }

    public MyActivity() {
        // Insertion-ordered map that starts empty.
        this.views = new LinkedHashMap<>();
    }
}
