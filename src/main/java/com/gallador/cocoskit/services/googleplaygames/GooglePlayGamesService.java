/*
 * Bridges Google Play Games sign-in, achievements, leaderboards and video capture to native code.
 * A single static GameHelper, created in init, holds the API client for every static entry point,
 * so init must run before onStart, signIn or any other call that touches mHelper. Most requests
 * first check isConnected and otherwise log, do nothing or start sign-in. Results and state
 * changes come back through listeners, which copy the data out and post native callbacks with
 * ThreadHelper.callOnGLThread. Leaderboard buffers are kept under caller-chosen ids so later pages
 * can be fetched, and they are dropped in onDestroy.
 */
package com.gallador.cocoskit.services.googleplaygames;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GooglePlayGamesService extends Service
{
    // Request code used when launching the Play Games UI activities
    private static final int INTENT_REQUEST_CODE = 2045;
    /**
     * Separate request code for the capture overlay, so onActivityResult does not apply its
     * disconnect rule to results from the overlay.
     */
    private static final int CAPTURE_INTENT_REQUEST_CODE = 777;

    public static final int CLIENT_GAMES = 1;

    private static final String LOG_TAG = "GooglePlayServices_java";

    protected GameListener mGameListener;

    /**
     * Static so the static API methods can reach it; it is null until init runs and is replaced if
     * init runs again.
     */
    protected static GameHelper mHelper;


    protected int m_RequestedClients = CLIENT_GAMES;
    private String[] m_AdditionalScopes;

    /**
     * Maps each caller-chosen buffer id to the last score buffer loaded for it, and a later load
     * under the same id replaces the entry. The synchronized wrapper makes each single put, get or
     * containsKey atomic, but the containsKey-then-get pair in getMoreScoresForBufferId is still
     * two separate calls.
     */
    private static Map<String, LeaderboardScoreBuffer> mLBScoreBufferMap = Collections.synchronizedMap(new HashMap<String, LeaderboardScoreBuffer>());

    /**
     * Result callback for one leaderboard load. It is bound to the caller's buffer id, so the page
     * sent to native code is tagged with that id and the buffer is stored under it.
     */
    private static class LeaderboardListener implements ResultCallback<Leaderboards.LoadScoresResult>
    {
        private final String bufferId;

        public LeaderboardListener(String bufferId)
        {
            this.bufferId = bufferId;
        }

        @Override
        public void onResult(Leaderboards.LoadScoresResult result)
        {
            // A non-OK status is only logged; the scores in the result are still read and reported
            // to native code.
            int statusCode = result.getStatus().getStatusCode();
            if(statusCode != GamesStatusCodes.STATUS_OK)
                Log.d(LOG_TAG, "ERROR: LeaderboardListener.onResult with error status code " + statusCode);

            LeaderboardScoreBuffer buffer = result.getScores();
            // Scores are copied into parallel arrays indexed alike, so entry i of names,
            // playerIds, scores, formattedScores and ranks describes one score; with three scores,
            // all five arrays have length 3.
            final int numScores = buffer.getCount();
            final String[] names = new String[numScores];
            final String[] playerIds = new String[numScores];
            long[] scores = new long[numScores];
            String[] formattedScores = new String[numScores];
            long[] ranks = new long[numScores];

            for(int i = 0; i < numScores; ++i)
            {
                LeaderboardScore currentScore = buffer.get(i);
                Player player = currentScore.getScoreHolder();
                names[i] = player.getDisplayName();
                playerIds[i] = player.getPlayerId();
                scores[i] = currentScore.getRawScore();
                formattedScores[i] = currentScore.getDisplayScore();
                ranks[i] = currentScore.getRank();
            }

            //the results have been copied into the arrays above, so the buffer can be closed
            //we keep a reference to the buffer so that we can call it later if we want to grab more data
            buffer.close();
            mLBScoreBufferMap.put(bufferId, buffer);

            // The local player id is read here, on the callback's thread, and sent along with the
            // page.
            final String localPlayerId = Games.Players.getCurrentPlayerId(getAPIClient());
            ThreadHelper.callOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLeaderboardResult(bufferId, localPlayerId, names, playerIds, scores, formattedScores, ranks);
                }
            });
        }
    }

    /**
     * Turns capture overlay state changes into a single recording flag for native code.
     */
    private static class VideoCaptureListener implements
            Videos.CaptureOverlayStateListener {
        // states 1, 2 and 3 count as recording
        boolean isRecording(int captureState) {
            switch (captureState) {
                case 1:
                case 2:
                case 3:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onCaptureOverlayStateChanged(int overlayState)
        {
            // The flag is worked out before posting, so the Runnable carries a boolean rather than
            // the raw state; a state of 2 reports true and 0 reports false.
            final boolean isRecording = isRecording(overlayState);
            ThreadHelper.callOnGLThread(new Runnable() {
                @Override
                public void run() {
                    reportRecordingChange(isRecording);
                }
            });
        }
    }

    /**
     * Created and registered by the first startVideoRecording call whose intent lookup does not
     * throw; later calls reuse it.
     */
    private static VideoCaptureListener videoCaptureListener = null;

    /**
     * Throws NullPointerException if called before init, because mHelper is still null;
     * getPlayerId and isVideoRecordingSupported catch this.
     */
    private static GoogleApiClient getAPIClient() {
        return mHelper.getApiClient();
    }

    @Override
    public void init()
    {
        Log.d(LOG_TAG, "init called");

        mHelper = new GameHelper(ActivityLocator.getActivity(), CLIENT_GAMES);
        mGameListener = new GameListener();
        mHelper.setup(mGameListener);
    }

    @Override
    public void onStart()
    {
        Log.d(LOG_TAG, "onStart called");
        mHelper.onStart(ActivityLocator.getActivity());
    }

    @Override
    public void onStop()
    {
        mHelper.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Only the cached leaderboard buffers are released here; mHelper and the video listener
        // stay set.
        mLBScoreBufferMap.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the helper first. A resultCode of 10001 from a Play Games screen
        // launched with INTENT_REQUEST_CODE then also disconnects, while the same code under
        // CAPTURE_INTENT_REQUEST_CODE does not.
        mHelper.onActivityResult(requestCode, resultCode, data);

        if(requestCode == INTENT_REQUEST_CODE
        && resultCode == 10001)
            mHelper.disconnect();
    }

    /**
     * Non-static inner class, so the native onConnected and onSignInError it triggers run against
     * the service instance that created it in init.
     */
    private class GameListener implements GameHelper.GameHelperListener
    {
        @Override
        public void onSignInFailed()
        {
            // With an error object, a failure dialog is shown and the service error code and text
            // go to native code. Without one, native code gets -1 and the fixed text "User
            // Cancelled".
            if(mHelper.hasSignInError())
            {
                Log.d(LOG_TAG, "Sign in did NOT succeed with error!");
                // Captured as final so both posted Runnables read the same reason.
                final GameHelper.SignInFailureReason reason = mHelper.getSignInError();

                //get an error dialog displayed through UI thread (important - must be main thread)
                ThreadHelper.callOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GameHelper.showFailureDialog(
                                ActivityLocator.getActivity(),
                                reason.getActivityResultCode(),
                                reason.getServiceErrorCode());
                    }
                });

                //propagate error code
                ThreadHelper.callOnGLThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSignInError(reason.getServiceErrorCode(), reason.toString());
                    }
                });
            }
            else //signin error without signin error obj
            {
                Log.d(LOG_TAG, "Sign in did NOT succeed!");

                //propagate error code
                ThreadHelper.callOnGLThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSignInError(-1, "User Cancelled");
                    }
                });
            }
        }

        @Override
        public void onSignInSucceeded()
        {
            //call back to c++
            ThreadHelper.callOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    //propagate sign in success
                    onConnected();
                }
            });

            Log.d(LOG_TAG, "Sign in did succeed!");
        }
    }


    /**
     * Starts the user sign-in flow only when the helper is neither connecting nor signed in; any
     * other call only logs.
     */
    public static void signIn() {
        if (!mHelper.isConnecting() && !mHelper.isSignedIn()) {
            mHelper.beginUserInitiatedSignIn();
        }
        else {
            Log.d(LOG_TAG, "signIn called while a connection attempt was in progress.");
        }
    }

    public static void signOut()
    {
        // Refused only while a connection attempt is in progress; a call when already signed out
        // still goes to the helper.
        if(!mHelper.isConnecting()) {
            mHelper.signOut();
        }
        else {
            Log.d(LOG_TAG, "signOut called while a connection attempt was in progress.");
        }
    }

    /**
     * Checks the connection on the calling thread, then posts the unlock to the UI thread. The
     * inner catch logs failures of the unlock itself, the outer one failures of the check or the
     * posting. Nothing is returned, so callers are not told whether the unlock happened.
     */
    public static void unlockAchievement(final String inID)
    {
        try
        {
            if(!isConnected()) {
                Log.d(LOG_TAG, "Call to unlockAchievement while player is NOT connected.");
                return;
            }

            ThreadHelper.callOnUIThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    try
                    {
                        Games.Achievements.unlockImmediate(getAPIClient(), inID);    //if anything goes wrong here an exception will be thrown and get logged below
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, String.format("Exception in unlockAchievement %s.", inID), e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("Exception in unlockAchievement %s.", inID), e);
        }
    }

    /**
     * Non-positive steps are dropped before any connection check: inProgress 0 or -3 returns
     * silently, while 5 posts incrementImmediate by 5.
     */
    public static void incrementAchievement(final String inID, final int inProgress)
    {
        if(inProgress <= 0)
            return;

        try
        {
            if(!isConnected()) {
                Log.d(LOG_TAG, "Call to incrementAchievement while player is NOT connected.");
                return;
            }

            ThreadHelper.callOnUIThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    try
                    {
                        Games.Achievements.incrementImmediate(getAPIClient(), inID, inProgress);
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, String.format("Exception in incrementAchievement %s by %d.", inID, inProgress), e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("Exception in incrementAchievement %s by %d.", inID, inProgress), e);
        }
    }

    /**
     * Same flow as incrementAchievement, but setStepsImmediate asks for the step count to be set
     * to inProgress rather than increased by it; non-positive values are ignored, so 0 cannot be
     * requested here.
     */
    public static void setAchievementIncrement(final String inID, final int inProgress)
    {
        if(inProgress <= 0)
            return;

        try
        {
            if(!isConnected()) {
                Log.d(LOG_TAG, "Call to setAchievementIncrement while player is NOT connected.");
                return;
            }

            ThreadHelper.callOnUIThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    try
                    {
                        Games.Achievements.setStepsImmediate(getAPIClient(), inID, inProgress);
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, String.format("Exception in setAchievementIncrement %s by %d.", inID, inProgress), e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("Exception in setAchievementIncrement %s by %d.", inID, inProgress), e);
        }
    }

    /**
     * When signed in, opens the achievements screen with INTENT_REQUEST_CODE so its result reaches
     * onActivityResult; otherwise it starts sign-in instead of showing the screen.
     */
    public static void showAchievements()
    {
        try
        {
            if(isConnected()) {
                Intent achievementsIntent = Games.Achievements.getAchievementsIntent(getAPIClient());
                ActivityLocator.getActivity().startActivityForResult(achievementsIntent, INTENT_REQUEST_CODE);
            }
            else
            {
                signIn();
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("Exception in showAchievements."), e);
        }
    }

    /**
     * Returns false whenever the helper check throws, including the NullPointerException from a
     * null mHelper before init, so it can be called before setup.
     */
    public static boolean isConnected()
    {
        boolean isConnected = false;
        try
        {
            isConnected = mHelper.isSignedIn();
        }
        catch(Exception e)
        {
            //don't do anything
        }

        return isConnected;
    }

    /**
     * Returns an empty string on any exception, such as a null mHelper. No connection check is
     * made first, so a signed-out call gets whatever the Games API returns or throws.
     */
    public static String getPlayerId()
    {
        String result = "";
        try
        {
            result = Games.Players.getCurrentPlayerId(getAPIClient());
        }
        catch(Exception e)
        {
            //don't do anything
        }

        return result;
    }

    /**
     * The score is submitted with no result callback attached. Unlike the achievement methods, it
     * calls the API directly on the caller's thread, without posting or catching exceptions.
     */
    public static void updateLeaderboardScore(String leaderboardID, long newScore)
    {
        //need to check for isConnected ourselves
        Log.d(LOG_TAG, "updateLeaderboard called: ID: " + leaderboardID + " score: " + newScore);
        if(isConnected())
        {
            Games.Leaderboards.submitScore(getAPIClient(), leaderboardID, newScore);
        }
        else
        {
            Log.d(LOG_TAG, "Call to updateLeaderboardScore while player is NOT connected.");
        }
    }

    /**
     * Same pattern as showAchievements but without a try/catch, so an exception from building the
     * intent or starting the activity reaches the caller.
     */
    public static void showLeaderboards()
    {
        if(isConnected())
        {
            Intent leaderboardsIntent = Games.Leaderboards.getAllLeaderboardsIntent(getAPIClient());
            ActivityLocator.getActivity().startActivityForResult(leaderboardsIntent, INTENT_REQUEST_CODE);
        }
        else
        {
            signIn();
        }
    }

    /**
     * Loads one page of top scores asynchronously; global picks the public collection, otherwise
     * the social one. Results arrive in LeaderboardListener tagged with bufferId. When not
     * connected nothing is requested, and no native callback follows.
     */
    public static void getTopLeaderboardScores(String leaderboardId, String bufferId, int timeframe, boolean global, int range)
    {
        if(isConnected())
        {
            Games.Leaderboards.loadTopScores(getAPIClient(), leaderboardId, timeframe, global ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_SOCIAL, range)
                    .setResultCallback(new LeaderboardListener(bufferId));
        }
    }

    /**
     * As getTopLeaderboardScores, but the page is centred on the local player's own score.
     */
    public static void getCenteredLeaderboardScores(String leaderboardId, String bufferId, int timeframe, boolean global, int range)
    {
        if(isConnected())
        {
            Games.Leaderboards.loadPlayerCenteredScores(getAPIClient(), leaderboardId, timeframe, global ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_SOCIAL, range)
                    .setResultCallback(new LeaderboardListener(bufferId));
        }
    }

    /**
     * Loads another page from the buffer that an earlier load stored under bufferId; the new
     * result replaces that entry and arrives through the same native callback. An unknown id is
     * only logged and, like a disconnected call, produces no callback.
     */
    public static void getMoreScoresForBufferId(String bufferId, int maxResults, int pageDirection)
    {
        if(isConnected())
        {
            if(mLBScoreBufferMap.containsKey(bufferId))
            {
                LeaderboardScoreBuffer buffer = mLBScoreBufferMap.get(bufferId);
                Games.Leaderboards.loadMoreScores(getAPIClient(), buffer, maxResults, pageDirection)
                        .setResultCallback(new LeaderboardListener(bufferId));
            }
            else
            {
                Log.d(LOG_TAG, "Attempting to load more scores for a leaderboard which has not been loaded previously.");
            }
        }
    }

    /**
     * Called only from GameListener.onSignInSucceeded, posted with callOnGLThread.
     */
    private native void onConnected();

    private native void onSignInError(int errorCode, String errorString);

    /**
     * Receives one page of scores as parallel arrays of equal length, tagged with the caller's
     * buffer id and the local player id.
     */
    private static native void onLeaderboardResult(String leaderboardBufferId, String localPlayerId, String[] names,
                                                   String[] playerIds, long[] scores, String[] formattedScores, long[] ranks);

    /**
     * Reports false when signed out or on any exception, so true requires a connected client that
     * the Games API says supports capture.
     */
    public static boolean isVideoRecordingSupported() {
        try {
            if (!isConnected()) {
                return false;
            }
            return Games.Videos.isCaptureSupported(getAPIClient());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the capture overlay intent and registers the shared state listener on first use. It
     * then launches the overlay on the UI thread with CAPTURE_INTENT_REQUEST_CODE. There is no
     * connection check, and any exception is caught and dropped. A null intent launches nothing,
     * although the listener is still registered.
     */
    public static void startVideoRecording() {
        try {
            final Intent intent = Games.Videos.getCaptureOverlayIntent(getAPIClient());
            if(videoCaptureListener == null) {
                videoCaptureListener = new VideoCaptureListener();
                Games.Videos.registerCaptureOverlayStateChangedListener(getAPIClient(), videoCaptureListener);
            }
            if( intent != null) {
                ThreadHelper.callOnUIThread(new Runnable() {
                    @Override
                    public final void run() {
                    ActivityLocator.getActivity().startActivityForResult(intent, CAPTURE_INTENT_REQUEST_CODE);
                    }
                });
            }
        } catch( Exception e) {

        }
    }

    /**
     * Receives the recording flag worked out by VideoCaptureListener, posted with callOnGLThread.
     */
    private native static void reportRecordingChange(boolean isRecording);
}
