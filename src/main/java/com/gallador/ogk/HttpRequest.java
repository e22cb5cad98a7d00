/*
 * Sends HTTP requests through OkHttp asynchronously and relays each outcome to native code, tagged
 * with the caller's request id. createRequest builds and enqueues the call with this object as its
 * callback, so results arrive later on an OkHttp worker thread. A response is reported as headers
 * first, then zero or more data chunks, then a finish or a failure; a transport error reports one
 * failure kind. One lazily built client is shared, and each request derives a copy with its own
 * connect timeout.
 */
package com.gallador.ogk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.ByteString;

public class HttpRequest implements Callback
{
    private Request request = null;
    private int requestId = -1;

    private static OkHttpClient defaultClient = null;

    /**
     * Builds the shared client on first use with a 60-second read timeout; later calls return that
     * same instance.
     */
    private static OkHttpClient getHttpClient() {
        if(defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }

        return defaultClient;
    }

    static HttpRequest createRequest(int requestId, String url, String method, String contentType, String body, String[] headers, boolean requiresAuth, String auth, int timeout) {
        HttpRequest request = new HttpRequest();
        request.requestId = requestId;

        RequestBody requestBody = null;
        // Only methods OkHttp allows a body for, such as POST or PUT, get one; GET and HEAD pass a
        // null body, which Request.Builder.method requires of them.
        if(HttpMethod.permitsRequestBody(method)) {
            requestBody = RequestBody.create(MediaType.parse(contentType), body);
        }

        // headers is a flat name/value array, e.g. {"Accept", "text/plain"}; Headers.of pairs
        // consecutive entries.
        Headers hHeaders = Headers.of(headers).newBuilder().build();
        if(requiresAuth) {
            try {
                // Basic authentication credentials are encoded as ISO-8859-1.
                String authHeaderValue = "Basic " + ByteString.of(auth.getBytes("ISO-8859-1")).base64();
                hHeaders = hHeaders.newBuilder().add("Authorization", authHeaderValue).build();
            } catch(UnsupportedEncodingException e) {
                // This should never happen.
            }
        }

        OkHttpClient client = getHttpClient();

        // newBuilder keeps the shared client's pools and settings, overriding only the connect
        // timeout, given in seconds, for this request.
        client = client.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).build();

        request.request = new Request.Builder()
                .method(method, requestBody)
                .url(url)
                .headers(hHeaders)
                .build();

        Call call = client.newCall(request.request);
        call .enqueue(request);

        // Returned before the call completes; results reach the caller only through the native
        // callbacks.
        return request;
    }

    native void connectionCreated(int requestId, int responseCode, String[] headerKeys, String[]headerValues);
    native void connectionFinished(int requestId);
    native void connectionFailedServerDidNotRespond(int requestId);
    native void connectionFailedTimeout(int requestId);
    native void connectionFailedInvalidHost(int requestId);
    native void connectionFailedUnknown(int requestId);
    native void dataReceived(int requestId, byte[] data, long length);

    @Override
    public void onFailure(Call call, IOException e) {
        if(e instanceof SocketTimeoutException) {
            connectionFailedTimeout(requestId);
        } else if(e instanceof UnknownHostException) {
            connectionFailedInvalidHost(requestId);
        } else {
            connectionFailedUnknown(requestId);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Headers headers = response.headers();
        int hCount = headers.size();
        String[] headerKeys = new String[hCount];
        String[] headerValues = new String[hCount];

        for(int i = 0; i < hCount; i++) {
            headerKeys[i] = headers.name(i);
            headerValues[i] = headers.value(i);
        }

        connectionCreated(requestId, response.code(), headerKeys, headerValues);

        // Streams the body in 1 KB chunks and passes the count actually read, since the reused
        // buffer may hold stale bytes past it; a 2500-byte body arrives as 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        ResponseBody body = response.body();
        InputStream in = body.byteStream();

        long read = 0;
        for(;;)
        {
            try {
                read = in.read(buffer);
            } catch (IOException e) {
                // A read error after connectionCreated ends the request as an unknown failure,
                // without connectionFinished.
                connectionFailedUnknown(requestId);
                body.close();
                return;
            }

            if (read == -1) {
                break;
            }

            dataReceived(requestId, buffer, read);
        }

        body.close();
        connectionFinished(requestId);
    }
}
