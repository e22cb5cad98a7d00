package com.fyber.ads.videos.network;

import static org.junit.Assert.assertSame;

import com.fyber.ads.internal.AdRequestContext;
import com.fyber.ads.videos.VideoAd;
import com.fyber.network.operations.videos.VideoRequestOperation;
import com.fyber.requesters.data.AdRequestData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdRequesterTest {
    @Test
    public void createsOperationAndAd() {
        AdRequestData d = new AdRequestData();
        AdRequestContext c = new AdRequestContext();
        VideoAdRequester r = new VideoAdRequester(d, null);
        assertSame(c, ((VideoRequestOperation) r.createOperation(c)).getContext());
        VideoAd a = (VideoAd) r.createAd();
        assertSame(d, a.getAdRequestData());
        assertSame(r, a.getListener());
    }
}
