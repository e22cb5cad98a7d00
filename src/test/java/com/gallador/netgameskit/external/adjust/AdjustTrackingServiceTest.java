/*
 * Tests AdjustTrackingService's start-up, event tracking, attribution reporting and lifecycle
 * forwarding. Adjust's calls are read back from the log lines under tag "Adjust", in order. The
 * Engine shadow records each attribution report as a pair of the data list and its restored flag.
 * Every test starts from a freshly launched game with reported cleared.
 */
package com.gallador.netgameskit.external.adjust;

import static com.gallador.netgameskit.external.adjust.AdjustTrackingService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.adjust.sdk.AdjustAttribution;
import com.gallador.ogk.ServicesManager;
import com.gallador.testing.GameLauncher;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdjustTrackingServiceTest.Engine.class)
public class AdjustTrackingServiceTest {
    /**
     * Each entry is [data, restored], with data as a list of the six attribution strings.
     */
    static List<Object> reported = new Vector<>();

    @Implements(AdjustTrackingService.class)
    public static class Engine {
        @Implementation
        protected void reportTrackingResult(String[] data, boolean restored) {
            reported.add(asList(asList(data), restored));
        }
    }

    @Before
    public void setUp() throws Exception {
        reported.clear();
        GameLauncher.launch();
    }

    @After
    public void tearDown() {
        GameLauncher.finish();
    }

    /**
     * Collects the log messages under tag "Adjust", in the order they were logged.
     */
    static List<String> adjust() {
        List<String> out = new ArrayList<>();
        ShadowLog.getLogsForTag("Adjust").forEach(l -> out.add(l.msg));
        return out;
    }

    @Test
    public void startsAndTracks() {
        // Environment 1 means production, and the secret built from 1 to 5 is logged as
        // "1,2,3,4,5".
        setTokenEnvironmentAndSecret("tok", 1, createAppSecret(1, 2, 3, 4, 5));
        trackEvent("ev");
        trackRevenueEvent("rev", "tx", 1.5, "EUR");
        trackPushNoteToken("push");
        // Starting logs onCreate followed by onResume, so the game's resume reaches Adjust once it
        // has started. A plain event logs null revenue, currency and order.
        assertEquals(asList("onCreate token tok environment production secret 1,2,3,4,5 log level VERBOSE",
                "onResume", "trackEvent ev revenue null null order null",
                "trackEvent rev revenue 1.5 EUR order tx", "setPushToken push"), adjust());
    }

    @Test
    public void badEnvironmentAndEarlyEventsThrow() {
        // Tracking before the token and environment are set throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> trackEvent("ev"));
        // Environment 2 is rejected with IllegalArgumentException, and nothing is started.
        assertThrows(IllegalArgumentException.class, () -> setTokenEnvironmentAndSecret("tok", 2, null));
        setTokenEnvironmentAndSecret("tok", 0, null);
        // Environment 0 means sandbox, and a null secret is logged as null.
        assertEquals("onCreate token tok environment sandbox secret null log level VERBOSE", adjust().get(0));
    }

    @Test
    public void attributionIsReportedThenReplayed() throws Exception {
        setTokenEnvironmentAndSecret("tok", 1, null);
        AdjustAttribution a = new AdjustAttribution();
        a.trackerToken = "t";
        a.trackerName = "n";
        a.network = "w";
        a.campaign = "c";
        a.adgroup = "g";
        a.creative = "r";
        // The change is reported to the engine with restored false.
        ServicesManager.getInstance().getService(AdjustTrackingService.class).onAttributionChanged(a);
        // Starting again replays the stored attribution with restored true.
        setTokenEnvironmentAndSecret("tok", 1, null);
        GameLauncher.awaitGL();
        List<String> data = asList("t", "n", "w", "c", "g", "r");
        assertEquals(asList(asList(data, false), asList(data, true)), reported);
    }

    @Test
    public void lifecycleReachesAdjustOnceStarted() {
        GameLauncher.controller().pause().resume();
        setTokenEnvironmentAndSecret("tok", 1, null);
        GameLauncher.controller().pause().resume();
        // The pause and resume before start are not forwarded; after start, index 0 is onCreate
        // and the following three entries are onResume, onPause and onResume.
        assertEquals(asList("onResume", "onPause", "onResume"), adjust().subList(1, 4));
    }
}
