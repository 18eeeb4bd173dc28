/*
 * Models a playing card as a suit plus a rank, and converts cards to and from short text codes
 * made of the suit's letter and the rank code, such as "S10" or "HA". Rank has thirteen standard
 * ranks and four extra ones, and the extra ones only enter a deck through deckOfCards. Lists of
 * cards travel as comma-separated codes through toString(List) and fromCsv, or as a list of codes
 * through toCardCodes. Equality and hashing use suit and rank only, and deckOfCards relies on this
 * when it removes cards.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Card implements Serializable {
    public enum Rank {
        Two("2"), Three("3"), Four("4"), Five("5"), Six("6"), Seven("7"), Eight("8"), Nine("9"), Ten("10"), Jack("J"),
        Queen("Q"), King("K"), Ace("A"), LowDeuce("L"), HighDeuce("H"), SmallJoker("S"), BigJoker("B");

        private String code;
        /**
         * Built once during class initialization, which runs after every constant exists, so the
         * set can name them; standardRank() reads it.
         */
        private static final Set<Card.Rank> jokerRanks = jokerRanks();

        private static Set<Card.Rank> jokerRanks() {
            Set<Rank> jokerRanks = new HashSet<Rank>();
            jokerRanks.add(LowDeuce);
            jokerRanks.add(HighDeuce);
            jokerRanks.add(SmallJoker);
            jokerRanks.add(BigJoker);
            return jokerRanks;
        }

        /**
         * True for Two through Ace; deckOfCards uses it to build the plain 52 cards.
         */
        public boolean standardRank() {
            return !jokerRanks.contains(this);
        }

        Rank(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Scans every rank's code in turn: "10" gives Ten and "B" gives BigJoker. Any other string
         * throws a RuntimeException.
         */
        public static Rank toRank(String rank) {
            Rank[] ranks = Rank.values();
            for (Rank r : ranks) {
                if (r.getCode().equals(rank)) {
                    return r;
                }
            }
            throw new RuntimeException("Unknown rank [" + rank + "]");
        }
    }

    public enum Suit {
        Spade, Heart, Club, Diamond;

        /**
         * Gives the single letter used in card codes: Spade gives "S", Heart "H", Club "C" and
         * Diamond "D".
         */
        public String toString() {
            return Character.toString(this.name().charAt(0));
        }

        /**
         * Returns the first suit whose letter starts with s, so callers pass the one-letter
         * prefix; an unknown letter throws.
         */
        public static Suit fromString(String s) {
            Suit[] values = Suit.values();
            for (Suit suit : values) {
                if (suit.toString().startsWith(s)) {
                    return suit;
                }
            }
            throw new RuntimeException("Unknown suit " + s);
        }
    }

    private Suit suit;
    private Rank rank;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public Suit getSuit() {
        return suit;
    }

    public Rank getRank() {
        return rank;
    }

    public String toString() {
        return suit.toString() + rank.getCode();
    }

    /**
     * Takes the first character as the suit and the rest as the rank code: "D10" becomes Diamond
     * Ten and "SB" becomes a Spade BigJoker. An unknown part throws.
     */
    public static Card fromString(String s) {
        Suit suit = Suit.fromString(s.substring(0, 1));
        Rank r = Rank.toRank(s.substring(1));
        return new Card(suit, r);
    }

    /**
     * Same as the constructor, but the arguments come in rank-then-suit order.
     */
    public static Card getCard(Rank r, Suit s) {
        return new Card(s, r);
    }

    /**
     * Entries are trimmed and blank ones are skipped, so " SA, ,H10" yields [SA, H10].
     */
    public static List<Card> fromCsv(String csv) {
        String[] cardCodes = csv.split(",");
        List<Card> cards = new ArrayList<Card>();
        for (String c : cardCodes) {
            if (!"".equals(c.trim())) {
                Card card = Card.fromString(c.trim());
                cards.add(card);
            }
        }
        return cards;
    }

    /**
     * Joins the codes with commas and then drops the trailing comma: [SA, H10] gives "SA,H10", and
     * an empty list gives "".
     */
    public static String toString(List<Card> cards) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < cards.size(); i++) {
            stringBuilder.append(cards.get(i) + ",");
        }
        String csv = stringBuilder.toString();
        if (csv.isEmpty()) {
            return csv;
        }
        return csv.substring(0, csv.length() - 1);
    }

    /**
     * A null list yields Collections.emptyList(), which is immutable, so callers cannot add to the
     * result in that case.
     */
    public static List<String> toCardCodes(List<Card> cards) {
        List<String> codes;
        if (cards == null) {
            codes = Collections.emptyList();
        } else {
            codes = new ArrayList<String>();
            for (Card c : cards) {
                codes.add(c.toString());
            }
        }
        return codes;
    }

    /**
     * Starts from the 52 standard cards (4 suits times 13 ranks). Classic drops the heart and club
     * twos and adds both jokers as spades, which keeps 52 cards. DeucesHigh drops all four twos
     * and adds the four extra ranks as spades, which also keeps 52. Any other deck type returns
     * the plain 52. Removal goes through equals, which matches suit and rank.
     */
    public static List<Card> deckOfCards(RobotData.DeckType deckType) {
        List<Card> deck = new ArrayList<Card>();
        for (Suit s : Suit.values()) {
            for (Rank r : Rank.values()) {

                if (r.standardRank()) {
                    Card c = new Card(s, r);
                    deck.add(c);
                }
            }
        }
        if (deckType == RobotData.DeckType.Classic) {
            deck.remove(Card.getCard(Rank.Two, Suit.Heart));
            deck.remove(Card.getCard(Rank.Two, Suit.Club));
            deck.add(Card.getCard(Rank.BigJoker, Suit.Spade));
            deck.add(Card.getCard(Rank.SmallJoker, Suit.Spade));
        } else if (deckType == RobotData.DeckType.DeucesHigh) {
            deck.remove(Card.getCard(Rank.Two, Suit.Heart));
            deck.remove(Card.getCard(Rank.Two, Suit.Club));
            deck.remove(Card.getCard(Rank.Two, Suit.Spade));
            deck.remove(Card.getCard(Rank.Two, Suit.Diamond));
            deck.add(Card.getCard(Rank.BigJoker, Suit.Spade));
            deck.add(Card.getCard(Rank.SmallJoker, Suit.Spade));
            deck.add(Card.getCard(Rank.HighDeuce, Suit.Spade));
            deck.add(Card.getCard(Rank.LowDeuce, Suit.Spade));
        }

        return deck;
    }

    /**
     * Compares rank, then suit; hashCode combines the same two fields, so equal cards hash alike.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = true;
        if (this == o) return true;
        Card card = (Card) o;
        if (rank != card.rank) {
            same = false;
        } else if (suit != card.suit) {
            same = false;
        }
        return same;
    }

    @Override
    public int hashCode() {
        int result = suit.hashCode();
        result = 31 * result + rank.hashCode();
        return result;
    }
}
