/*
 * Fetches the server-side SDK configuration and keeps the last good response on the device. fetch
 * builds the config URL and queues the operation on the config executor. A response whose
 * signature matches is saved to private shared preferences before it is returned. parseConfig
 * turns an empty string into the cached copy, and onIOError calls it with an empty string, so a
 * connection error also falls back to the cache.
 */
package com.fyber.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.fyber.Fyber;
import com.fyber.config.ConfigRequestParams;
import com.fyber.utils.Endpoints;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.SdkConfiguration;
import com.fyber.utils.SignatureHelper;
import com.fyber.utils.StringUtils;
import com.fyber.utils.UrlProvider;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class SdkConfigurationOperation extends SignedNetworkOperation {

    private static final String TAG = "SdkConfigurationNetworkOperation";

    private SharedPreferences prefs;

    public static Future<SdkConfiguration> fetch(ConfigRequestParams configParameters, Context context) {
        final UrlProvider urlProvider = UrlProvider.create(Endpoints.get("config"), configParameters);
        urlProvider.configRequest = true;
        // When the config executor is not ready, no operation is queued and null is returned
        // instead of a Future, so callers must check for null.
        return Fyber.getConfigs().isReady()
                ? Fyber.getConfigs().submit((Callable)
                        new SdkConfigurationOperation(urlProvider, configParameters.signatureKey, context)) : null;
    }

    private SdkConfigurationOperation(UrlProvider urlProvider, String signatureKey, Context context) {
        super(urlProvider, signatureKey, SignatureHelper.create());
        // The preferences file and the stored entry are both named by TAG, so the write in
        // onResponseReceived and the read in parseConfig use the same entry.
        prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected Object validateSignature(int statusCode, String expectedSignature, String serverResponse) {
        boolean isSignatureOk = verifySignature(expectedSignature, serverResponse);
        if (!isSignatureOk) {
            FyberLogger.d(TAG, "Invalid signature, those configs will not be used.");
        }

        // A matching signature saves and uses the response; a mismatch gives an empty string, so
        // the cached configuration is used.
        return isSignatureOk ? onResponseReceived(serverResponse) : "";
    }

    @Override
    protected Object onResponseObject(Object modifiedResponse) {
        // The cast assumes a String response; any other type would throw ClassCastException.
        String configurationContent = (String) modifiedResponse;
        return parseConfig(configurationContent);
    }

    @Override
    protected Object onResponseReceived(String responseString) {
        FyberLogger.d(TAG, "The signature is valid, proceeding...");
        // A null or empty response is changed to "" and is not written, so it never overwrites an
        // earlier cached copy.
        if (StringUtils.notNullNorEmpty(responseString)) {
            // If commit fails, the failure is only logged and the response is still returned and
            // used.
            if (prefs.edit().putString(TAG, responseString).commit()) {
                FyberLogger.d(TAG, "Server Side Configuration has been saved successfully.");
            } else {
                FyberLogger.d(TAG, "Failed to save Server Side Configuration.");
            }
        } else {
            responseString = "";
        }

        return responseString;
    }

    @Override
    protected Object onIOError(IOException e) {
        FyberLogger.d(TAG, "Connection error - " + e.getMessage());
        return parseConfig("");
    }

    private SdkConfiguration parseConfig(String result) {
        if (StringUtils.nullOrEmpty(result)) {
            FyberLogger.d(TAG, "No configs from the server, fallback to cached version.");
            // The default "" means that with nothing cached, result stays empty and is still
            // passed to SdkConfiguration.parse.
            result = prefs.getString(TAG, "");
            if (StringUtils.nullOrEmpty(result)) {
                FyberLogger.d(TAG, "There were no cached version to use.");
            } else {
                FyberLogger.d(TAG, "Using cached json file.");
            }
        }

        FyberLogger.d(TAG, "Reading config file");
        return SdkConfiguration.parse(result);
    }

}
