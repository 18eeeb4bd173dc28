/*
 * Holds one seat's state in an offline game: the hand still held, the bids and cards the UI may
 * offer, the current bid, tricks and played card, the per-round history, and the fields a robot
 * uses while playing. Getters return the stored lists and maps themselves, so a caller that
 * mutates them changes this player directly. playerInEvent turns the state into the JSON sent to
 * the UI. It can include the South hand only after setOriginalHand has stored the 13 dealt cards.
 * OfflineSoloStats reads the per-round lists after a game to build solo stats.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Player state for offline games
 *
 */
public class OfflinePlayer implements Serializable {

    // position of player; 0 = South
    private int position;

    // name of player
    private String name;

    /**
     * Cards still held. playerInEvent checks each dealt card against this list to decide whether
     * that card's slot is filled or null.
     */
    private List<Card> cards = new ArrayList<>();

    /**
     * Sent to the UI as it stands under "bidsAllowed".
     */
    private List<Integer> bidsAllowed = new ArrayList<>();

    /**
     * Allowed cards are held as strings here and sent under "cardsAllowed".
     */
    private List<String> cardsAllowed = new ArrayList<>();

    private int bid;

    private int tricks;

    /**
     * Written into the JSON as the object itself under "cardPlayed".
     */
    private Card cardPlayed;

    // url to retrieve profile pic
    private String profileUrl;

    // suits that a robot doesn't have
    private Set<Card.Suit> missingSuits = new HashSet<>();

    // count of leads per suit
    private Map<Card.Suit, Integer> leadCounts = new HashMap<>();

    // a list of cards that the player is expected to win during the round
    private List<Card> expectedWins = new ArrayList<>();

    private boolean confident;

    // per-round history, used for computing stats
    private List<Integer> bidsPerRound = new ArrayList<>();

    /**
     * The nil counts in OfflineSoloStats read this list at the same index as bidsPerRound, so both
     * lists must grow together, one entry per round.
     */
    private List<Integer> tricksPerRound = new ArrayList<>();

    /**
     * OfflineSoloStats counts a round as a successful solo bid when its entry is zero or more, and
     * as failed when it is negative.
     */
    private List<Integer> scorePerRound = new ArrayList<>();

    private List<Integer> bagsPerRound = new ArrayList<>();

    // Original hand of 13 cards
    private List<Card> originalHand;

    // true if this player's (robot) information can be rated
    private boolean ratingEnabled = false;

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy. Removing a card from it is what blanks that card's slot
     * in the South hand JSON.
     */
    public List<Card> getCards() {
        return cards;
    }

    public List<Integer> getBidsAllowed() {
        return bidsAllowed;
    }

    public List<String> getCardsAllowed() {
        return cardsAllowed;
    }

    public int getBid() {
        return bid;
    }

    public int getTricks() {
        return tricks;
    }

    public Card getCardPlayed() {
        return cardPlayed;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public Set<Card.Suit> getMissingSuits() {
        return missingSuits;
    }

    public Map<Card.Suit, Integer> getLeadCounts() {
        return leadCounts;
    }

    public List<Card> getExpectedWins() {
        return expectedWins;
    }

    public boolean isConfident() {
        return confident;
    }

    public List<Integer> getBidsPerRound() {
        return bidsPerRound;
    }

    public List<Integer> getTricksPerRound() {
        return tricksPerRound;
    }

    public List<Integer> getScorePerRound() {
        return scorePerRound;
    }

    public List<Integer> getBagsPerRound() {
        return bagsPerRound;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces the list reference, so later playerInEvent calls check membership against the new
     * list.
     */
    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    public void setBidsAllowed(List<Integer> bidsAllowed) {
        this.bidsAllowed = bidsAllowed;
    }

    public void setCardsAllowed(List<String> cardsAllowed) {
        this.cardsAllowed = cardsAllowed;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public void setTricks(int tricks) {
        this.tricks = tricks;
    }

    public void setCardPlayed(Card cardPlayed) {
        this.cardPlayed = cardPlayed;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public void setMissingSuits(Set<Card.Suit> missingSuits) {
        this.missingSuits = missingSuits;
    }

    public void setLeadCounts(Map<Card.Suit, Integer> leadCounts) {
        this.leadCounts = leadCounts;
    }

    public void setExpectedWins(List<Card> expectedWins) {
        this.expectedWins = expectedWins;
    }

    public void setConfident(boolean confident) {
        this.confident = confident;
    }

    /**
     * Replaces the history list. It must stay index-aligned with tricksPerRound for the nil stats.
     */
    public void setBidsPerRound(List<Integer> bidsPerRound) {
        this.bidsPerRound = bidsPerRound;
    }

    public void setTricksPerRound(List<Integer> tricksPerRound) {
        this.tricksPerRound = tricksPerRound;
    }

    public void setScorePerRound(List<Integer> scorePerRound) {
        this.scorePerRound = scorePerRound;
    }

    public void setBagsPerRound(List<Integer> bagsPerRound) {
        this.bagsPerRound = bagsPerRound;
    }

    /**
     * Json object for the player, to send to the UI
     */
    public JSONObject playerInEvent() {
        // Every player gets position, name, allowed bids and cards, bid, tricks, played card,
        // profile URL and ratingEnabled. Only South with a stored hand also gets "cards".
        JSONObject player = new JSONObject();
        JSONUtil.put(player, "position", position);
        JSONUtil.put(player, "name", name);
        JSONUtil.putArray(player, "bidsAllowed", bidsAllowed);
        JSONUtil.putArray(player, "cardsAllowed", cardsAllowed);
        JSONUtil.put(player, "bid", bid);
        JSONUtil.put(player, "tricks", tricks);
        JSONUtil.put(player, "cardPlayed", cardPlayed);
        JSONUtil.put(player, "profileUrl", profileUrl);

        // Set the South hand only, when the original hand is known.
        if (position == 0 && originalHand != null) {
            JSONArray cardsJson = new JSONArray();

            // make a JSONArray of 13 cards,
            // filling with null if card is no longer in cards
            for (int i = 0; i < 13; i++) {
                // Indexing by deal order keeps each card in a fixed slot as the hand shrinks. If
                // the third dealt card has been played, slot 2 becomes null while the other 12
                // keep their places.
                Card card = originalHand.get(i);
                // Membership uses the list's contains, so the match follows Card's equality.
                if (cards.contains(card)) {
                    cardsJson.put(card.toString());
                }
                else {
                    cardsJson.put(null);
                }
            }
            JSONUtil.put(player, "cards", cardsJson);
        }
        JSONUtil.put(player, "ratingEnabled", ratingEnabled);
        return player;
    }

    /**
     * Set the original hand.
     */
    public void setOriginalHand(List<Card> originalHand) {
        // A null list throws NullPointerException here, and any size other than 13 throws, so the
        // loop in playerInEvent can always read indexes 0 to 12.
        if (originalHand.size() != 13) {
            throw new RuntimeException("Original hand must be size 13. Original hand " + originalHand);
        }
        // Stores a new list, so later adding, removing or reordering in the caller's list leaves
        // the saved hand alone. The Card objects themselves are shared.
        this.originalHand = new ArrayList<>(originalHand);
    }

    @Override
    public String toString() {
        // Prints every field, including history and robot state, for debugging output.
        return "OfflinePlayer{" +
                "position=" + position +
                ", name='" + name + '\'' +
                ", cards=" + cards +
                ", bidsAllowed=" + bidsAllowed +
                ", cardsAllowed=" + cardsAllowed +
                ", bid=" + bid +
                ", tricks=" + tricks +
                ", cardPlayed=" + cardPlayed +
                ", profileUrl='" + profileUrl + '\'' +
                ", missingSuits=" + missingSuits +
                ", leadCounts=" + leadCounts +
                ", expectedWins=" + expectedWins +
                ", confident=" + confident +
                ", bidsPerRound=" + bidsPerRound +
                ", tricksPerRound=" + tricksPerRound +
                ", scorePerRound=" + scorePerRound +
                ", bagsPerRound=" + bagsPerRound +
                ", originalHand=" + originalHand +
                ", ratingEnabled=" + ratingEnabled +
                '}';
    }
}
