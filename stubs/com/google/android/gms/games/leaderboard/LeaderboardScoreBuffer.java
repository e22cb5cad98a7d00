/*
 * Stand-in for Google Play Games services' LeaderboardScoreBuffer (not served to this build): one
 * page of a leaderboard's ranked scores. Closing releases the scores; the buffer still knows where
 * its page lies, for loading the next or previous one.
 */
package com.google.android.gms.games.leaderboard;

import java.util.Collections;
import java.util.List;

public class LeaderboardScoreBuffer {
    final String leaderboardId;
    final int start;
    final int end;
    private List<LeaderboardScore> scores;

    LeaderboardScoreBuffer(String leaderboardId, int start, List<LeaderboardScore> scores) {
        this.leaderboardId = leaderboardId;
        this.start = start;
        this.end = start + scores.size();
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int index) {
        return scores.get(index);
    }

    public void close() {
        scores = Collections.emptyList();
    }
}
