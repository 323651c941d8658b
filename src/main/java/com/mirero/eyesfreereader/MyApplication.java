package com.mirero.eyesfreereader;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for the classes that reach it statically
 * (History, Utils, the data types' texts), so it is set before any of them runs.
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
    }
}
