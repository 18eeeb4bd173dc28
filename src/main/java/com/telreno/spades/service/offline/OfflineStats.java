/*
 * Keeps running totals of one player's offline partnership results and turns them into a display
 * event. The constructor seeds every counter at zero in a string-keyed map. updateStats is given a
 * game's state and folds that game's per-round bids and tricks, and its score summary, into those
 * counters using the private nil and team-bid counters. offlineStatsEvent reads the same map back
 * and formats it as JSON. Team 0 is players 0 and 2, and the opposing team is players 1 and 3.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineStats implements Serializable {
    /**
     * Values are boxed Integers under fixed keys, and every reader casts with (int), so each key
     * read must have been seeded in the constructor or unboxing a missing entry throws
     * NullPointerException.
     */
    private Map<String, Object> stats;

    public OfflineStats() {
        stats = new HashMap<>();
        stats.put("wins", 0);
        stats.put("losses", 0);
        stats.put("successfulNils", 0);
        stats.put("failedNils", 0);
        stats.put("successfulPartnerNils", 0);
        stats.put("failedPartnerNils", 0);
        stats.put("successfulTeamBids", 0);
        stats.put("failedTeamBids", 0);
        stats.put("sandbags", 0);
        stats.put("successfulSets", 0);
        // Signed streak: positive counts consecutive wins, negative counts consecutive losses, and
        // zero means no game has been recorded yet.
        stats.put("winLossSteak", 0);
    }

    public int getWinLossStreak() {
        return (int) stats.get("winLossSteak");
    }

    /**
     * Only Partnership games are counted; any other partnership type leaves every counter
     * unchanged.
     */
    public void updateStats(OfflineGameState offlineGameState) {
        if (offlineGameState.getPartnershipType() == RobotData.PartnershipType.Partnership) {
            int wins = (int) stats.get("wins");
            int winningTeam = offlineGameState.getScoreSummary().getWinningTeam();

            // A winningTeam other than 0 or 1 adds to neither wins nor losses, but the streak
            // below still treats it as a loss.
            if (winningTeam == 0) {
                wins++;
            }
            stats.put("wins", wins);

            int losses = (int) stats.get("losses");
            if (winningTeam == 1) {
                losses++;
            }
            stats.put("losses", losses);

            int successfulNils = (int) stats.get("successfulNils");
            successfulNils += successfulNils(offlineGameState, 0);
            stats.put("successfulNils", successfulNils);

            int failedNils = (int) stats.get("failedNils");
            failedNils += failedNils(offlineGameState, 0);
            stats.put("failedNils", failedNils);

            int successfulPartnerNils = (int) stats.get("successfulPartnerNils");
            successfulPartnerNils += successfulNils(offlineGameState, 2);
            stats.put("successfulPartnerNils", successfulPartnerNils);

            int failedPartnerNils = (int) stats.get("failedPartnerNils");
            failedPartnerNils += failedNils(offlineGameState, 2);
            stats.put("failedPartnerNils", failedPartnerNils);

            // Element 0 is the number of rounds team 0 made its combined bid, and element 1 the
            // number it missed.
            List<Integer> teamBidSF = successfulTeamBids(offlineGameState, 0);
            int successfulTeamBids = (int) stats.get("successfulTeamBids");
            successfulTeamBids += teamBidSF.get(0);
            stats.put("successfulTeamBids", successfulTeamBids);

            int failedTeamBids = (int) stats.get("failedTeamBids");
            failedTeamBids += teamBidSF.get(1);
            stats.put("failedTeamBids", failedTeamBids);

            OfflineTeamScore southScore = offlineGameState.getScoreSummary().getTeamScores().get(0);
            int sandbags = (int) stats.get("sandbags");
            sandbags += southScore.getSandbags();
            stats.put("sandbags", sandbags);

            int successfulSets = (int) stats.get("successfulSets");
            // A set is a round the opposing team missed its bid, so that team's failure count is
            // added.
            List<Integer> opponentBidSF = successfulTeamBids(offlineGameState, 1);
            successfulSets += opponentBidSF.get(1);
            stats.put("successfulSets", successfulSets);

            // Example: a streak of 3 followed by a loss becomes -1, and a streak of -2 followed by
            // a win becomes 1; otherwise the magnitude grows by one in the current direction.
            int winLossSteak = (int) stats.get("winLossSteak");
            if (winLossSteak >= 0) {
                if (winningTeam == 0) {
                    winLossSteak++;
                } else {
                    winLossSteak = -1;
                }
            } else {
                if (winningTeam == 0) {
                    winLossSteak = 1;
                } else {
                    winLossSteak--;
                }
            }
            stats.put("winLossSteak", winLossSteak);
        }
    }

    /**
     * Judges each round for player and the seat two away ((player + 2) % 4) and returns
     * [successes, failures]. The round count comes from the first player's score list, so both
     * players' bid and trick lists must be at least that long.
     */
    private List<Integer> successfulTeamBids(OfflineGameState state, int player) {
        OfflinePlayer south = state.getPlayers().get(player);
        OfflinePlayer north = state.getPlayers().get((player + 2) % 4);
        int successfulTeamBid = 0;
        int failedTeamBid = 0;

        for (int i = 0; i < south.getScorePerRound().size(); i++) {
            int southBid = south.getBidsPerRound().get(i);
            int southTricks = south.getTricksPerRound().get(i);

            int northBid = north.getBidsPerRound().get(i);
            int northTricks = north.getTricksPerRound().get(i);

            if (isSuccessfulTeamBid(southBid, northBid, southTricks, northTricks)) {
                successfulTeamBid++;
            } else {
                failedTeamBid++;
            }
        }
        return Arrays.asList(successfulTeamBid, failedTeamBid);
    }

    /**
     * A nil bid (0) only stands if that player took no tricks, and the pair's tricks must reach
     * the pair's bid. Example: bids 4 and 0 with tricks 5 and 0 succeed; with tricks 4 and 1 they
     * fail despite 5 tricks, because the nil was broken.
     */
    private boolean isSuccessfulTeamBid(int southBid, int northBid, int southTricks, int northTricks) {
        return (southBid != 0 || southTricks == 0) && (northBid != 0 || northTricks == 0) && ((southTricks + northTricks) >= (southBid + northBid));
    }

    /**
     * Counts rounds where this player bid 0 but took at least one trick; the round count comes
     * from the bid list, so the trick list must be at least as long.
     */
    private int failedNils(OfflineGameState gameState, int player) {
        int fNils = 0;
        OfflinePlayer playerScore = gameState.getPlayers().get(player);

        for (int i = 0; i < playerScore.getBidsPerRound().size(); i++) {
            int bid = playerScore.getBidsPerRound().get(i);
            int tricks = playerScore.getTricksPerRound().get(i);
            if (bid == 0 && tricks != 0) {
                fNils++;
            }
        }
        return fNils;
    }

    /**
     * Counts rounds where the player bid 0 and took no tricks, so together with failedNils it
     * covers every nil round.
     */
    private int successfulNils(OfflineGameState gameState, int player) {
        int sNils = 0;
        OfflinePlayer playerScore = gameState.getPlayers().get(player);

        for (int i = 0; i < playerScore.getBidsPerRound().size(); i++) {
            int bid = playerScore.getBidsPerRound().get(i);
            int tricks = playerScore.getTricksPerRound().get(i);
            if (bid == 0 && tricks == 0) {
                sNils++;
            }
        }
        return sNils;
    }

    /**
     * Builds an event named OfflineStats whose stats array holds name/value pairs in a fixed
     * order, each value a string. A success count also shows its share of successes plus failures:
     * for example, 3 successful nils and 1 failed gives "3 (75 %)".
     */
    public JSONObject offlineStatsEvent() {
        JSONArray statsData = new JSONArray();

        int wins = (int) stats.get("wins");
        int losses = (int) stats.get("losses");
        int successfulNils = (int) stats.get("successfulNils");
        int failedNils = (int) stats.get("failedNils");
        int successfulPartnerNils = (int) stats.get("successfulPartnerNils");
        int failedPartnerNils = (int) stats.get("failedPartnerNils");
        int successfulTeamBids = (int) stats.get("successfulTeamBids");
        int failedTeamBids = (int) stats.get("failedTeamBids");
        int sandbags = (int) stats.get("sandbags");
        int successfulSets = (int) stats.get("successfulSets");
        int winLossSteak = (int) stats.get("winLossSteak");

        String percentFormat = "%1$d (%2$s)";

        String winStats = String.format(percentFormat, wins, getPercentFor(wins, losses));
        JSONUtil.put(statsData, jsonStats("Wins", winStats));
        JSONUtil.put(statsData, jsonStats("Losses", losses));

        String nilStats = String.format(percentFormat, successfulNils, getPercentFor(successfulNils, failedNils));
        JSONUtil.put(statsData, jsonStats("Successful nils", nilStats));
        JSONUtil.put(statsData, jsonStats("Failed nils", failedNils));

        String partnerNilStats = String.format(percentFormat, successfulPartnerNils, getPercentFor(successfulPartnerNils, failedPartnerNils));
        JSONUtil.put(statsData, jsonStats("Successful partner nils", partnerNilStats));
        JSONUtil.put(statsData, jsonStats("Failed partner nils", failedPartnerNils));

        String teamBidStats = String.format(percentFormat, successfulTeamBids, getPercentFor(successfulTeamBids, failedTeamBids));
        JSONUtil.put(statsData, jsonStats("Successful team bids", teamBidStats));
        JSONUtil.put(statsData, jsonStats("Failed team bids", failedTeamBids));

        JSONUtil.put(statsData, jsonStats("Sandbags", sandbags));
        JSONUtil.put(statsData, jsonStats("Successful sets", successfulSets));
        // The signed streak is reported as is, so a losing streak appears as a negative number.
        JSONUtil.put(statsData, jsonStats("Winning streak", winLossSteak));
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "stats", statsData);
        JSONUtil.put(event, "eventName", "OfflineStats");
        return event;
    }

    private JSONObject jsonStats(String name, Object value) {
        JSONObject jsonObject = new JSONObject();
        JSONUtil.put(jsonObject, "name", name);
        JSONUtil.put(jsonObject, "value", String.valueOf(value));

        return jsonObject;
    }

    /**
     * Returns numerator as a whole-number percentage of numerator + denominator, where the second
     * argument is the opposing count. Precision .00 means no decimals, so 1 of 3 gives "33 %". A
     * zero total returns "0 %" instead of dividing by zero.
     */
    private String getPercentFor(int numerator, int denominator) {
        int total = numerator + denominator;
        if (total == 0) {
            return "0 %";
        }
        float fraction = (float) numerator / total;
        return String.format("%.00f %%", 100 * fraction);
    }
}
