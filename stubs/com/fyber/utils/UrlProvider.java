/*
 * Stand-in for the Fyber SDK's URL provider: the endpoint with the app id, and a flag for a
 * configuration request.
 */
package com.fyber.utils;

import com.fyber.config.ConfigRequestParams;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlProvider {
    public boolean configRequest;

    private final String endpoint;
    private final ConfigRequestParams params;

    private UrlProvider(String endpoint, ConfigRequestParams params) {
        this.endpoint = endpoint;
        this.params = params;
    }

    public static UrlProvider create(String endpoint, ConfigRequestParams params) {
        return new UrlProvider(endpoint, params);
    }

    public String buildUrl() {
        return endpoint + "?appid=" + URLEncoder.encode(params.appId, StandardCharsets.UTF_8)
                + (configRequest ? "&config=true" : "");
    }
}
