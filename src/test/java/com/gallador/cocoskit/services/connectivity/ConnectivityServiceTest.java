/*
 * Checks that ConnectivityService turns the active network into a status code, and that a
 * connectivity broadcast hands the current code to the engine callback. Shadow S stores that code
 * in got.
 */
package com.gallador.cocoskit.services.connectivity;

import static android.net.ConnectivityManager.*;
import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static com.gallador.testing.GameLauncher.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectivityServiceTest.S.class)
public class ConnectivityServiceTest {
    @Implements(ConnectivityService.class)
    public static class S extends ShadowBroadcastReceiver {
        /**
         * Volatile because the callback runs on the GL thread and the test thread reads the value
         * after awaitGL.
         */
        static volatile int got;
        @Implementation protected int onNetworkStatusChanged(int s) { got = s; return 0; }
    }

    @After public void end() { finish(); }

    @Test public void statusAndBroadcast() throws Exception {
        var a = launch();
        var cm = shadowOf(a.getSystemService(ConnectivityManager.class));
        // Each type in t is paired with the expected code in w. A connected wifi gives 3 and
        // ethernet gives 0. A wifi that is not connected (i == 2) gives 1, and no active network
        // (-1, set as null) also gives 1. Mobile gives 2.
        int[] t = {TYPE_WIFI, TYPE_ETHERNET, TYPE_WIFI, -1, TYPE_MOBILE}, w = {3, 0, 1, 1, 2};
        for (int i = 0; i < 5; i++) {
            cm.setActiveNetworkInfo(t[i] < 0 ? null : ShadowNetworkInfo.newInstance(CONNECTED, t[i], 0, true, i != 2));
            assertEquals(w[i], ConnectivityService.updateConnectionStatus());
        }
        a.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        // The receiver runs only when the main looper idles, and it then hands the status to the
        // GL thread, which awaitGL waits for.
        shadowOf(Looper.getMainLooper()).idle();
        awaitGL();
        // The last network set was mobile, so the broadcast delivers 2.
        assertEquals(2, S.got);
    }
}
