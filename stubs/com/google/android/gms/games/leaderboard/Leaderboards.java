/*
 * Stand-in for Google Play Games services' leaderboards (not served to this build), reached as
 * Games.Leaderboards: keeps each player's best score per leaderboard in memory and loads pages of
 * them ranked highest first (time span and collection are not told apart). The leaderboards screen
 * is a plain intent.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    // the signed-in player, who holds the scores submitted
    private final Player player;
    private final Map<String, Map<Player, Long>> bestScores = new HashMap<String, Map<Player, Long>>();

    public Leaderboards(Player player) {
        this.player = player;
    }

    /**
     * The client is ignored, so scores are kept while signed out, unlike the real call, which
     * throws IllegalStateException when not connected.
     */
    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Map<Player, Long> best = bestScores.get(leaderboardId);
        if (best == null) {
            best = new HashMap<Player, Long>();
            bestScores.put(leaderboardId, best);
        }
        Long old = best.get(player);
        // Higher always counts as better, where a real leaderboard can be set so that lower scores
        // win.
        if (old == null || score > old) {
            best.put(player, score);
        }
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    /**
     * Any maxResults is taken, where the real call allows only 1 to 25.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return load(leaderboardId, 0, maxResults);
    }

    public synchronized PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        List<Map.Entry<Player, Long>> ranked = ranked(leaderboardId);
        int at = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getKey() == player) {
                at = i;
            }
        }
        return load(leaderboardId, at - maxResults / 2, maxResults);
    }

    /**
     * pageDirection 0 loads the page after the buffer's, 1 the page before it.
     */
    public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        return load(buffer.leaderboardId, pageDirection == 0 ? buffer.end : buffer.start - maxResults, maxResults);
    }

    private synchronized PendingResult<LoadScoresResult> load(String leaderboardId, int start, int maxResults) {
        List<Map.Entry<Player, Long>> ranked = ranked(leaderboardId);
        start = Math.max(0, Math.min(start, ranked.size()));
        List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
        for (int i = start; i < Math.min(start + maxResults, ranked.size()); i++) {
            page.add(new LeaderboardScore(ranked.get(i).getKey(), ranked.get(i).getValue(), i + 1));
        }
        final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(leaderboardId, start, page);
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            @Override
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            @Override
            public LeaderboardScoreBuffer getScores() {
                return buffer;
            }
        });
    }

    private List<Map.Entry<Player, Long>> ranked(String leaderboardId) {
        List<Map.Entry<Player, Long>> ranked = new ArrayList<Map.Entry<Player, Long>>();
        if (bestScores.containsKey(leaderboardId)) {
            ranked.addAll(bestScores.get(leaderboardId).entrySet());
        }
        ranked.sort(Map.Entry.<Player, Long>comparingByValue().reversed());
        return ranked;
    }
}
