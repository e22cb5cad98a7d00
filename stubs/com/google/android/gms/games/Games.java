/*
 * Stand-in for Google Play Games services' entry point (not served to this build), for the one
 * local player. Achievements are kept in memory for the process; the achievements screen is a plain
 * intent carrying their state (unlocked ids, steps per id). Games.Achievements and Games.Players
 * are classes of static methods here; Leaderboards and Videos are objects, as in the real library.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

import java.util.ArrayList;

public final class Games {
    public static final Object API = new Object();

    private static final Player LOCAL_PLAYER = new Player("g0100000000000000001", "Player One");

    public static final Leaderboards Leaderboards = new Leaderboards(LOCAL_PLAYER);

    public static final Videos Videos = new Videos();

    public static void signOut(GoogleApiClient client) {
        client.signOut();
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return LOCAL_PLAYER.getPlayerId();
        }
    }

    public static final class Achievements {
        private static final ArrayList<String> unlocked = new ArrayList<String>();
        private static final Bundle steps = new Bundle();

        /**
         * The client is ignored, so this works while signed out, where the real call throws
         * IllegalStateException.
         */
        public static synchronized void unlockImmediate(GoogleApiClient client, String id) {
            if (!unlocked.contains(id)) {
                unlocked.add(id);
            }
        }

        /**
         * There is no step total here, so steps grow without bound and never unlock the
         * achievement, as the real increment does at its total.
         */
        public static synchronized void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
            steps.putInt(id, steps.getInt(id) + numSteps);
        }

        /** Steps never go down: a lower count leaves them as they are. */
        public static synchronized void setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
            steps.putInt(id, Math.max(steps.getInt(id), numSteps));
        }

        public static synchronized Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked))
                    .putExtra("steps", new Bundle(steps));
        }
    }
}
