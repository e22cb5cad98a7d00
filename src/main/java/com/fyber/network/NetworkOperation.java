package com.fyber.network;

import com.fyber.utils.FyberLogger;
import com.fyber.utils.HttpRequest;
import com.fyber.utils.StringUtils;
import com.fyber.utils.UrlProvider;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Simple network operation used to execute a request and receive a result.
 *
 * @param <V>
 *          The return value type.
 */
public abstract class NetworkOperation<V> implements Runnable, Callable<V> {

    private String url;

    private Map<String, String> params;
    protected boolean handleErrors = true;

    protected UrlProvider urlProvider;

    protected NetworkOperation(UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    protected NetworkOperation(UrlProvider urlProvider, Map<String, String> params) {
        this.urlProvider = urlProvider;
        this.params = params;
    }

    // ------------ Runnable Implementation -------------

    @Override
    public void run() {
        try {
            executeRequest();
        } catch (IOException e) {
            FyberLogger.e(getLogTag(), "An error occurred", e);
            onIOError(e);
        } catch (Exception e) {
            FyberLogger.e(getLogTag(), "An error occurred", e);
        }
    }

    // ------------ Callable Implementation -------------

    @Override
    public V call() throws Exception {
        V result;
        // When handleErrors is true only IOException is turned into a result; any other exception
        // still reaches the caller.
        if (handleErrors) {
            try {
                result = executeRequest();
            } catch (IOException e) {
                FyberLogger.e(getLogTag(), "An error occurred", e);
                result = onIOError(e);
            }
        } else {
            result = executeRequest();
        }
        return result;
    }

    /**
     * Executes the request if {@link #shouldSend()} allows it, otherwise returns null.
     */
    private V executeRequest() throws Exception {
        // Stays null when shouldSend() refuses, so callers must accept a null result.
        V result = null;
        if (shouldSend()) {
            // The URL is built once and kept in the field, so later runs of the same instance
            // reuse it.
            if (StringUtils.nullOrEmpty(url)) {
                url = urlProvider.buildUrl();
            }

            FyberLogger.d(getLogTag(), "sending request to " + url);
            HttpRequest request = HttpRequest.forUrl(url).withParams(params).build();
            result = parseResponse(request);
        }
        return result;
    }

    /**
     * Returns true by default and should be override if you need to implement a specific behavior
     * before sending the network operation.
     */
    protected boolean shouldSend() {
        return true;
    }

    /**
     * Handles logic to transform the response from the server into the expected return.
     */
    protected abstract V parseResponse(HttpRequest httpRequest) throws Exception;

    /**
     * Handles logic for when a connection error occurs at your own discretion.
     *
     * @param e
     *      The error.
     * @return
     *      The instance of your call.
     */
    protected abstract V onIOError(IOException e);

    /**
     * Used when logging.
     */
    protected abstract String getLogTag();

}
