/*
 * Keeps the application context, captured in onCreate, for static helpers to use; isOnline reads
 * it to report whether an active network is connected, and init clears hosLogo.
 */
package com.example.jaitsign;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MainApplication extends Application {
    // the logged-in user's hospital logo, kept here instead of in the intent extras
    public static String hosLogo = "";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Needs onCreate to have run first, since context is only set there.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void init() {
        hosLogo = "";
    }
}
