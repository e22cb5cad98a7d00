package com.fyber.network;

import static org.junit.Assert.*;

import android.content.Context;
import com.fyber.config.ConfigRequestParams;
import com.fyber.utils.HttpRequest;
import com.fyber.utils.UrlProvider;
import java.io.IOException;
import java.net.InetAddress;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigurationOperationTest {
    static final String T = "SdkConfigurationNetworkOperation";
    static final ConfigRequestParams P = new ConfigRequestParams("app", "key");

    static String url(MockWebServer s) throws IOException {
        s.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + s.getPort() + "/";
    }

    static String fetch(Context c) throws Exception {
        return SdkConfigurationOperation.fetch(P, c).get().get("a");
    }

    static MockResponse r(int a, String sig) {
        return new MockResponse().setBody("{\"a\":" + a + "}").addHeader("X-Signature", sig);
    }

    @Test
    public void fetchUsesSignedConfigOrSavedCopy() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MockWebServer s = new MockWebServer();
        System.setProperty("fyber.endpoint.config", url(s));
        s.enqueue(r(2, "bad"));
        s.enqueue(r(1, "f87f007ee43074224f925bb3f6511ab8a69ff086"));
        s.enqueue(r(2, "bad"));
        assertNull(fetch(c));
        assertEquals("1", fetch(c));
        assertEquals("{\"a\":1}", c.getSharedPreferences(T, 0).getString(T, null));
        assertEquals("1", fetch(c));
        s.shutdown();
        assertEquals("1", fetch(c));
    }

    static class Op extends NetworkOperation<Object> {
        RuntimeException x;

        Op(UrlProvider u, RuntimeException x) {
            super(u);
            this.x = x;
        }

        protected boolean shouldSend() {
            if (x != null) throw x;
            return urlProvider != null;
        }

        protected Object parseResponse(HttpRequest r) {
            return r;
        }

        protected Object onIOError(IOException e) {
            return e;
        }

        protected String getLogTag() {
            return "t";
        }
    }

    @Test
    public void networkOperationErrors() throws Exception {
        RuntimeException x = new IllegalStateException();
        new Op(null, x).run();
        assertSame(x, ShadowLog.getLogsForTag("t").get(0).throwable);
        assertSame(x, assertThrows(RuntimeException.class, new Op(null, x)::call));
        assertNull(new Op(null, null).call());
        MockWebServer s = new MockWebServer();
        UrlProvider u = UrlProvider.create(url(s), P);
        s.shutdown();
        assertTrue(new Op(u, null).call() instanceof IOException);
    }
}
