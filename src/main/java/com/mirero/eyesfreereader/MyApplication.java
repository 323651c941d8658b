package com.mirero.eyesfreereader;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The application. It keeps the application context for the classes that reach it statically
 * (History, Utils, the data types' texts), so it is set before any of them runs. It starts the
 * service that learns of the task's removal and, when overlays are allowed, the clipboard watcher.
 */
public class MyApplication extends Application {
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        startService(new Intent(this, KilledTaskService.class));
        if (Utils.isDrawOverlaysPermissionGranted()) {
            Utils.startClipboardService(this);
        }
    }
}
