/*
 * Stand-in for Google Play Games services' LeaderboardVariant (not served to this build): the
 * collections a load can ask for.
 */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int COLLECTION_PUBLIC = 0;
    int COLLECTION_SOCIAL = 1;
}
