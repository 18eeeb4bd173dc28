/*
 * Serializable holder for one team's score figures, set and read through plain accessors with no
 * checks or derived values; OfflineStats adds getSandbags from team 0's entry to its sandbag
 * total.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;

public class OfflineTeamScore implements Serializable {
    private int totalScore;
    private int totalBags;
    private int sandbags;
    private int finalScore;

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getTotalBags() {
        return totalBags;
    }

    public void setTotalBags(int totalBags) {
        this.totalBags = totalBags;
    }

    public int getSandbags() {
        return sandbags;
    }

    public void setSandbags(int sandbags) {
        this.sandbags = sandbags;
    }

    public int getFinalScore() {
        return finalScore;
    }

    public void setFinalScore(int finalScore) {
        this.finalScore = finalScore;
    }
}
