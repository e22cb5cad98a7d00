/*
 * Stand-in for Google Play services' GoogleApiClient (not served to this build): a connection to a
 * plain sign-in service whose signed-in state is process-wide. A connect while signed out fails with
 * SIGN_IN_REQUIRED and a resolution that opens a sign-in screen; the client's next connect stands
 * for that screen's sign-in and signs the local player in, unless a disconnect came between. The
 * outcome of a connect arrives on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private static boolean signedIn;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connecting;
    private boolean connected;
    private boolean signInOffered;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        // The sign-in service is the only one here, so the API needs no bookkeeping.
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks = listener;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        /**
         * The real builder throws IllegalArgumentException when no API was added. This one builds
         * a client whatever was or was not set, and leaves a listener that was never added null.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListener);
        }
    }

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (signedIn || signInOffered) {
                    signedIn = true;
                    signInOffered = false;
                    connected = true;
                    // A client built without connection callbacks throws NullPointerException
                    // here, where the real client simply has no listener to call.
                    callbacks.onConnected(null);
                } else {
                    signInOffered = true;
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent("com.google.android.gms.SIGN_IN")));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        signInOffered = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Not in the real client: the work of Games.signOut, which ends the player's session.
     */
    public void signOut() {
        signedIn = false;
        disconnect();
    }
}
