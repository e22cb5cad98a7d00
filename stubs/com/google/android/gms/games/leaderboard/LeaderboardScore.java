/*
 * Stand-in for Google Play Games services' LeaderboardScore (not served to this build): one player's
 * ranked score, shown with grouped digits.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.text.NumberFormat;

public class LeaderboardScore {
    private final Player holder;
    private final long score;
    private final long rank;

    LeaderboardScore(Player holder, long score, long rank) {
        this.holder = holder;
        this.score = score;
        this.rank = rank;
    }

    public Player getScoreHolder() {
        return holder;
    }

    public long getRawScore() {
        return score;
    }

    public String getDisplayScore() {
        // Always grouped digits, where the real score shows the leaderboard's configured format.
        return NumberFormat.getIntegerInstance().format(score);
    }

    public long getRank() {
        return rank;
    }
}
