/*
 * Stand-in for the Fyber SDK's server side configuration: a JSON object; an empty or invalid
 * content gives an empty configuration.
 */
package com.fyber.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfiguration {
    private final JSONObject json;

    private SdkConfiguration(JSONObject json) {
        this.json = json;
    }

    public static SdkConfiguration parse(String content) {
        try {
            return new SdkConfiguration(content.isEmpty() ? new JSONObject() : new JSONObject(content));
        } catch (JSONException e) {
            FyberLogger.e("SdkConfiguration", "Invalid configuration", e);
            return new SdkConfiguration(new JSONObject());
        }
    }

    public String get(String key) {
        return json.optString(key, null);
    }
}
