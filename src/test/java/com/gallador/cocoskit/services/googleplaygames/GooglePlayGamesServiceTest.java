/*
 * Robolectric tests of GooglePlayGamesService covering sign-in, achievements, the game screens,
 * leaderboards and video recording. The Engine shadow records every engine callback as a line in
 * told. Screens are answered by feeding results back through receiveResult, then draining the main
 * looper and the GL queue, so each test can assert the full callback order. launchSignedOut clears
 * any sign-in left by an earlier test and returns the sign-in intent that starting the game
 * opened; launchSignedIn answers that intent with RESULT_OK.
 */
package com.gallador.cocoskit.services.googleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gallador.testing.GameLauncher;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayGamesServiceTest.Engine.class)
public class GooglePlayGamesServiceTest {
    /**
     * Synchronized because callbacks arrive on the GL thread while the test thread clears and
     * reads the list.
     */
    static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @Implements(GooglePlayGamesService.class)
    public static class Engine {
        @Implementation
        protected void onConnected() {
            told.add("connected");
        }

        @Implementation
        protected void onSignInError(int errorCode, String errorString) {
            told.add(errorCode + " " + errorString);
        }

        @Implementation
        protected static void onLeaderboardResult(String bufferId, String localPlayerId, String[] names,
                String[] playerIds, long[] scores, String[] formattedScores, long[] ranks) {
            told.add(bufferId + " " + localPlayerId + " " + Arrays.toString(names) + Arrays.toString(playerIds)
                    + Arrays.toString(scores) + Arrays.toString(formattedScores) + Arrays.toString(ranks));
        }

        @Implementation
        protected static void reportRecordingChange(boolean isRecording) {
            // The thread name is recorded so the assertion can prove the report is delivered on
            // the GL thread.
            told.add(Thread.currentThread().getName() + " recording " + isRecording);
        }
    }

    private Activity activity;

    @After
    public void tearDown() {
        GameLauncher.finish();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Replays a screen's result to the activity, then runs the main-looper work and the GL
     * callbacks it queued, in that order.
     */
    private void result(Intent screen, int resultCode) throws Exception {
        shadowOf(activity).receiveResult(screen, resultCode, null);
        idle();
        GameLauncher.awaitGL();
    }

    /** Launches the game signed out; returns the sign-in screen the start opened. */
    private Intent launchSignedOut() throws Exception {
        activity = GameLauncher.launch();
        idle();
        if (GooglePlayGamesService.isConnected()) { // an earlier test left the player signed in
            GooglePlayGamesService.signOut();
            GooglePlayGamesService.signIn();
            idle();
        }
        GameLauncher.awaitGL();
        // Drops the callbacks from launching and from any forced sign-out, so a test sees only its
        // own reports.
        told.clear();
        IntentForResult signIn = started();
        // Request code 2045 belongs to the game screens, so this checks that the started activity
        // is the sign-in screen and not one of those screens.
        assertTrue(signIn.requestCode != 2045);
        return signIn.intent;
    }

    private void launchSignedIn() throws Exception {
        result(launchSignedOut(), Activity.RESULT_OK);
        assertTrue(GooglePlayGamesService.isConnected());
        told.clear();
    }

    @Test
    public void signInScreenResultsReachTheEngine() throws Exception {
        // Cancelling the sign-in screen reports -1 "User Cancelled" and leaves the player signed
        // out.
        result(launchSignedOut(), Activity.RESULT_CANCELED);
        assertFalse(GooglePlayGamesService.isConnected());

        GooglePlayGamesService.signIn();
        idle();
        result(started().intent, 10002);
        // A result of 10002 shows an alert dialog and reports error 4 with the text of
        // SignInFailureReason(4, 10002).
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        GooglePlayGamesService.signIn();
        idle();
        result(started().intent, Activity.RESULT_OK);
        assertEquals(Arrays.asList("-1 User Cancelled", "4 " + new GameHelper.SignInFailureReason(4, 10002), "connected"), told);
        assertTrue(GooglePlayGamesService.isConnected());
    }

    @Test
    public void achievementsAndScreensNeedSignIn() throws Exception {
        launchSignedIn();
        GooglePlayGamesService.unlockAchievement("a1");
        GooglePlayGamesService.incrementAchievement("a2", 3);
        // Increments of 0 and -2 leave a2 at 3, as the steps bundle checked below shows.
        GooglePlayGamesService.incrementAchievement("a2", 0);
        GooglePlayGamesService.incrementAchievement("a2", -2);
        GooglePlayGamesService.setAchievementIncrement("a3", 5);
        GooglePlayGamesService.signOut();
        // These calls come after sign-out, so a4 and a5 never reach the screen's lists.
        GooglePlayGamesService.unlockAchievement("a4");
        GooglePlayGamesService.incrementAchievement("a5", 1);
        GooglePlayGamesService.setAchievementIncrement("a5", 2);
        // The player id is empty while signed out.
        assertEquals("", GooglePlayGamesService.getPlayerId());

        // signed out, the achievements screen starts the sign-in instead
        GooglePlayGamesService.showAchievements();
        idle();
        IntentForResult signIn = started();
        assertTrue(signIn.requestCode != 2045);
        result(signIn.intent, Activity.RESULT_OK);
        // Answering that sign-in with RESULT_OK gives the player a non-empty id.
        assertTrue(GooglePlayGamesService.getPlayerId().length() > 0);

        GooglePlayGamesService.showAchievements();
        IntentForResult screen = started();
        assertEquals(2045, screen.requestCode);
        // The achievements screen carries the unlocked ids as "unlocked" and the step counts as a
        // "steps" bundle.
        assertEquals(Arrays.asList("a1"), screen.intent.getStringArrayListExtra("unlocked"));
        Bundle steps = screen.intent.getBundleExtra("steps");
        assertEquals(3, steps.getInt("a2"));
        assertEquals(5, steps.getInt("a3"));
        assertFalse(steps.containsKey("a5"));
        GooglePlayGamesService.showLeaderboards();
        assertEquals(2045, started().requestCode);

        // the screen asks for a reconnect; the leaderboards then sign in again (still signed in)
        result(screen.intent, 10001);
        assertFalse(GooglePlayGamesService.isConnected());
        GooglePlayGamesService.showLeaderboards();
        idle();
        // No activity is started, so the second sign-in completed without a screen.
        assertNull(started());
        assertTrue(GooglePlayGamesService.isConnected());
    }

    @Test
    public void leaderboardKeepsBestScore() throws Exception {
        launchSignedIn();
        GooglePlayGamesService.updateLeaderboardScore("lb", 1500);
        // A lower score (900) does not replace the best score of 1500.
        GooglePlayGamesService.updateLeaderboardScore("lb", 900);
        GooglePlayGamesService.getTopLeaderboardScores("lb", "buf", 2, true, 10);
        // This buffer id was never filled, so it produces no callback; the only report is for
        // "buf".
        GooglePlayGamesService.getMoreScoresForBufferId("other", 10, 0);
        idle();
        GameLauncher.awaitGL();
        String id = GooglePlayGamesService.getPlayerId();
        // One row comes back: name "Player One", the signed-in player's id, raw score 1500,
        // formatted "1,500" and rank 1.
        assertEquals(Arrays.asList("buf " + id + " [Player One][" + id + "][1500][1,500][1]"), told);
    }

    @Test
    public void videoRecordingOpensTheOverlayAndReportsItsState() throws Exception {
        launchSignedIn();
        assertTrue(GooglePlayGamesService.isVideoRecordingSupported());
        GooglePlayGamesService.startVideoRecording();
        idle();
        // Recording opens the capture overlay with request code 777.
        assertEquals(777, started().requestCode);
        Games.Videos.overlayStateChanged(2);
        // Overlay state 2 is reported as recording true and state 4 as recording false, both on
        // the GL thread.
        Games.Videos.overlayStateChanged(4);
        GameLauncher.awaitGL();
        assertEquals(Arrays.asList("GLThread recording true", "GLThread recording false"), told);
    }
}
