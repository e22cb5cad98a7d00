package com.gallador.cocoskit.localnotification;

import static android.app.AlarmManager.INTERVAL_DAY;
import static com.gallador.cocoskit.localnotification.LocalNotification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.provider.Settings;

import com.gallador.cocoskit.util.NotificationPoster;
import com.gallador.tastycandy.R;
import com.gallador.testing.GameLauncher;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalNotificationTest.Eng.class)
public class LocalNotificationTest {
    @Implements(LocalNotification.class)
    public static class Eng {
        static String meta;
        @Implementation
        public static void didReceiveLocalNotification(String m) { meta = m; }
    }

    Activity a;

    @After
    public void end() { GameLauncher.finish(); }

    ShadowAlarmManager am() { return shadowOf((AlarmManager) a.getSystemService(Activity.ALARM_SERVICE)); }

    ShadowNotificationManager nm() { return shadowOf((NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE)); }

    @Test
    public void schedulesAndCancels() throws Exception {
        a = GameLauncher.launch();
        cancelAllLocalNotifications();
        createLocalNotification(-1, 9, 3, "c", "", "");
        cancelAllLocalNotifications();
        assertTrue(am().getScheduledAlarms().isEmpty());
        createLocalNotification(-1, 2000000000, 1, "a", "", "");
        createLocalNotification(3, 1000, 0, "b", "", "");
        List<ShadowAlarmManager.ScheduledAlarm> al = am().getScheduledAlarms();
        assertEquals(2, al.size());
        assertEquals(1000000L, al.get(0).triggerAtTime);
        assertEquals(0, al.get(0).interval);
        assertEquals(2000000000000L, al.get(1).triggerAtTime);
        assertEquals(INTERVAL_DAY, al.get(1).interval);
        assertEquals(AlarmManager.RTC, al.get(1).type);
        String rec = a.getSharedPreferences("LocalNotifications", 0).getString("intentArray", "");
        assertEquals(2, new JSONObject(rec).getJSONArray("intentArray").length());
        NotificationPoster.postNotification(a, 3, "t", "b", "", null, 0);
        cancelAllLocalNotifications();
        assertTrue(am().getScheduledAlarms().isEmpty());
        assertTrue(nm().getAllNotifications().isEmpty());
        assertTrue(a.getSharedPreferences("LocalNotifications", 0).getAll().isEmpty());
    }

    @Test
    public void alarmPostsNotificationThatOpensGame() throws Exception {
        a = GameLauncher.launch();
        createLocalNotification(-1, 1000, 0, "hi", "none.mp3", "meta");
        Intent in = shadowOf(am().getScheduledAlarms().get(0).operation).getSavedIntent();
        Robolectric.buildIntentService(LocalNotificationPosterService.class, in).create().get().onHandleIntent(in);
        NotificationPoster.postNotification(a, 9, "t", "b", "", null, 0);
        Notification n = nm().getNotification(1000 ^ "hi".hashCode());
        assertEquals("Candy Witch", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.icon);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        NotificationPoster.clearNotification(9);
        assertEquals(1, nm().getAllNotifications().size());
        NotificationPoster.clearAllNotifications();
        assertEquals(0, nm().getAllNotifications().size());
        GameLauncher.finish();
        Eng.meta = null;
        GameLauncher.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("meta", Eng.meta);
    }

    @Test
    public void repostedNotificationOpensWithItsNewMetadata() throws Exception {
        a = GameLauncher.launch();
        NotificationPoster.postNotification(a, 42, "t", "b", "", "bonus:monday", 0);
        NotificationPoster.postNotification(a, 42, "t", "b", "", "bonus:tuesday", 0);
        Intent tap = shadowOf(nm().getNotification(42).contentIntent).getSavedIntent();
        GameLauncher.finish();
        GameLauncher.launch(tap);
        assertEquals("bonus:tuesday", Eng.meta);
    }
}
