package com.gallador.cocoskit.nativeui;

import static android.content.Intent.ACTION_VIEW;
import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static com.gallador.testing.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.view.*;
import android.webkit.WebView;
import java.time.Duration;
import java.util.*;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewAndroidTest.Engine.class)
public class WebViewAndroidTest {
    static final List<Object> calls = new ArrayList<>();

    @Implements(WebViewAndroid.class)
    public static class Engine {
        @Implementation protected static void webViewHasLoadedCallback() { calls.add("loaded"); }
        @Implementation protected static boolean nativeHandleURL(String url) { return calls.add(url); }
    }

    @After public void end() { finish(); }

    /** Made, then init once the game is up, and used as the engine does. */
    @Test public void session() throws Exception {
        var a = launch();
        var w = new WebViewAndroid();
        Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> {
            w.init();
            w.setSize(200, 100); // before the UI thread has run init
        });
        awaitGL();
        shadowOf(getMainLooper()).idle();
        WebView v = getField(w, "webView");
        ViewGroup layout = getField(w, "m_webLayout");
        var s = shadowOf(v);
        assertSame(a.findViewById(android.R.id.content), layout.getParent());

        w.loadFile("help");
        assertEquals("file:///android_asset/help.html", s.getLastLoadedUrl());
        w.loadFile("/d/help.html");
        assertEquals("file:///d/help.html", s.getLastLoadedUrl());
        w.loadHtml("<p>Hi</p>");
        assertEquals("<p>Hi</p>", s.getLastLoadData().data);
        w.loadUrl("https://a.com/");
        assertEquals("https://a.com/", s.getLastLoadedUrl());

        w.show(0);
        assertNull(v.getParent());
        s.getWebChromeClient().onProgressChanged(v, 100);
        assertEquals(List.of("loaded"), calls);
        assertSame(layout, v.getParent());
        w.setOrigin(10, 20);
        var m = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        assertEquals(List.of(10, 20, layout.getWidth() - 210, layout.getHeight() - 120),
                List.of(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin));

        shadowOf(a).clearNextStartedActivities();
        assertTrue(s.getWebViewClient().shouldOverrideUrlLoading(v, "https://b.com/"));
        var browser = shadowOf(a).getNextStartedActivity();
        assertEquals(ACTION_VIEW, browser.getAction());
        assertEquals("https://b.com/", browser.getDataString());
        s.getWebViewClient().shouldOverrideUrlLoading(v, "game://level/3");

        new Cocos2dxGLSurfaceView(a) {
            @Override public boolean onKeyDown(int code, KeyEvent e) { return calls.add(code); }
        };
        View.OnKeyListener keys = getField(getField(v, "mListenerInfo"), "mOnKeyListener");
        var back = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
        s.pushEntryToHistory("https://a.com/1");
        s.pushEntryToHistory("https://a.com/2");
        var up = new KeyEvent(ACTION_UP, KEYCODE_BACK);
        assertTrue(keys.onKey(v, KEYCODE_BACK, back) && keys.onKey(v, KEYCODE_BACK, up));
        assertEquals("https://a.com/1", v.getUrl());
        assertTrue(keys.onKey(v, KEYCODE_BACK, back) && keys.onKey(v, KEYCODE_BACK, up));
        assertEquals(List.of("loaded", "game://level/3", KEYCODE_BACK), calls);

        w.hide(100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(v.getParent());
        w.show(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, v.getAlpha(), 0);
        w.hide(0);
        assertNull(v.getParent());
        w.cleanup();
        assertNull(layout.getParent());
    }
}
