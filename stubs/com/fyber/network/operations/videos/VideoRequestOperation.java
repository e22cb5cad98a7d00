/*
 * Stand-in for the Fyber SDK's video request operation: keeps the request context it is for.
 */
package com.fyber.network.operations.videos;

import com.fyber.ads.internal.AdRequestContext;
import com.fyber.network.NetworkRequest;
import com.fyber.network.NetworkResult;

public class VideoRequestOperation implements NetworkRequest.Operation<NetworkResult, VideoRequestOperation> {
    private final AdRequestContext context;

    public VideoRequestOperation(AdRequestContext context) {
        this.context = context;
    }

    public AdRequestContext getContext() {
        return context;
    }
}
