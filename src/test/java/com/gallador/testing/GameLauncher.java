/*
 * Simulates how Android starts the game. newProcess resets the static singletons that a new
 * process would lack and repeats the host's own setup, and create builds the activity and keeps
 * its controller in a static field that controller and finish then share. launch runs both steps
 * through to a visible activity. Tests call newProcess before registering their own services and
 * call finish after each test, and awaitGL lets a test wait for work handed to the engine's GL
 * thread.
 */
package com.gallador.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.facebook.internal.FacebookInitProvider;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ServicesManager;
import com.gallador.tastycandy.CandyWitchActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the device: starts the game as Android would, in a fresh process each time. */
public final class GameLauncher {
    /**
     * Holds only the last created activity; create replaces it without finishing the old one.
     */
    private static ActivityController<CandyWitchActivity> controller;

    /** A new process: the statics a fresh start would not have, then Android's host steps. */
    public static void newProcess() throws Exception {
        Field services = ServicesManager.class.getDeclaredField("instance");
        services.setAccessible(true);
        // A static field takes null as its target; clearing it drops every service an earlier test
        // registered with the manager.
        services.set(null, null);
        ActivityLocator.setActivity(null);
        Application app = RuntimeEnvironment.getApplication();
        // Runs after the statics are cleared, so the application's setup works on the fresh state.
        app.onCreate();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.gallador.tastycandy.FacebookInitProvider");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /** Creates the game activity, not yet started. */
    public static ActivityController<CandyWitchActivity> create(Intent intent) {
        controller = Robolectric.buildActivity(CandyWitchActivity.class, intent).create();
        return controller;
    }

    /** Launches the game activity through create, start and resume. */
    public static CandyWitchActivity launch(Intent intent) throws Exception {
        newProcess();
        return create(intent).start().postCreate(null).resume().visible().get();
    }

    public static CandyWitchActivity launch() throws Exception {
        return launch(null);
    }

    public static ActivityController<CandyWitchActivity> controller() {
        return controller;
    }

    /** Ends the activity, as leaving the game does; every test that launches calls it. */
    public static void finish() {
        // Null when nothing was created or the activity was already finished, so tearDown may call
        // this after every test.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Waits until the engine's GL thread has run everything queued so far. */
    public static void awaitGL() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so this one runs after everything queued
        // before it.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("GL thread did not run");
        }
    }
}
