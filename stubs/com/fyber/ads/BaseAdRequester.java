/*
 * Stand-in for the Fyber SDK's base ad requester: keeps the request data and leaves the operation
 * and the ad to its subclasses. The start listeners are taken as given and not used here.
 */
package com.fyber.ads;

import com.fyber.ads.internal.AdRequestContext;
import com.fyber.network.NetworkRequest;
import com.fyber.network.NetworkResult;
import com.fyber.requesters.data.AdRequestData;

import java.util.List;

public abstract class BaseAdRequester {
    private final AdRequestData adRequestData;

    protected BaseAdRequester(AdRequestData adRequestData, List<?> startListeners) {
        this.adRequestData = adRequestData;
    }

    protected AdRequestData getAdData() {
        return adRequestData;
    }

    protected abstract NetworkRequest.Operation<? extends NetworkResult, ? extends NetworkRequest.Operation<?, ?>> createOperation(
            AdRequestContext context);

    protected abstract Ad createAd();
}
