/*
 * Stand-in for the Adjust SDK's configuration (not served to this build): keeps the settings it is
 * given for Adjust.onCreate.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String appToken;
    final String environment;
    OnAttributionChangedListener onAttributionChangedListener;
    LogLevel logLevel;
    String appSecret;

    /**
     * Ignores the context and checks nothing; the Adjust SDK validates the token and the
     * environment.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = secretId + "," + info1 + "," + info2 + "," + info3 + "," + info4;
    }
}
