/*
 * Static card utilities for a four-seat spades game: finding a trick winner, filtering and sorting
 * hands, listing legal plays, and counting how many of a hand's spades are sure to win. The
 * filtering methods build new lists, while orderByRankAndSuit, sortCardsAscendingConsistent,
 * sortAscendingByRank and sortByRankAndHigherRemainingInSuit reorder the list passed in and return
 * that same list. specialAssuredSpades is the most involved path: it merges the hand's spades with
 * those still out, marks each from highest down as held or not, and hands that sign sequence to
 * addUpWhoHasIts and the recursive processSummations to get a count.
 */
package com.telreno.spades.service.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpadesCardHelper {

    private static Logger LOG = LoggerFactory.getLogger(SpadesCardHelper.class);
    /**
     * Compares rank only, so two cards of different suits with the same rank compare as equal;
     * lowestAbove uses it both to drop cards and to pick the minimum.
     */
    private static final Comparator<Card> CARD_COMPARATOR_BY_RANK = new Comparator<Card>() {

        @Override
        public int compare(Card object1, Card object2) {
            return object1.getRank().compareTo(object2.getRank());
        }
    };

    /**
     * Private so this holder of static methods cannot be instantiated.
     */
    private SpadesCardHelper() {
        super();
    }

    /**
     * Returns the seat 0-3 whose card wins the trick. leadingCard tracks the card currently
     * winning, not the card led: a card of its suit wins only by higher rank, a spade beats any
     * non-spade winner, and any other off-suit card never wins. Checking seats in index order
     * rather than play order gives the same result, because each rule only compares against the
     * current best. The leader's card must be in the map, since its suit is read in the first
     * comparison; empty seats are skipped. Example: leader 0 plays a heart, seat 2 a low spade,
     * seat 3 a higher spade; seat 2 trumps, seat 3 beats it in suit, so 3 wins.
     */
    public static int trickWinner(Map<Integer, Card> currentRound, int trickLeader) {
        int trickWinner = trickLeader;
        Card leadingCard = currentRound.get(trickLeader);

        for (int i = 0; i < 4; i++) {
            Card card = currentRound.get(i);
            if (card == null || i == trickLeader) {
                continue;
            }

            if (card.getSuit() == leadingCard.getSuit()) {
                if (card.getRank().compareTo(leadingCard.getRank()) > 0) {
                    leadingCard = card;
                    trickWinner = i;
                }
            } else if (card.getSuit() == Card.Suit.Spade) {
                leadingCard = card;
                trickWinner = i;
            }
        }

        return trickWinner;
    }

    /**
     * Returns a copy holding only cards of suit s, in their original order; the input list is left
     * unchanged.
     */
    public static List<Card> filterBySuit(List<Card> cards, Card.Suit s) {
        List<Card> suitPreserved = new ArrayList<Card>(cards);
        for (Iterator<Card> iterator = suitPreserved.iterator(); iterator.hasNext(); ) {
            Card c = iterator.next();
            if (c.getSuit() != s) {
                iterator.remove();
            }
        }

        return suitPreserved;
    }

    /**
     * Returns the hand's spades counted as sure winners, highest first. With no spades in hand the
     * result is empty; with no spades among remainingCards every hand spade is returned in
     * ascending order. Otherwise the count N comes from processSummations and the top N hand
     * spades are taken.
     */
    public static List<Card> specialAssuredSpades(List<Card> cards, List<Card> remainingCards) {
        List<Card> allSpades = new ArrayList<Card>();
        List<Card> handSpades = filterBySuit(cards, Card.Suit.Spade);
        if (!handSpades.isEmpty()) {
            // Sorted ascending by rank so the last elements are the highest spades, which the
            // final loop takes.
            orderByRankAndSuit(handSpades);

            List<Card> remainingSpades = filterBySuit(remainingCards, Card.Suit.Spade);
            if (remainingSpades.isEmpty()) {
                List<Card> copy = new ArrayList<Card>();
                copy.addAll(handSpades);
                allSpades = copy;
            } else {
                allSpades.addAll(handSpades);
                allSpades.addAll(remainingSpades);
                orderByRankAndSuit(allSpades);

                List<Integer> whoHasIt = new ArrayList<Integer>();
                // Walks from the highest spade down, recording +1 for a spade in this hand and -1
                // for one still out; a hand of A and Q against an outstanding K gives [1,-1,1].
                for (int i = allSpades.size() - 1; i > -1; i--) {
                    Card spade = allSpades.get(i);
                    if (cards.contains(spade)) {
                        whoHasIt.add(1);
                    } else {
                        whoHasIt.add(-1);
                    }
                }

                LOG.debug("Spades in hand " + handSpades + ", remaining " + remainingSpades);
                int numberOfAssuredSpades = processSummations(whoHasIt);
                List<Card> returnValue = new ArrayList<Card>();
                for (int assuredSpadesCount = 0; assuredSpadesCount < numberOfAssuredSpades; assuredSpadesCount++) {
                    // Indexes back from the end of the ascending handSpades, so count 0 takes the
                    // highest spade.
                    returnValue.add(handSpades.get(handSpades.size() - 1 - assuredSpadesCount));
                }
                LOG.debug("Spades assured " + returnValue);
                allSpades = returnValue;
            }
        }

        return allSpades;
    }

    /**
     * Reduces the held/out sequence to a count. Runs are first collapsed into signed sums; then
     * each positive sum is kept, each negative sum is added to the sum after it, zeros are
     * dropped, and the result is processed again until at most one sum remains. Example [1,-1,1]:
     * sums stay [1,-1,1], merging gives [1,0], collapsing gives [1], so one spade is assured.
     */
    private static int processSummations(List<Integer> whoHasIt) {
        List<Integer> summations = addUpWhoHasIts(whoHasIt);
        int topSpades;
        if (summations.isEmpty()) {
            topSpades = 0;
        } else if (summations.size() == 1) {
            topSpades = summations.get(0);
            // A lone negative sum is clamped to zero assured spades.
            if (topSpades < 0) {
                topSpades = 0;
            }
        } else {
            List<Integer> newSummations = new ArrayList<Integer>();
            for (int position = 0; position < summations.size(); ) {
                int summation = summations.get(position);
                if (summation > 0) {
                    newSummations.add(summation);
                    position++;
                } else if (summation < 0) {
                    position++;
                    // A negative sum at the end has nothing after it to merge with and is dropped.
                    if (position < summations.size()) {
                        int newSummation = summation + summations.get(position);
                        newSummations.add(newSummation);
                        position++;
                    }
                } else if (summation == 0) {
                    position++;
                }
            }

            topSpades = processSummations(newSummations);
        }
        return topSpades;
    }

    /**
     * Collapses consecutive non-negative values into one positive sum and consecutive negative
     * values into one negative sum, so signs alternate; [1,1,-1,1,-1,-1] gives [2,-1,1,-2]. Runs
     * totalling zero are not added, and each outer pass advances j because every value is either
     * >= 0 or < 0.
     */
    private static List<Integer> addUpWhoHasIts(List<Integer> whoHasIt) {
        List<Integer> summations = new ArrayList<Integer>();
        int j = 0;
        while (j < whoHasIt.size()) {
            int summation = 0;
            for (; j < whoHasIt.size() && whoHasIt.get(j) >= 0; j++) {
                summation += whoHasIt.get(j);
            }
            if (summation > 0) {
                summations.add(summation);
            }

            summation = 0;
            for (; j < whoHasIt.size() && whoHasIt.get(j) < 0; j++) {
                summation += whoHasIt.get(j);
            }
            if (summation < 0) {
                summations.add(summation);
            }
        }
        return summations;
    }

    /**
     * Sorts in place and returns the same list: suits in reverse of their enum order, ranks
     * ascending within a suit.
     */
    public static List<Card> orderByRankAndSuit(List<Card> cards) {
        Collections.sort(cards, new Comparator<Card>() {

            @Override
            public int compare(Card card1, Card card2) {
                int suitComparison = card1.getSuit().compareTo(card2.getSuit());
                return suitComparison == 0 ? card1.getRank().compareTo(card2.getRank()) : suitComparison * -1;
            }
        });

        return cards;
    }

    /**
     * Sorts l in place by rank ascending with an exchange sort: for each position i, any later
     * card of strictly lower rank is swapped into i, and c1 follows the card now at i. Suit is
     * ignored.
     */
    public static List<Card> sortCardsAscendingConsistent(List<Card> l) {
        for (int i = 0; i < l.size(); i++) {
            Card c1 = l.get(i);
            for (int j = i + 1; j < l.size(); j++) {
                Card c2 = l.get(j);

                if (c1.getRank().compareTo(c2.getRank()) > 0) {
                    l.set(j, c1);
                    l.set(i, c2);
                    c1 = c2;
                }
            }
        }
        return l;
    }

    /**
     * Returns cards of card's suit that strictly outrank it; an equal rank does not count as
     * higher.
     */
    public static List<Card> cardsHigherThan(List<Card> otherCards, Card card) {
        List<Card> higherCards = new ArrayList<Card>();
        List<Card> filteredCards = SpadesCardHelper.filterBySuit(otherCards, card.getSuit());

        for (Card filteredCard : filteredCards) {
            if (filteredCard.getRank().compareTo(card.getRank()) > 0) {
                higherCards.add(filteredCard);
            }
        }

        return higherCards;
    }

    /**
     * Unlike cardsHigherThan, this ignores suit, so strictly lower cards of every suit are
     * returned.
     */
    public static List<Card> cardsLowerThan(List<Card> cards, Card card) {
        List<Card> cardsLowerThan = new ArrayList<Card>();

        for (Card card1 : cards) {
            if (card1.getRank().compareTo(card.getRank()) < 0) {
                cardsLowerThan.add(card1);
            }
        }
        return cardsLowerThan;
    }

    /**
     * True when l holds at least one card of c's suit and none of those ranks below c; equal rank
     * still passes and other suits are ignored. No card of that suit gives false.
     */
    public static boolean allAreHigher(List<Card> l, Card c) {
        int filteredCardsIndex = 0;
        List<Card> filteredCards = filterBySuit(l, c.getSuit());
        if (!filteredCards.isEmpty()) {
            for (; filteredCardsIndex < filteredCards.size(); filteredCardsIndex++) {
                if (filteredCards.get(filteredCardsIndex).getRank().compareTo(c.getRank()) < 0) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Mirror of allAreHigher: false with no card of c's suit, otherwise false only if one of those
     * outranks c.
     */
    public static boolean allAreLower(List<Card> l, Card c) {
        int filteredCardsIndex = 0;
        List<Card> filteredCards = filterBySuit(l, c.getSuit());
        if (!filteredCards.isEmpty()) {
            for (; filteredCardsIndex < filteredCards.size(); filteredCardsIndex++) {
                if (filteredCards.get(filteredCardsIndex).getRank().compareTo(c.getRank()) > 0) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Adapts the seat-indexed trickWinner to Position keys via ordinals; absent positions are put
     * as null and skipped there. The index is mapped back through Position.values(), so ordinals
     * must match the seats 0-3 checked.
     */
    public static Position trickWinner(Map<Position, Card> currentRound, Position trickLeader) {
        Map<Integer, Card> currentRoundCards = new HashMap<Integer, Card>();
        for (Position p : Position.values()) {
            currentRoundCards.put(p.ordinal(), currentRound.get(p));
        }

        int i = trickWinner(currentRoundCards, trickLeader.ordinal());

        return Position.values()[i];
    }

    /**
     * Sorts cards in place by rank ascending, then orders each run of equal rank by how many
     * remaining cards of the same suit outrank them, most first. Equal ranks are adjacent after
     * the first sort, so swaps stay inside a run; card1 is re-read for each j, so position i ends
     * with the card having the most higher cards left. Example: of two equal-rank cards, one whose
     * suit still has two higher cards out is placed before one whose suit has none.
     */
    public static List<Card> sortByRankAndHigherRemainingInSuit(List<Card> cards, List<Card> remainingCards) {
        LOG.debug("Cards " + cards + ". Remaining cards " + remainingCards);
        sortCardsAscendingConsistent(cards);
        LOG.debug("Cards sorted by rank " + cards);

        for (int i = 0; i < cards.size(); i++) {
            for (int j = i + 1; j < cards.size(); j++) {
                Card card1 = cards.get(i);
                Card card2 = cards.get(j);

                if (card1.getRank() == card2.getRank()) {
                    int higher1 = cardsHigherThan(remainingCards, card1).size();
                    int higher2 = cardsHigherThan(remainingCards, card2).size();

                    if (higher2 > higher1) {
                        cards.set(i, card2);
                        cards.set(j, card1);
                    }
                }
            }
        }

        LOG.debug("Cards sorted by higher remaining " + cards);
        return cards;
    }

    /**
     * When leading (leadingCard null) with spades not broken, spades are removed unless the hand
     * holds only spades. When following, cards of the led suit are returned if any, otherwise the
     * whole hand. The result is either a new filtered list or the hand list itself.
     */
    public static List<Card> playableCards(List<Card> hand, boolean spadesBroken, Card leadingCard) {
        if (leadingCard == null) {
            if (!spadesBroken) {
                List<Card> spadesRemoved = removeSpades(hand);
                if (spadesRemoved.size() != 0) {
                    hand = spadesRemoved;
                }
            }
        } else {
            List<Card> filterSuit = SpadesCardHelper.filterBySuit(hand, leadingCard.getSuit());
            if (filterSuit.size() != 0) {
                hand = filterSuit;
            }
        }

        return hand;
    }

    private static List<Card> removeSpades(List<Card> cards) {
        List<Card> spadesRemoved = new ArrayList<Card>(cards);
        for (Iterator<Card> iterator = spadesRemoved.iterator(); iterator.hasNext(); ) {
            if (iterator.next().getSuit() == Card.Suit.Spade) {
                iterator.remove();
            }
        }

        return spadesRemoved;
    }

    public static List<Card> sortAscendingByRank(List<Card> spadesInHand) {
        sortCardsAscendingConsistent(spadesInHand);
        return spadesInHand;
    }

    /**
     * Every suit gets a key, so reading any suit yields a list, empty if no card of it remains.
     */
    public static Map<Card.Suit, List<Card>> groupIntoSuits(List<Card> remainingCards) {
        Map<Card.Suit, List<Card>> grouped = new HashMap<Card.Suit, List<Card>>();
        for (Card.Suit s : Card.Suit.values()) {
            grouped.put(s, new ArrayList<Card>());
        }

        for (Card c : remainingCards) {
            grouped.get(c.getSuit()).add(c);
        }

        return grouped;
    }

    /**
     * Returns the lowest card ranked strictly above c in any suit, or the lowest card overall when
     * c is null. Removal happens on the copy while the original is iterated. If no card outranks
     * c, Collections.min gets an empty list and throws NoSuchElementException.
     */
    public static Card lowestAbove(List<Card> cards, Card c) {
        List<Card> workingCards = new ArrayList<Card>(cards);
        if (c != null) {
            for (Card card : cards) {
                if (CARD_COMPARATOR_BY_RANK.compare(card, c) <= 0) {
                    workingCards.remove(card);
                }
            }
        }
        return Collections.min(workingCards, CARD_COMPARATOR_BY_RANK);
    }

}
