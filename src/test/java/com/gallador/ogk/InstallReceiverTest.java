/*
 * Checks that a broadcast install referrer ends up in the Adjust stub's log. It also checks that
 * InstallReceiver hands an intent to each class named through getMetadata, logging at ERROR a name
 * that fails to load and still trying the next one.
 */
package com.gallador.ogk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLog.getLogsForTag;

import android.content.*;
import android.os.Looper;
import android.util.Log;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    public static class R2 extends BroadcastReceiver {
        static Intent got;
        @Override public void onReceive(Context c, Intent i) { got = i; }
    }

    Context c = RuntimeEnvironment.getApplication();

    @Test public void referrerReachesAdjust() {
        c.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "r=x"));
        // Delivers the queued broadcast before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.equals("setReferrer r=x")));
    }

    @Test public void badClassLoggedNextTried() {
        Intent i = new Intent("x");
        new InstallReceiver() {
            @Override String getMetadata(Context c, String k) {
                return k.endsWith("1") ? "no.such.Class" : k.endsWith("2") ? R2.class.getName() : null;
            }
        }.onReceive(c, i);
        // R2 must receive the very same Intent object, not a copy.
        assertSame(i, R2.got);
        var l = getLogsForTag("InstallReceiver").get(0);
        assertEquals(Log.ERROR + "Class no.such.Class could not be loaded.", l.type + l.msg);
    }
}
