/*
 * Tests that push tokens and FCM messages reach the engine through PushNotificationDelegate. They
 * also check that the notification permission follows the system setting. The Eng shadow keeps
 * only the arguments of the latest callback in got, with null meaning no callback arrived. fcm()
 * runs the FCM receiver service once with a message whose fields use a given key prefix.
 */
package com.gallador.cocoskit.services.pushnotifications;

import static com.gallador.ogk.NotificationPermissionHelper.hasPermissionForNotifications;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.gallador.cocoskit.services.fcm.PushNotificationReceiverFCM;
import com.gallador.testing.GameLauncher;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushNotificationTest.Eng.class)
public class PushNotificationTest {
    @Implements(PushNotificationDelegate.class)
    public static class Eng {
        /**
         * Replaced on every callback, so it always holds the latest call; tests reset it to null
         * before acting.
         */
        static List<Object> got;
        @Implementation
        public void didReceivePlatformToken(long c, String t) { got = List.of(c, t); }
        @Implementation
        public void didReceiveNotification(long c, String t, String b, String s, String m, int n) { got = List.of(c, t, b, s, m, n); }
    }

    @After
    public void end() { GameLauncher.finish(); }

    void fcm(String k) {
        // The title, body and sound go under the prefix k, so one builder can produce both
        // data-style and notification-style messages.
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(k + "title", "T")
                .putExtra(k + "body", "B").putExtra(k + "sound", "s.mp3");
        Robolectric.buildService(PushNotificationReceiverFCM.class, i).create().startCommand(0, 1);
    }

    @Test
    public void fcmMessageReachesEngine() {
        // The number passed here comes back as the first callback argument, as a long (5L).
        new PushNotificationDelegate(5);
        Eng.got = null;
        fcm("data.");
        // Data-prefixed keys produce no notification callback.
        assertNull(Eng.got);
        fcm("gcm.notification.");
        // Notification-prefixed keys arrive as title, body and sound, followed by an empty string
        // and 1.
        assertEquals(List.of(5L, "T", "B", "s.mp3", "", 1), Eng.got);
    }

    @Test
    public void tokenReachesEngineAfterRegistering() throws Exception {
        PushNotificationDelegate d = new PushNotificationDelegate(7);
        Eng.got = null;
        GameLauncher.launch();
        // Launching the game alone delivers no token.
        assertNull(Eng.got);
        d.registerForPlatformNotifications();
        // Registering sends the current FirebaseInstanceId token with the delegate's number 7.
        assertEquals(List.of(7L, FirebaseInstanceId.getInstance().getToken()), Eng.got);
        PushNotificationDelegate.setPushNotificationToken("t2");
        // A token set later is passed straight to the registered delegate.
        assertEquals(List.of(7L, "t2"), Eng.got);
    }

    @Test
    public void permissionFollowsSetting() throws Exception {
        GameLauncher.newProcess();
        // Permission is already true in a fresh process, before any activity exists.
        assertTrue(hasPermissionForNotifications());
        NotificationManager nm = GameLauncher.launch().getSystemService(NotificationManager.class);
        assertTrue(hasPermissionForNotifications());
        shadowOf(nm).setNotificationsEnabled(false);
        // Turning notifications off in NotificationManager makes the permission check return
        // false.
        assertFalse(hasPermissionForNotifications());
    }
}
