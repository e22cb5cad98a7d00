/*
 * Stand-in for the Fyber SDK's video ad: keeps its request data and listener.
 */
package com.fyber.ads.videos;

import com.fyber.ads.Ad;
import com.fyber.ads.internal.AdRequestListener;
import com.fyber.requesters.data.AdRequestData;

public class VideoAd extends Ad {
    private final AdRequestData adRequestData;
    private final AdRequestListener<?> listener;

    public VideoAd(AdRequestData adRequestData, AdRequestListener<?> listener) {
        this.adRequestData = adRequestData;
        this.listener = listener;
    }

    public AdRequestData getAdRequestData() {
        return adRequestData;
    }

    public AdRequestListener<?> getListener() {
        return listener;
    }
}
