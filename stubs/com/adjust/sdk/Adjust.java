/*
 * Stand-in for the Adjust SDK's entry point (not served to this build): logs what it is given and
 * calls no attribution server.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, String.format("onCreate token %s environment %s secret %s log level %s",
                config.appToken, config.environment, config.appSecret, config.logLevel));
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, String.format("trackEvent %s revenue %s %s order %s", event.eventToken, event.revenue,
                event.currency, event.orderId));
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken " + token);
    }

    public static void setReferrer(String referrer, Context context) {
        Log.i(TAG, "setReferrer " + referrer);
    }
}
