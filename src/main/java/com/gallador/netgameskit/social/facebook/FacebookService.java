/*
 * Tracks Facebook login state for native code and owns the callback manager that both login and
 * FacebookDialog use. onCreate creates the manager and maps login results to state codes.
 * onActivityResult must pass activity results to the manager for any of those callbacks to run.
 * Every state change goes through setActiveSessionState, which stores the code in a static field
 * for polling and posts it to native code on the GL thread. Static helpers give native code the
 * app id, the token and permission checks.
 */
package com.gallador.netgameskit.social.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.LinkedList;
import java.util.List;

public class FacebookService extends Service {

    public static final String FacebookPrefs = "FacebookPrefs";
    public static String facebookAppId;
    private static final String LOG_TAG = "FacebookManager_java";

    /**
     * Created in onCreate and null until then. FacebookDialog registers its handlers on it as
     * well.
     */
    static CallbackManager callbackManager;

    // Java <-> C++ sync values
    static final int STATE_NOT_LOGGED_IN = 0;
    static final int STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN = 1;
    static final int STATE_LOGGING_IN = 2;
    static final int STATE_LOGGED_IN = 3;
    static final int STATE_LOG_IN_FAILED = 4;
    static final int STATE_LOGGED_OUT = 5;

    /**
     * Starts as not logged in. onCreate raises it to 1 if a token is cached.
     */
    static int state = STATE_NOT_LOGGED_IN;

    static public native void nativeOnStateChanged(final int state);

    enum LastAction { NONE, LOGIN, REQUEST_READ };
    private static LastAction action = LastAction.NONE;

    public FacebookService(){
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
        callbackManager = CallbackManager.Factory.create();
        // A token cached from an earlier run only sets state 1. The user counts as logged in only
        // after a login succeeds.
        if(AccessToken.getCurrentAccessToken() != null){
            state = STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN;
        }
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A success that carries no access token counts as a failed login.
                        if(loginResult.getAccessToken()!=null){
                            setActiveSessionState(STATE_LOGGED_IN);
                        }
                        else {
                            setActiveSessionState(STATE_LOG_IN_FAILED);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both map to state 4, so native code cannot tell them
                        // apart.
                        setActiveSessionState(STATE_LOG_IN_FAILED);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        setActiveSessionState(STATE_LOG_IN_FAILED);
                    }
                });
    }

    @Override
    public void onResume(){
        // The cast requires the current activity to be an ActivityExt.
        ActivityExt ae = (ActivityExt)ActivityLocator.getActivity();
        // Reads the manifest app id only if none is set yet, so a value set earlier by
        // setFacebookAppId is kept.
        if(facebookAppId == null) {
            facebookAppId = ae.getMetadata("com.facebook.sdk.ApplicationId");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and dialog callbacks depend on this. Without it the callback manager never
        // receives their results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void setFacebookAppId(String inID){
        // The id is stored before the check, so it stays set even when a mismatch throws. A
        // missing manifest id also throws.
        facebookAppId = inID;
        String bundleID = ActivityLocator.getActivityExt().getMetadata("com.facebook.sdk.ApplicationId");
        if(bundleID == null || !inID.equals(bundleID)){
            Log.e("FacebookService", String.format("Mismatch between bundle Facebook ID=%s and C++ Facebook ID=%s", bundleID, inID));
            throw new IllegalStateException();
        }
    }

    public static String getFacebookAppID() {
        return facebookAppId;
    }

    public static String getGraphAPIVersion() {
        return ServerProtocol.getDefaultAPIVersion();
    }

    /**
     * Requests only the permissions the current token lacks. If none are missing, because all are
     * already granted or the array is empty, the state goes straight to logged in without the
     * login flow. With no token, every permission counts as missing.
     */
    public static void startLoginWithPermissions(String[] inPermissions, int numElements) {
        List<String> permissionsToAdd = new LinkedList<String>();
        for (String p : inPermissions) {
            if(!hasPermission(p)){
                permissionsToAdd.add(p);
            }
        }
        if(permissionsToAdd.isEmpty()){
            setActiveSessionState(STATE_LOGGED_IN);
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(ActivityLocator.getActivity(),
                    permissionsToAdd);
        }
    }

    public static int getActiveSessionState() {
        return state;
    }

    public static void setActiveSessionState(final int value) {
        // Stored at once for getActiveSessionState; native code is told of this value later on
        // the GL thread.
        state = value;
        ThreadHelper.callOnGLThread(new Runnable(){
            public void run(){
                nativeOnStateChanged(value);
            }
        });
    }

    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns an empty string, not null, when there is no current token.
        return (token != null) ? token.getToken() : "";
    }

    public static boolean hasPermission(String inPermission) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns false when there is no current token.
        return (token != null) ? token.getPermissions().contains(inPermission) : false;
    }

    public static void logout(boolean unused) {
        LoginManager.getInstance().logOut();
        // The state is set to 5 right after the SDK logout call.
        setActiveSessionState(STATE_LOGGED_OUT);
    }
}
