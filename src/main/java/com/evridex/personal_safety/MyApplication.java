/*
 * Application start-up: before the framework's onCreate it initializes Firebase, AppInitializer
 * and the ErrorReporter singleton, and after it PrefsStore and DeviceInfo. As a
 * Configuration.Provider it also hands WorkManager its configuration. The steps run in this fixed
 * order on every process start.
 */
package com.evridex.personal_safety;

import android.app.Application;
import android.util.Log;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import base.AppInitializer;

import app.device.DeviceInfo;
import app.device.PrefsStore;

import reporting.ErrorReporter;

public final class MyApplication extends Application implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager logs INFO and above.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        AppInitializer.initialize(this);

        ErrorReporter.Companion.getInstance().init(this);

        super.onCreate();

        PrefsStore.INSTANCE.init(this);
        DeviceInfo.Companion.init(this);
    }
}
