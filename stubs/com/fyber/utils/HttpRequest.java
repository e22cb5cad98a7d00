/*
 * Stand-in for the Fyber SDK's HTTP request: build() performs a GET through HttpURLConnection and
 * keeps the status, headers and body of the response.
 */
package com.fyber.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequest {
    private final String url;
    private Map<String, String> params;
    private int statusCode;
    private final Map<String, List<String>> headers =
            new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private String body;

    private HttpRequest(String url) {
        this.url = url;
    }

    public static HttpRequest forUrl(String url) {
        return new HttpRequest(url);
    }

    public HttpRequest withParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequest build() throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null) {
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                fullUrl.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
        try {
            statusCode = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    public String getBody() {
        return body;
    }
}
