/*
 * Stand-in for Google Play Games services' video recording (not served to this build), reached as
 * Games.Videos: capture is not supported, so there is no overlay and its state never changes.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Videos {
    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        return false;
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        return null;
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
    }
}
