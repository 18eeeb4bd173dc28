/*
 * Carries the end-of-round scoring result: per-player and per-team scores, the round number,
 * whether the game is over, the winning team, the margin and, for solo games, the winning seats.
 * Setters fill it. scoreSummaryInEvent turns it into the JSON the UI receives. When a game ends,
 * OfflineSoloStats reads the solo winners and the first team score from it.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Round end scoring summary state
 *
 */
public class OfflineScoreSummary implements Serializable {

    private boolean gameOver;

    private int winningTeam;

    private int margin;

    /**
     * Stored and printed by toString, but not written into the JSON event.
     */
    private long lastMoveTime;

    /**
     * Must be set before scoreSummaryInEvent runs, because that method iterates it without a null
     * check.
     */
    private List<OfflinePlayerScore> playerScores;

    /**
     * Also iterated without a null check. OfflineSoloStats reads index 0 as South's team score, so
     * the order matters.
     */
    private List<OfflineTeamScore> teamScores;

    private int roundNumber;

    /**
     * The winners' seat indexes; OfflineSoloStats counts a solo win for South when this list holds
     * Position.South.ordinal().
     */
    private List<Integer> soloWinners;

    public void setSoloWinners(List<Integer> soloWinners) {this.soloWinners = soloWinners;}

    public List<Integer> getSoloWinners(){return soloWinners;}

    public boolean isGameOver() {
        return gameOver;
    }

    public int getWinningTeam() {
        return winningTeam;
    }

    public int getMargin() {
        return margin;
    }

    public long getLastMoveTime() {
        return lastMoveTime;
    }

    public void setPlayerScores(List<OfflinePlayerScore> playerScores) {
        this.playerScores = playerScores;
    }

    public List<OfflinePlayerScore> getPlayerScores() {
        return playerScores;
    }

    public void setTeamScores(List<OfflineTeamScore> teamScores) {
        this.teamScores = teamScores;
    }

    public List<OfflineTeamScore> getTeamScores() {
        return teamScores;
    }

    public void setGameOver(boolean gameOver) {
        this.gameOver = gameOver;
    }

    public void setWinningTeam(int winningTeam) {
        this.winningTeam = winningTeam;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setLastMoveTime(long lastMoveTime) {
        this.lastMoveTime = lastMoveTime;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    /**
     * Json object for sending the score summary state to UI
     */
    public JSONObject scoreSummaryInEvent() {
        JSONObject event = new JSONObject();

        // player scores
        JSONArray playerScoresJson = new JSONArray();
        // Keeps list order, so the UI's i-th entry is playerScores[i]. The value from getBids goes
        // out under the key "bid".
        for (int i = 0; i < playerScores.size(); i++) {
            OfflinePlayerScore offlinePlayerScore = playerScores.get(i);
            JSONObject pScore = new JSONObject();
            JSONUtil.put(pScore, "bid", offlinePlayerScore.getBids());
            JSONUtil.put(pScore, "tricks", offlinePlayerScore.getTricks());
            JSONUtil.put(pScore, "score", offlinePlayerScore.getScore());
            JSONUtil.put(pScore, "bags", offlinePlayerScore.getBags());
            playerScoresJson.put(pScore);
        }
        JSONUtil.put(event, "playerScores", playerScoresJson);

        // team scores
        JSONArray teamScoresJson = new JSONArray();
        // Each team entry carries total score, total bags, sandbags and final score, in teamScores
        // order.
        for (int i = 0; i < teamScores.size(); i++) {
            OfflineTeamScore offlineTeamScore = teamScores.get(i);
            JSONObject tScore = new JSONObject();
            JSONUtil.put(tScore, "totalScore", offlineTeamScore.getTotalScore());
            JSONUtil.put(tScore, "totalBags", offlineTeamScore.getTotalBags());
            JSONUtil.put(tScore, "sandbags", offlineTeamScore.getSandbags());
            JSONUtil.put(tScore, "finalScore", offlineTeamScore.getFinalScore());
            teamScoresJson.put(tScore);
        }
        JSONUtil.put(event, "teamScores", teamScoresJson);

        // Game-level fields go at the top level of the event, next to the two score arrays.
        JSONUtil.put(event, "gameOver", gameOver);
        JSONUtil.put(event, "winningTeam", winningTeam);
        JSONUtil.putArray(event, "soloWinners", soloWinners);
        JSONUtil.put(event, "margin", margin);
        JSONUtil.put(event, "roundNumber", roundNumber);
        return event;
    }

    @Override
    public String toString() {
        // Includes lastMoveTime, which the JSON event leaves out.
        return "OfflineScoreSummary{" +
                "gameOver=" + gameOver +
                ", winningTeam=" + winningTeam +
                ", margin=" + margin +
                ", lastMoveTime=" + lastMoveTime +
                ", playerScores=" + playerScores +
                ", teamScores=" + teamScores +
                ", roundNumber=" + roundNumber +
                ", soloWinners=" + soloWinners +
                '}';
    }
}
