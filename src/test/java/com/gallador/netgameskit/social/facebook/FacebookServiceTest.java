/*
 * Robolectric tests for FacebookService and FacebookDialog. They cover the app id, login state,
 * and the share and game-request dialogs. Engine entry points run on the GL thread through gl(),
 * and the shadows Svc and Dlg capture the state callback in st and dialog results in done. Each
 * dialog or login opens FacebookActivity for a result; started() checks that activity and its
 * extras, and reply() answers it with a protocol result. Before each test, the setup resets the
 * app id, launches the game, drains the activities started at launch and clears the access token,
 * so every test starts logged out.
 */
package com.gallador.netgameskit.social.facebook;

import static android.app.Activity.*;
import static com.facebook.internal.NativeProtocol.*;
import static com.gallador.netgameskit.social.facebook.FacebookDialog.*;
import static com.gallador.netgameskit.social.facebook.FacebookService.*;
import static com.gallador.testing.GameLauncher.awaitGL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.ServerProtocol;
import com.gallador.ogk.ServicesManager;
import com.gallador.testing.GameLauncher;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FacebookServiceTest.Svc.class, FacebookServiceTest.Dlg.class})
public class FacebookServiceTest {
    // Latest session state reported to the engine; set to -1 before each test to mean "no report
    // yet".
    static volatile int st;
    // Latest dialog result as {dialog id, error flag, recipient ids}; null until a dialog
    // completes.
    static volatile Object[] done;

    @Implements(FacebookService.class)
    public static class Svc {
        @Implementation
        protected static void nativeOnStateChanged(int s) { st = s; }
    }

    @Implements(FacebookDialog.class)
    public static class Dlg {
        @Implementation
        protected static void onDialogCompletes(int id, int e, String[] a) { done = new Object[] {id, e, a}; }
    }

    ShadowActivity sa;

    @Before
    public void up() throws Exception {
        facebookAppId = null; // a fresh process
        sa = shadowOf(GameLauncher.launch());
        while (sa.getNextStartedActivityForResult() != null) ;
        AccessToken.setCurrentAccessToken(null);
        st = -1;
        done = null;
    }

    @After
    public void down() {
        AccessToken.setCurrentAccessToken(null);
        GameLauncher.finish();
    }

    /** The engine calls in from its GL thread. */
    static int gl(IntSupplier f) throws Exception {
        // A one-element array lets the lambda hand its result out to the test thread.
        int[] r = {0};
        Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> r[0] = f.getAsInt());
        // Waits until the queued event has run, so r[0] holds the result.
        awaitGL();
        return r[0];
    }

    Intent started(String... has) {
        Intent i = sa.getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), i.getComponent().getClassName());
        // Extras are checked as their toString text; the message on failure is that whole text.
        String s = i.getExtras().toString();
        for (String h : has) assertTrue(s, s.contains(h));
        return i;
    }

    void reply(Intent i, Bundle r) {
        // A null bundle is replied to as a cancel carrying FacebookOperationCanceledException, and
        // any other bundle as RESULT_OK with that bundle as the result.
        sa.receiveResult(i, r == null ? RESULT_CANCELED : RESULT_OK,
                createProtocolResultIntent(i, r, r == null ? new FacebookOperationCanceledException() : null));
    }

    @Test
    public void appIdMustMatchTheManifest() {
        String id = "100000000000000";
        // The id is read from the manifest.
        assertEquals(id, getFacebookAppID());
        // An id that differs from the manifest's is rejected; the same id is accepted.
        assertThrows(IllegalStateException.class, () -> setFacebookAppId("1"));
        setFacebookAppId(id);
        assertEquals(id, getFacebookAppID());
        assertEquals(ServerProtocol.getDefaultAPIVersion(), getGraphAPIVersion());
    }

    @Test
    public void loginOnlyWhenAPermissionIsMissing() throws Exception {
        String[] p = {"email"};
        assertEquals("", getAccessToken());
        assertFalse(hasPermission("email"));
        gl(() -> { startLoginWithPermissions(p, 1); return 0; });
        // With no token, login opens FacebookActivity; cancelling it reports STATE_LOG_IN_FAILED.
        sa.receiveResult(started(), RESULT_CANCELED, null);
        awaitGL();
        assertEquals(STATE_LOG_IN_FAILED, st);

        AccessToken.setCurrentAccessToken(new AccessToken("t", "a", "u", List.of(p), null, null, null, null, null));
        assertEquals("t", getAccessToken());
        assertTrue(hasPermission("email"));
        assertFalse(hasPermission("user_friends"));
        ServicesManager.getInstance().onCreate(null); // created again, with a cached token
        // On creation, a cached token is reported as the not-logged-in-with-cached-token state.
        assertEquals(STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN, getActiveSessionState());
        gl(() -> { startLoginWithPermissions(p, 1); return 0; });
        awaitGL();
        assertEquals(STATE_LOGGED_IN, st);
        // The token already grants "email", so login succeeds without opening any activity.
        assertNull(sa.getNextStartedActivityForResult());

        logout(false);
        awaitGL();
        assertEquals(STATE_LOGGED_OUT, st);
        // Logout clears the current token and reports STATE_LOGGED_OUT.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void shareCancelled() throws Exception {
        int id = gl(() -> showShare("Won", "Level 3", "u", "i", "games.celebrate", "victory"));
        gl(() -> showGameRequest("T", "M", "D", null, 0, 0));
        // Both dialogs are only posted to the main looper, so nothing has started yet.
        assertNull(sa.getNextStartedActivityForResult()); // both wait for the UI thread
        shadowOf(Looper.getMainLooper()).runOneTask(); // the share comes up and is answered first
        Intent i = started("\"type\":\"games.celebrate\"", "\"title\":\"Won\"", "\"description\":\"Level 3\"");
        Bundle r = new Bundle();
        r.putString(RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "cancel");
        reply(i, r);
        // The cancel gesture completes the share with error flag 1 and no recipients.
        assertArrayEquals(new Object[] {id, 1, null}, done);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the looper then brings up the queued game request.
        started("action=apprequests");
    }

    @Test
    public void gameRequest() throws Exception {
        int id = gl(() -> showGameRequest("T", "M", "D", null, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Filter value 2 becomes filters=app_non_users; a cancelled reply completes with error
        // flag 1.
        reply(started("filters=app_non_users", "message=M"), null);
        assertArrayEquals(new Object[] {id, 1, null}, done);

        id = gl(() -> showGameRequest("T", "M", "D", new String[] {"7"}, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Bundle r = new Bundle();
        r.putString("to[0]", "7");
        r.putString("to[1]", "8");
        reply(started("to=7"), r);
        // A prefilled recipient is sent as to=7, and the reply's to[0] and to[1] come back in
        // index order as the recipient array.
        assertArrayEquals(new Object[] {id, 0, new String[] {"7", "8"}}, done);
    }
}
