package com.gallador.cocoskit.services.googleplaygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Google Play Games for GooglePlayGamesService: holds the GoogleApiClient,
 * connects it while the activity is started, shows the sign-in screen a failed connection offers
 * and tells the listener how sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public static final int CLIENT_GAMES = 1;

    // Request code of the sign-in screen
    private static final int RC_SIGN_IN = 9001;

    // Result codes the Play Games screens return
    private static final int RESULT_SIGN_IN_FAILED = 10002;
    private static final int RESULT_APP_MISCONFIGURED = 10004;
    // Stands for the result code when no sign-in screen was shown
    private static final int NO_SCREEN_RESULT = -100;

    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Why sign-in failed: the connection's error code and the sign-in screen's result code.
     */
    public static class SignInFailureReason
    {
        private final int serviceErrorCode;
        private final int activityResultCode;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode)
        {
            this.serviceErrorCode = serviceErrorCode;
            this.activityResultCode = activityResultCode;
        }

        public int getServiceErrorCode()
        {
            return serviceErrorCode;
        }

        public int getActivityResultCode()
        {
            return activityResultCode;
        }

        @Override
        public String toString()
        {
            return "Sign-in failed: service error " + serviceErrorCode + ", activity result " + activityResultCode;
        }
    }

    private Activity mActivity;
    private final int mClients;
    private GoogleApiClient mClient;
    private GameHelperListener mListener;
    // The failure whose sign-in screen is showing, or null
    private ConnectionResult mResolving;
    private SignInFailureReason mSignInError;

    public GameHelper(Activity activity, int clients)
    {
        mActivity = activity;
        mClients = clients;
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        if((mClients & CLIENT_GAMES) != 0)
            builder.addApi(Games.API);
        mClient = builder.build();
    }

    public void onStart(Activity activity)
    {
        mActivity = activity;
        // While the sign-in screen is up, its result decides whether to connect.
        if(mResolving == null)
            mClient.connect();
    }

    public void onStop()
    {
        if(mResolving == null)
            mClient.disconnect();
    }

    /**
     * Takes the sign-in screen's result: OK connects again, cancelled fails with no error, any
     * other code fails with that code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode != RC_SIGN_IN || mResolving == null)
            return;
        ConnectionResult failure = mResolving;
        mResolving = null;
        if(resultCode == Activity.RESULT_OK)
            mClient.connect();
        else if(resultCode == Activity.RESULT_CANCELED)
            fail(null);
        else
            fail(new SignInFailureReason(failure.getErrorCode(), resultCode));
    }

    public void beginUserInitiatedSignIn()
    {
        mClient.connect();
    }

    public void signOut()
    {
        if(mClient.isConnected())
            Games.signOut(mClient);
        mClient.disconnect();
    }

    public void disconnect()
    {
        mClient.disconnect();
    }

    public boolean isSignedIn()
    {
        return mClient.isConnected();
    }

    /**
     * True from a connect until sign-in has ended, the sign-in screen included.
     */
    public boolean isConnecting()
    {
        return mResolving != null || mClient.isConnecting();
    }

    public boolean hasSignInError()
    {
        return mSignInError != null;
    }

    public SignInFailureReason getSignInError()
    {
        return mSignInError;
    }

    public GoogleApiClient getApiClient()
    {
        return mClient;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        if(result.hasResolution())
        {
            mResolving = result;
            result.startResolutionForResult(mActivity, RC_SIGN_IN);
        }
        else
        {
            fail(new SignInFailureReason(result.getErrorCode(), NO_SCREEN_RESULT));
        }
    }

    private void fail(SignInFailureReason reason)
    {
        mSignInError = reason;
        // A later connect starts sign-in afresh.
        mClient.disconnect();
        mListener.onSignInFailed();
    }

    /**
     * Shows an alert saying why sign-in failed.
     */
    public static void showFailureDialog(Activity activity, int activityResultCode, int errorCode)
    {
        String why;
        if(activityResultCode == RESULT_APP_MISCONFIGURED)
            why = "The game is not set up correctly for Google Play Games.";
        else if(activityResultCode == RESULT_SIGN_IN_FAILED)
            why = "Could not sign in. Check the network connection and try again.";
        else
            why = "Could not sign in (error " + errorCode + ", result " + activityResultCode + ").";
        new AlertDialog.Builder(activity)
                .setMessage(why)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }
}
