/*
 * Stand-in for the Fyber SDK's configuration request parameters: the app id the request names and
 * the key its response is signed with.
 */
package com.fyber.config;

public class ConfigRequestParams {
    public final String appId;
    public final String signatureKey;

    public ConfigRequestParams(String appId, String signatureKey) {
        this.appId = appId;
        this.signatureKey = signatureKey;
    }
}
