package com.gallador.ogk;

import android.os.Handler;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Runs work on the activity's UI thread or on the engine's GL thread.
 */
public class ThreadHelper {
    public static void callOnUIThread(Runnable runnable) {
        ActivityLocator.getActivity().runOnUiThread(runnable);
    }

    public static void callOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }

    /**
     * The delay runs on the main looper; the runnable is then queued on the GL thread.
     */
    public static void postDelayedOnGLThread(final Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callOnGLThread(runnable);
            }
        }, delayMillis);
    }
}
