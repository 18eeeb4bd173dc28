/*
 * Keeps running career stats for solo games as nine integer counters in a map keyed by name. After
 * each game, updateStats reads the final state and adds the results to the counters. It reads the
 * score summary's solo winners and first team score, plus the per-round bid, trick and score lists
 * of players 0 and 1. offlineStatsEvent then formats the counters, with success percentages, as a
 * list of name/value string pairs for the UI. A game of any partnership type other than Solo
 * leaves the counters untouched.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Stats for offline solo games
 *
 */
public class OfflineSoloStats implements Serializable {

    /**
     * Values are boxed Integers, and every read casts back with (int). Any value put here must
     * stay an Integer, or the cast throws ClassCastException.
     */
    private Map<String, Object> stats = new HashMap<String, Object>();

    /**
     * Seeds all nine keys with zero, so the unboxing reads never meet null.
     */
    public OfflineSoloStats() {
        stats.put("wins", 0);
        stats.put("losses", 0);
        stats.put("successfulNils", 0);
        stats.put("failedNils", 0);
        stats.put("successfulSoloBids", 0);
        stats.put("failedSoloBids", 0);
        stats.put("sandbags", 0);
        stats.put("successfulSets", 0);
        stats.put("winLossSteak", 0);
    }

    /**
     * A positive value means that many wins in a row, a negative value that many losses, and zero
     * means no games yet.
     */
    public int getWinLossStreak() {
        return (int) stats.get("winLossSteak");
    }

    /**
     * Update stats at the end of each game.
     * Solo win/loss, nil results, solo bid results, sandbags, sets
     */
    public void updateStats(OfflineGameState offlineGameState) {
        // Only solo games count. For any other partnership type the call does nothing.
        if (offlineGameState.getPartnershipType() == RobotData.PartnershipType.Solo) {
            // update wins/losses
            int wins = (int) stats.get("wins");
            // South's seat comes from Position.South.ordinal(). The summary's soloWinners must be
            // set, or contains throws NullPointerException.
            boolean southWon = offlineGameState.getScoreSummary().getSoloWinners().contains(Position.South.ordinal());
            if (southWon) wins++;
            stats.put("wins", wins);

            int losses = (int) stats.get("losses");
            if (!southWon) losses++;
            stats.put("losses", losses);

            // update nil results
            int successfulNils = (int) stats.get("successfulNils");
            // Index 0 in the players list is treated as South here and in the calls below.
            successfulNils += successfulNils(offlineGameState, 0);
            stats.put("successfulNils", successfulNils);

            int failedNils = (int) stats.get("failedNils");
            failedNils += failedNils(offlineGameState, 0);
            stats.put("failedNils", failedNils);

            // update solo bid stats
            List<Integer> soloBidCounts = successfulSoloBids(offlineGameState, 0);
            int successfulSoloBids = (int) stats.get("successfulSoloBids");
            successfulSoloBids += soloBidCounts.get(0);
            stats.put("successfulSoloBids", successfulSoloBids);

            int failedSoloBids = (int) stats.get("failedSoloBids");
            failedSoloBids += soloBidCounts.get(1);
            stats.put("failedSoloBids", failedSoloBids);

            // update final sandbag count
            OfflineTeamScore southScore = offlineGameState.getScoreSummary().getTeamScores().get(0);
            int sandbags = (int) stats.get("sandbags");
            sandbags += southScore.getSandbags();
            stats.put("sandbags", sandbags);

            // update successful sets (failed bids of player 1)
            int successfulSets = (int) stats.get("successfulSets");
            // Player 1's failed rounds, meaning negative round scores, are counted as sets made by
            // South.
            successfulSets += successfulSoloBids(offlineGameState, 1).get(1);
            stats.put("successfulSets", successfulSets);

            // update win-loss streak
            int winLossSteak = (int) stats.get("winLossSteak");
            // Examples: a streak of 3 followed by a loss gives -1, a streak of -2 followed by a
            // win gives 1, and 0 followed by a win gives 1.
            if (winLossSteak >= 0) {
                // last game won, or no games yet
                // increase steak or switch to losses
                if (southWon) winLossSteak++;
                else winLossSteak = -1;
            }
            else {
                // last game loss
                // increase steak or switch to wins
                if (southWon) winLossSteak = 1;
                else winLossSteak--;
            }
            stats.put("winLossSteak", winLossSteak);
        }
    }

    /**
     * @param player index of the player in the players list
     * @return successful and failed solo bids, in list [0] and [1] respectively
     */
    private List<Integer> successfulSoloBids(OfflineGameState state, int player) {
        OfflinePlayer south = state.getPlayers().get(player);
        List<Integer> scorePerRound = south.getScorePerRound();
        int successfulSoloBid = 0;
        int failedSoloBid = 0;
        // Example: round scores [50, 0, -60] give [2, 1], since zero counts as a success.
        for (Integer score : scorePerRound) {
            if (score >= 0) successfulSoloBid++;
            else failedSoloBid++;
        }
        return Arrays.asList(successfulSoloBid, failedSoloBid);
    }

    /**
     * Help compute/update "Failed nils" game stat
     */
    private int failedNils(OfflineGameState gameState, int player) {
        int fNils = 0;
        OfflinePlayer playerScore = gameState.getPlayers().get(player);
        // Walks the rounds by index in bidsPerRound and reads the same index in tricksPerRound. A
        // trick list shorter than the bid list throws IndexOutOfBoundsException. A bid of 0 fails
        // once any trick is taken.
        for (int i = 0; i < playerScore.getBidsPerRound().size(); i++) {
            int bid = playerScore.getBidsPerRound().get(i);
            int tricks = playerScore.getTricksPerRound().get(i);
            if (bid == 0 && tricks != 0) fNils++;
        }
        return fNils;
    }

    /**
     * Help compute/update "Successful nils" game stat
     */
    private int successfulNils(OfflineGameState gameState, int player) {
        int sNils = 0;
        OfflinePlayer playerScore = gameState.getPlayers().get(player);
        for (int i = 0; i < playerScore.getBidsPerRound().size(); i++) {
            int bid = playerScore.getBidsPerRound().get(i);
            int tricks = playerScore.getTricksPerRound().get(i);
            // A bid of 0 with no tricks taken counts as a success.
            if (bid == 0 && tricks == 0) sNils++;
        }
        return sNils;
    }

    /////////////////////////////////////////////////////////
    // JSON - for sending data to the UI
    /////////////////////////////////////////////////////////

    public JSONObject offlineStatsEvent() {
        JSONArray statsData = new JSONArray();

        int wins = (int) stats.get("wins");
        int losses = (int) stats.get("losses");
        int successfulNils = (int) stats.get("successfulNils");
        int failedNils = (int) stats.get("failedNils");
        int successfulSoloBids = (int) stats.get("successfulSoloBids");
        int failedSoloBids = (int) stats.get("failedSoloBids");
        int sandbags = (int) stats.get("sandbags");
        int successfulSets = (int) stats.get("successfulSets");
        int winLossSteak = (int) stats.get("winLossSteak");

        // Example: 3 wins and 1 loss format as "3 (75 %)".
        String percentFormat = "%1$d (%2$s)";
        String winStats = String.format(percentFormat, wins, getPercentFor(wins, losses));
        JSONUtil.put(statsData, jsonStats("Wins", winStats));

        // Counts without a percentage are passed as numbers, and jsonStats turns them into
        // strings.
        JSONUtil.put(statsData, jsonStats("Losses", losses));

        String nilStats = String.format(percentFormat, successfulNils, getPercentFor(successfulNils, failedNils));
        JSONUtil.put(statsData, jsonStats("Successful nils", nilStats));

        JSONUtil.put(statsData, jsonStats("Failed nils", failedNils));

        String soloBidStats = String.format(percentFormat, successfulSoloBids, getPercentFor(successfulSoloBids, failedSoloBids));
        JSONUtil.put(statsData, jsonStats("Successful solo bids", soloBidStats));

        JSONUtil.put(statsData, jsonStats("Failed solo bids", failedSoloBids));

        JSONUtil.put(statsData, jsonStats("Sandbags", sandbags));
        JSONUtil.put(statsData, jsonStats("Successful sets", successfulSets));

        // Sent signed under the label "Winning streak", so a losing run shows as a negative number
        // such as "-2".
        JSONUtil.put(statsData, jsonStats("Winning streak", winLossSteak));

        // put stats in event
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "stats", statsData);
        JSONUtil.put(event, "eventName", "OfflineStats");
        return event;
    }

    /**
     * Every value is sent through String.valueOf, so the UI receives only strings.
     */
    private JSONObject jsonStats(String name, Object value) {
        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "name", name);
        JSONUtil.put(jsonObject, "value", String.valueOf(value));
        return jsonObject;
    }

    /**
     * Gives successes as a share of successes plus failures.
     */
    private String getPercentFor(int numerator, int denominator) {
        int total = numerator + denominator;
        // Avoids dividing by zero before any result has been recorded.
        if (total == 0) return "0 %";
        float fraction = (float) numerator / total;
        // The "%.00f" pattern prints no decimals and rounds half up: 2 of 3 is 66.67, which prints
        // as "67 %".
        return String.format("%.00f %%", 100 * fraction);
    }
}
