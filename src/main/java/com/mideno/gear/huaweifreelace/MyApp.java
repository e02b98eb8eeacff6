package com.mideno.gear.huaweifreelace;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context so the manifest receivers can reach it through
 * getAppContext().
 */
public class MyApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        MyApp.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return MyApp.context;
    }
}
