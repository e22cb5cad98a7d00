/*
 * Starts the game activity through GameLauncher and checks what a start must leave behind. The six
 * named services must be registered, and each lifecycle call and activity result must reach a
 * Recorder service added beforehand. Creating the activity a second time in the same process must
 * not duplicate services, a rotation must not recreate the activity, and the analytics tracker
 * flags must come from metadata. Private state is read through read, and tearDown finishes the
 * activity so each test begins without one.
 */
package com.gallador.tastycandy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.gallador.cocoskit.services.GoogleAnalyticsService;
import com.gallador.cocoskit.services.aws.S3InterfaceService;
import com.gallador.cocoskit.services.billing.GooglePlayBillingService;
import com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService;
import com.gallador.netgameskit.external.adjust.AdjustTrackingService;
import com.gallador.netgameskit.social.facebook.FacebookService;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.testing.GameLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * Logs each forwarded callback by name, adding the request code for results, so a test can
     * compare the exact order.
     */
    static class Recorder extends Service {
        final List<String> events = new ArrayList<>();
        @Override public void init() { events.add("init"); }
        @Override public void onCreate(Bundle b) { events.add("create"); }
        @Override public void onStart() { events.add("start"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onActivityResult(int req, int res, Intent d) { events.add("result " + req); }
    }

    @After
    public void tearDown() {
        GameLauncher.finish();
    }

    @Test
    public void startRegistersEveryServiceAndForwardsTheLifeCycle() throws Exception {
        // Must come before addService: newProcess discards the ServicesManager instance, and a
        // recorder added earlier would sit in the dropped one.
        GameLauncher.newProcess();
        Recorder recorder = new Recorder();
        ServicesManager.getInstance().addService(recorder);
        CandyWitchActivity activity = GameLauncher.create(null).get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Counted before any posted work runs; after resume and an idle looper, one child, the
        // splash, is gone.
        assertEquals(3, frame.getChildCount()); // engine view, banners, splash
        GameLauncher.controller().start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, frame.getChildCount());
        // 2 is ActivityInfo.SCREEN_ORIENTATION_USER.
        assertEquals(2, activity.getRequestedOrientation());

        ServicesManager services = ServicesManager.getInstance();
        for (Class<? extends Service> type : List.of(AdjustTrackingService.class, GoogleAnalyticsService.class,
                FacebookService.class, S3InterfaceService.class, GooglePlayGamesService.class,
                GooglePlayBillingService.class)) {
            assertNotNull(type.getSimpleName(), services.getService(type));
        }
        // Goes through the activity to the services and shows up as "result 7" in the recorder.
        shadowOf(activity).callOnActivityResult(7, 0, null);
        GameLauncher.controller().pause();
        assertEquals(List.of("init", "create", "start", "resume", "result 7", "pause"), recorder.events);
    }

    @Test
    public void reopeningKeepsOneOfEachServiceAndTurningKeepsTheActivity() throws Exception {
        GameLauncher.launch();
        // Launches and finishes without a new process, so the second create meets the services
        // left from the first launch.
        GameLauncher.finish();
        Recorder recorder = new Recorder();
        ServicesManager.getInstance().addService(recorder);
        CandyWitchActivity activity = GameLauncher.create(null).start().get();
        List<Class<?>> types = new ArrayList<>();
        // Reads ServicesManager's private services list; a class that appears twice fails the test
        // with its name.
        for (Object service : (List<?>) read(ServicesManager.getInstance(), "services")) {
            assertFalse(service.getClass().getSimpleName(), types.contains(service.getClass()));
            types.add(service.getClass());
        }
        // Seven classes, Recorder among them.
        assertEquals(7, types.size());
        // Unlike the fresh-process test, there is no init here: the recorder joined after the
        // earlier launch and sees only the new activity's create and start.
        assertEquals(List.of("create", "start"), recorder.events);

        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // Swaps the orientation and the screen's width and height, as a real rotation does, so
        // both an orientation change and a screen-size change are reported.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        GameLauncher.controller().configurationChange(turned);
        // Robolectric recreates the activity on a configuration change unless its manifest entry
        // declares those changes handled. Getting the same object back, with no new lifecycle
        // calls, shows the change was handled in place.
        assertSame(activity, GameLauncher.controller().get());
        assertEquals(List.of("create", "start"), recorder.events);
    }

    @Test
    public void analyticsTrackerComesFromMetadata() throws Exception {
        GameLauncher.launch();
        Object tracker = read(ServicesManager.getInstance().getService(GoogleAnalyticsService.class), "tracker");
        for (String field : new String[] {"exceptionReporting", "advertisingIdCollection", "autoActivityTracking"}) {
            assertEquals(field, true, read(tracker, field));
        }
        assertEquals("UA-00000000-1", read(tracker, "trackingId"));
    }

    /**
     * Looks only at fields declared on the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object read(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
