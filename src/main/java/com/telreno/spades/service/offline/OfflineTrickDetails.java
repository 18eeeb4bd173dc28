/*
 * Records the outcome of one trick (leader, winner, the winner's trick count and bid, and the
 * cards played, keyed by integer) and turns it into a TrickWin JSON event. Fields are filled
 * through setters and read by trickWinEvent, which produces nothing until cards is set.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class OfflineTrickDetails implements Serializable {
    private int trickWinner;
    private int trickLeader;
    private int trickWinnerTricks;
    private int trickWinnerBid;
    private Map<Integer, Card> cards;

    public int getTrickWinner() {
        return trickWinner;
    }

    public void setTrickWinner(int trickWinner) {
        this.trickWinner = trickWinner;
    }

    public int getTrickLeader() {
        return trickLeader;
    }

    public void setTrickLeader(int trickLeader) {
        this.trickLeader = trickLeader;
    }

    public int getTrickWinnerTricks() {
        return trickWinnerTricks;
    }

    public void setTrickWinnerTricks(int trickWinnerTricks) {
        this.trickWinnerTricks = trickWinnerTricks;
    }

    public int getTrickWinnerBid() {
        return trickWinnerBid;
    }

    public void setTrickWinnerBid(int trickWinnerBid) {
        this.trickWinnerBid = trickWinnerBid;
    }

    public Map<Integer, Card> getCards() {
        return cards;
    }

    public void setCards(Map<Integer, Card> cards) {
        this.cards = cards;
    }

    /**
     * Returns null when cards is unset, so callers must handle a missing event. Otherwise each
     * card is stored as its toString text under its key's decimal string, so key 2 becomes "2".
     */
    public JSONObject trickWinEvent() {
        final JSONObject event;
        if (cards == null) {
            // No cards recorded for this trick, so there is no event to send.
            event = null;
        } else {

            event = new JSONObject();
            JSONUtil.put(event, "eventName", "TrickWin");
            JSONUtil.put(event, "trickLeader", trickLeader);
            JSONUtil.put(event, "trickWinner", trickWinner);
            JSONUtil.put(event, "trickWinnerTricks", trickWinnerTricks);
            JSONUtil.put(event, "trickWinnerBid", trickWinnerBid);

            JSONObject cardsJson = new JSONObject();
            JSONUtil.put(event, "cards", cardsJson);
            for (Map.Entry<Integer, Card> cardEntry : cards.entrySet()) {
                JSONUtil.put(cardsJson, String.valueOf(cardEntry.getKey()), cardEntry.getValue().toString());
            }
        }
        return event;
    }

    @Override
    public String toString() {
        // Includes the cards map through its own toString, for logging.
        return "OfflineTrickDetails{" +
                "trickWinner=" + trickWinner +
                ", trickLeader=" + trickLeader +
                ", trickWinnerTricks=" + trickWinnerTricks +
                ", trickWinnerBid=" + trickWinnerBid +
                ", cards=" + cards +
                '}';
    }
}
