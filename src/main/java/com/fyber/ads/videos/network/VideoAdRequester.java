/*
 * Supplies the video-specific parts of the base ad requester. createOperation builds a
 * VideoRequestOperation from the request context it is given, and createAd wraps the data from
 * getAdData in a VideoAd.
 */
package com.fyber.ads.videos.network;

import com.fyber.ads.Ad;
import com.fyber.ads.BaseAdRequester;
import com.fyber.ads.internal.AdRequestContext;
import com.fyber.ads.internal.AdRequestListener;
import com.fyber.ads.videos.VideoAd;
import com.fyber.network.NetworkRequest;
import com.fyber.network.NetworkResult;
import com.fyber.network.operations.videos.VideoRequestOperation;
import com.fyber.requesters.data.AdRequestData;

import java.util.List;

/**
 * Executes the ad video request.
 *
 * @see com.fyber.network.operations.videos.VideoRequestOperation
 */
public final class VideoAdRequester extends BaseAdRequester
        implements AdRequestListener<Object> {

    public VideoAdRequester(AdRequestData adRequestData, List startListeners) {
        super(adRequestData, startListeners);
    }

    @Override
    protected NetworkRequest.Operation<? extends NetworkResult, ? extends NetworkRequest.Operation<?, ?>> createOperation(
            AdRequestContext context) {
        return new VideoRequestOperation(context);
    }

    @Override
    protected Ad createAd() {
        // The second argument is this requester itself, which implements AdRequestListener, so the
        // new ad receives it as a listener.
        return new VideoAd(getAdData(), this);
    }

}
