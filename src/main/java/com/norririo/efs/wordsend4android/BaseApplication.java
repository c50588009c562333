/*
 * At process start, stores the application context for getContext() and sets the shared database
 * directory that other classes read from MainTabsActivity.DATABASE_PATH. It then installs the
 * crash handler and initialises the ad SDK.
 */
package com.norririo.efs.wordsend4android;

import android.app.Application;
import android.content.Context;

import com.miui.zeus.mimo.sdk.MimoSdk;

public class BaseApplication extends Application {

    private static Context context;
    private static final String APP_ID = "your_app_id";
    private static final String APP_KEY = "fake_app_key";
    private static final String APP_TOKEN = "fake_app_token";

    @Override
    public void onCreate() {

        super.onCreate();
        context = this;
        MainTabsActivity.DATABASE_PATH = getDatabasePath("options.db").getParent() + "/";
        CrashHandler catchHandler = CrashHandler.getInstance();
        catchHandler.init(this.getApplicationContext());

        MimoSdk.init(this, APP_ID, APP_KEY, APP_TOKEN);
    }

    public static Context getContext() {

        return context;
    }

}
