package com.telreno.spades.service.offline;

import java.io.Serializable;

/**
 * Serializable holder for one player's figures in a deal: bid, tricks taken, score and bags. It is
 * saved as part of the game state.
 */
public class OfflinePlayerScore implements Serializable {
    private int bids;
    private int tricks;
    private int score;
    private int bags;

    public int getBids() {
        return bids;
    }

    public void setBids(int bids) {
        this.bids = bids;
    }

    public int getTricks() {
        return tricks;
    }

    public void setTricks(int tricks) {
        this.tricks = tricks;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getBags() {
        return bags;
    }

    public void setBags(int bags) {
        this.bags = bags;
    }
}
