/*
 * Tests ShareHelper's chooser sharing and channel-specific sharing. The Engine shadow records
 * onShareLaunched as "launched" and onShareFailed as its error text in calls. Each test launches a
 * game and clears the activities its launch started, so started() returns only the activities that
 * sharing opens.
 */
package com.gallador.cocoskit.util;

import static android.content.Intent.*;
import static android.os.Environment.*;
import static com.gallador.testing.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareHelperTest.Engine.class)
public class ShareHelperTest {
    /**
     * Cleared in start() before each test, so the indices and list comparisons below count only
     * that test's callbacks.
     */
    static final List<String> calls = new ArrayList<>();

    @Implements(ShareHelper.class)
    public static class Engine {
        @Implementation protected static void onShareLaunched() { calls.add("launched"); }
        @Implementation protected static void onShareFailed(String error) { calls.add(error); }
    }

    private Activity a;

    @Before public void start() throws Exception {
        calls.clear();
        a = launch();
        // Drops activities started by launching the game, so started() sees only share intents.
        shadowOf(a).clearNextStartedActivities();
    }

    @After public void end() { finish(); }

    private Intent started() { return shadowOf(a).getNextStartedActivity(); }

    @Test public void shareTextAndPng() throws Exception {
        ShareHelper.share("Play!", null);
        var chooser = started();
        // A text-only share opens a chooser wrapping an ACTION_SEND text/plain intent and reports
        // "launched".
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Play!", send.getStringExtra(EXTRA_TEXT));
        assertEquals(List.of("launched"), calls);

        ShareHelper.share("Look", new File("src/main/res/drawable/icon.png").getAbsolutePath());
        send = started().getParcelableExtra(EXTRA_INTENT);
        var copy = new File(getExternalStoragePublicDirectory(DIRECTORY_PICTURES), "icon.png");
        // The image is copied into the public Pictures directory under its own file name, and that
        // copy, not the source file, is what gets shared.
        assertTrue(copy.length() > 0);
        assertEquals("image/png", send.getType());
        // The send intent's stream is the copy's file Uri.
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(EXTRA_STREAM));

        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        ShareHelper.share("Look", "/no/such/shot.png"); // the text goes alone
        send = started().getParcelableExtra(EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertFalse(send.hasExtra(EXTRA_STREAM));
    }

    @Test public void channels() throws Exception {
        ShareHelper.shareOnChannel("Hi", null, "MYSPACE");
        // The unknown channel MYSPACE shows no toast; together with the null below and the single
        // entry in calls, it also starts nothing and reports nothing.
        assertNull(getLatestToast());
        ShareHelper.shareOnChannel("Tweet", null, "TWITTER");
        assertNull(started());
        assertEquals(List.of("Share channel: TWITTER not available"), calls);
        // Without a matching app, TWITTER reports the failure to the engine and shows a toast.
        assertEquals("Twitter application not found on device.", getTextOfLatestToast());

        var twitter = new ComponentName("com.twitter.android", "com.twitter.Composer");
        var packages = shadowOf(a.getPackageManager());
        packages.addActivityIfNotPresent(twitter);
        // Registering an activity that handles ACTION_SEND text/plain lets the TWITTER channel
        // target that component directly.
        packages.addIntentFilterForActivity(twitter, new IntentFilter(ACTION_SEND, "text/plain"));
        ShareHelper.shareOnChannel("Tweet", null, "TWITTER");
        assertEquals(twitter, started().getComponent());
        assertEquals("launched", calls.get(1));
        // A path without an image extension throws IllegalArgumentException instead of sharing.
        assertThrows(IllegalArgumentException.class, () -> ShareHelper.share("Hi", "/sdcard/shot"));
    }
}
