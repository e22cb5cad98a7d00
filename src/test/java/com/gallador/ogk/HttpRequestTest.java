/*
 * Drives HttpRequest.createRequest against a local MockWebServer and then an unresolvable host,
 * with a Robolectric shadow replacing HttpRequest's callback methods so their arguments land in
 * static fields. Each call resets the latch and the body buffer, starts the request and blocks
 * until a finishing callback counts the latch down. The test then compares the recorded status,
 * header, body and outcome with what the server received.
 */
package com.gallador.ogk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpRequestTest.S.class)
public class HttpRequestTest {
    @Implements(HttpRequest.class)
    public static class S {
        static String h, end;
        static ByteArrayOutputStream data = new ByteArrayOutputStream();
        static CountDownLatch done;
        /**
         * Records the status followed by the X-R value, which is found by the header name's
         * position in the key array.
         */
        @Implementation protected void connectionCreated(int id, int c, String[] k, String[] v) { h = c + v[List.of(k).indexOf("X-R")]; }
        @Implementation protected void dataReceived(int id, byte[] d, long n) { data.write(d, 0, (int) n); }
        @Implementation protected void connectionFinished(int id) { end(id + "ok"); }
        @Implementation protected void connectionFailedInvalidHost(int id) { end(id + "host"); }
        /**
         * Sets end before counting down, so the thread waiting in call reads the new value once
         * await returns.
         */
        static void end(String s) { end = s; done.countDown(); }
    }

    static void call(int id, String url, String m) throws Exception {
        S.done = new CountDownLatch(1);
        S.data.reset();
        // The credentials "ü:p" go out as the Latin-1 bytes FC 3A 70, which Base64 turns into the
        // /Dpw asserted below.
        HttpRequest.createRequest(id, url, m, "text/plain", "a=1", new String[] {"X-H", m}, true, "ü:p", 5);
        assertTrue(S.done.await(20, SECONDS));
    }

    @Test public void getPostAndBadHost() throws Exception {
        var srv = new MockWebServer();
        srv.start(InetAddress.getByName("127.0.0.1"), 0);
        var b = "0123456789".repeat(300);
        for (var m : List.of("GET", "POST")) {
            srv.enqueue(new MockResponse().setResponseCode(201).addHeader("X-R", m).setBody(b));
            call(7, srv.url("/").toString(), m);
            assertEquals("7ok", S.end);
            assertEquals(201 + m, S.h);
            assertEquals(b, S.data.toString());
            var r = srv.takeRequest();
            assertEquals(m, r.getMethod());
            assertEquals(m, r.getHeader("X-H"));
            assertEquals("Basic /Dpw", r.getHeader("Authorization"));
            // GET sends no body even though "a=1" is passed; only POST sends it.
            assertEquals(m.equals("GET") ? "" : "a=1", r.getBody().readUtf8());
        }
        srv.shutdown();
        call(9, "http://a.invalid/", "GET");
        assertEquals("9host", S.end);
    }
}
