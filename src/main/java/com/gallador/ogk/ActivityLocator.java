package com.gallador.ogk;

import android.app.Activity;
import android.content.Context;

/**
 * Gives the services the game's current activity. Every getter returns null until an activity has
 * been set.
 */
public class ActivityLocator {
    private static Activity activity;

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static ActivityExt getActivityExt() {
        return (ActivityExt) activity;
    }

    public static Context getAppContext() {
        return activity != null ? activity.getApplicationContext() : null;
    }
}
