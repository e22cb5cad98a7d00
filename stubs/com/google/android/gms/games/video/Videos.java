/*
 * Stand-in for Google Play Games services' video recording (not served to this build), reached as
 * Games.Videos: a connected client can capture, the capture overlay is a plain screen (an intent),
 * and the overlay's host hands each new overlay state to the kept listeners through
 * overlayStateChanged.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Videos {
    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    private final List<CaptureOverlayStateListener> listeners = new CopyOnWriteArrayList<CaptureOverlayStateListener>();

    /**
     * True for any connected client, where the real call reports whether the device can capture
     * video.
     */
    public boolean isCaptureSupported(GoogleApiClient client) {
        return client.isConnected();
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Called by the overlay's host when the overlay moves to a new state.
     */
    public void overlayStateChanged(int overlayState) {
        for (CaptureOverlayStateListener listener : listeners) {
            listener.onCaptureOverlayStateChanged(overlayState);
        }
    }
}
