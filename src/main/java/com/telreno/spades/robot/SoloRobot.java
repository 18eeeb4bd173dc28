/*
 * Chooses bids and card plays for a computer Spades player, working from the full deal held in
 * RobotData, including every other position's hand. bid and play are the entry points: each takes
 * the current player's hand, gathers the cards held by all other positions as the outstanding
 * cards, and hands both to doBid or doPlay. doBid adds up an estimate from spades that outrank
 * every outstanding spade, rank fractions of the other spades, high cards and short side suits.
 * doPlay runs a long priority cascade of tactics: ducking, breaking an opponent's nil, sure
 * winners, trumping and shedding a suit. Every method is static and keeps no state between calls,
 * and aDeal runs one whole simulated deal through doBid and doPlay.
 */
package com.telreno.spades.robot;

import com.telreno.spades.service.offline.Card;
import com.telreno.spades.service.offline.Card.Rank;
import com.telreno.spades.service.offline.Card.Suit;
import com.telreno.spades.service.offline.DifficultyLevel;
import com.telreno.spades.service.offline.Position;
import com.telreno.spades.service.offline.RobotData;
import com.telreno.spades.service.offline.RobotData.DeckType;
import com.telreno.spades.service.offline.RobotData.PartnershipType;
import com.telreno.spades.service.offline.SpadesCardHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and a logger, so each decision is recomputed from its arguments and
 * calls can be made in any order.
 */
public final class SoloRobot {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoloRobot.class);

    /**
     * The current player's hand is compared against the cards in all other hands, and the bids
     * already placed are passed along so doBid can check the table total against 13.
     */
    public static int bid(RobotData robotData) {
        final Position currentPlayer = robotData.getCurrentPlayer();
        final List<Card> myCards = robotData.getCards().get(currentPlayer);
        final List<Card> remainingCards = SoloRobot.remainingCards(robotData);
        final int aiBid = SoloRobot.doBid(myCards, remainingCards, currentPlayer,
            robotData.getBids(), robotData.getDeckType(), robotData.isNilBidsEnabled(),
            robotData.getPartnershipType());
        LOGGER.debug("With cards [" + SpadesCardHelper.orderByRankAndSuit(myCards)
            + "] robot bid was [" + aiBid + "]");
        return aiBid;

    }

    /**
     * A null trick leader means no card has been led in this trick, so the current player counts
     * as leader; play then finds no card for that position and doPlay takes its leading branches.
     */
    private static Position getTrickLeader(RobotData robotData) {
        Position trickLeader = robotData.getCurrentPlayer();
        if (robotData.getTrickLeader() != null) {
            trickLeader = robotData.getTrickLeader();
        }
        return trickLeader;
    }

    /**
     * Cuts the hand down to the legal cards for the suit led and the spades-broken state, and lets
     * doPlay choose among them.
     */
    public static Card play(RobotData robotData) {
        final Position currentPlayer = robotData.getCurrentPlayer();
        final List<Card> myCards = robotData.getCards().get(currentPlayer);
        final boolean spadesBroken = robotData.hasSpadesBroken();
        final Position trickLeader = getTrickLeader(robotData);
        final Card leadingCard = robotData.getCurrentRoundCards().get(trickLeader);
        final List<Card> playableCards = SpadesCardHelper.playableCards(myCards, spadesBroken, leadingCard);
        final List<Card> remainingCards = remainingCards(robotData);
        final Card myPlayedCard = doPlay(playableCards, robotData.getCurrentRoundCards(),
            trickLeader, currentPlayer, spadesBroken, remainingCards, robotData.getMissingSuits(),
            robotData.getBids(), robotData.getTricks(), myCards, robotData.getTotalBags(),
            robotData.isSandbagsEnabled(), robotData.getDifficultyLevel());

        // Any strategy branch that returns a card outside the legal list fails here with a
        // RuntimeException instead of making an illegal move.
        if (!playableCards.contains(myPlayedCard)) {
            throw new RuntimeException(
                "Robot is playing an invalid card [" + myPlayedCard + "]. Playable cards ["
                    + playableCards + "]");
        }
        return myPlayedCard;
    }

    /**
     * Returns the bid as a trick count; on this path it is at least 1 for every deck type except
     * Mirror, which can bid 0 when no spades are held.
     */
    private static int doBid(List<Card> myCards, List<Card> remainingCards, Position position,
            Map<Position, Integer> bids, DeckType deckType, boolean nilBidsEnabled,
            PartnershipType partnershipType) {
        int bidInt;
        // Mirror decks bid exactly the number of spades held, BagEm always bids 1, and every other
        // deck type uses the heuristic estimate.
        if (deckType == DeckType.Mirror) {
            bidInt = SpadesCardHelper.filterBySuit(myCards, Suit.Spade).size();
        } else if (deckType == DeckType.BagEm) {
            bidInt = 1;
        } else {
            int myBidInt = estimateBid(position, myCards, remainingCards, deckType, partnershipType);
            // An estimate of 0 is raised to 1, so this branch never produces a nil bid.
            if (myBidInt == 0) {
                bidInt = 1;
            } else {
                // Adds the bids already placed by other positions to this estimate; an empty map
                // leaves the estimate alone.
                int totalBids = myBidInt;
                for (Integer bid : bids.values()) {
                    totalBids += bid;
                }
                // When the table would reach 13 or more, the estimate drops by one but never below
                // 1. Example: estimate 4 with others at 3, 4 and 3 gives 14, so the estimate
                // becomes 3.
                if (totalBids >= 13 && myBidInt > 1) {
                    myBidInt--;
                }
                // An empty void map is enough because missing suits are not considered here;
                // passing position as both current player and leader makes getRemainingPlayers
                // return all three other positions.
                final Map<Position, Set<Suit>> noMissingSuits = Collections.emptyMap();
                int assuredSpades = suitAssureds(myCards, remainingCards, Suit.Spade, false,
                    position, position, noMissingSuits).size();
                // The bid never falls below the number of spades that outrank every outstanding
                // spade, so the decrement above cannot cut them. Example: a reduced estimate of 3
                // with 4 such spades bids 4.
                bidInt = myBidInt < assuredSpades ? assuredSpades : myBidInt;
            }
        }
        return bidInt;
    }

    /**
     * Builds a fractional trick estimate in four stages: top spades, spades counted as winners by
     * length, the rank value of the other spades scaled by short side suits, and aces and kings in
     * the other suits. The total is then rounded to an int.
     */
    private static int estimateBid(Position position, List<Card> myCards,
            List<Card> remainingCards, DeckType deckType, PartnershipType partnershipType) {
        float bid = 0f;
        boolean considerMissingSuits = false;
        Map<Position, Set<Suit>> noMissingSuits = Collections.emptyMap();
        // Each spade above every outstanding spade counts as one whole trick.
        List<Card> assuredSpades = suitAssureds(myCards, remainingCards, Suit.Spade,
            considerMissingSuits, position, position, noMissingSuits);
        bid += assuredSpades.size();
        LOGGER.debug("Bid after adding assured spades [" + bid + "]");
        // Only the spades not already counted stay; sorting them ascending puts the highest at the
        // end, which the removal loop below relies on.
        List<Card> remaining = SpadesCardHelper.filterBySuit(myCards, Suit.Spade);
        remaining.removeAll(assuredSpades);

        remaining = SpadesCardHelper.sortAscendingByRank(remaining);

        List<Card> remainingSpades = SpadesCardHelper.filterBySuit(remainingCards, Suit.Spade);
        // Fraction of the outstanding spades assumed to beat long-suit spades: 0.35 by default,
        // 0.40 for Classic and 0.45 for DeucesHigh decks, so those decks credit fewer spades.
        float assuredSpadesThreshold = 0.35f;
        if (deckType == DeckType.Classic) {
            assuredSpadesThreshold = 0.40f;
        }
        if (deckType == DeckType.DeucesHigh) {
            assuredSpadesThreshold = 0.45f;
        }
        // Example: 5 spades left in hand against 6 outstanding on a Standard deck gives ceil(6 ×
        // 0.35) = 3, so 5 − 3 = 2 more spades count as tricks. A negative result is clamped to 0
        // below.
        int spadesToBeConsideredAsAssured =
            remaining.size() - (int) Math.ceil(remainingSpades.size() * assuredSpadesThreshold);
        if (spadesToBeConsideredAsAssured < 0) {
            spadesToBeConsideredAsAssured = 0;
        }
        bid += spadesToBeConsideredAsAssured;
        LOGGER.debug("Bid after adding spades to be considered assured [" + bid + "]");
        // Removes the highest spades that were just counted as tricks so they are not valued a
        // second time; the size check stops early if the list empties.
        for (int removeFromEnd = spadesToBeConsideredAsAssured; removeFromEnd > 0
            && remaining.size() > 0; removeFromEnd--) {
            remaining.remove(remaining.size() - 1);
        }
        // Value the other spades by their rank among the outstanding spades
        float spadesRankTotal = 0f;
        for (Card card : remaining) {
            // Each leftover spade adds a fraction between 0 and 1 that grows with its rank among
            // the outstanding spades.
            final float spadeValue = getSpadesValue(card, remainingSpades);
            spadesRankTotal += spadeValue;
        }

        // Every suit other than spades adds the value of its aces and kings; the suit total is
        // this hand's cards plus the outstanding cards of that suit.
        for (final Suit suit : Suit.values()) {
            if (suit == Suit.Spade) {
                continue;
            }
            final List<Card> cardsOfThisSuit = SpadesCardHelper.filterBySuit(myCards, suit);
            final List<Card> remainingCardsOfThisSuit =
                SpadesCardHelper.filterBySuit(remainingCards, suit);
            final int totalCardsOfThisSuit =
                cardsOfThisSuit.size() + remainingCardsOfThisSuit.size();
            final float suitVal = suitValue(cardsOfThisSuit, totalCardsOfThisSuit);
            LOGGER.debug("Suit value for suit [" + suit + "] is [" + suitVal + "]");
            bid += suitVal;
        }
        LOGGER.debug("Bid after adding assured suits [" + bid + "]");
        // Scales the spade rank total: it starts at one half and rises for each side suit held
        // short, since a short suit lets spades trump sooner.
        float spadesContribution = 0.5f;
        // Per-missing-card increment for short side suits: 0.1 by default, 0.09 for Classic and
        // 0.08 for DeucesHigh decks.
        float spadesValueForSuitMiss = 0.1f;
        if (deckType == DeckType.Classic) {
            spadesValueForSuitMiss = 0.09f;
        }
        if (deckType == DeckType.DeucesHigh) {
            spadesValueForSuitMiss = 0.08f;
        }
        // Partnership play lowers each short-suit increment by 0.02; this is a double literal, so
        // the float variable is narrowed by compound assignment.
        if (partnershipType == PartnershipType.Partnership) {
            spadesValueForSuitMiss -= 0.02;
        }
        LOGGER.debug(
            "Spades rank total [" + spadesRankTotal + "] with spades in hand [" + remaining + "]");
        // The short-suit bonus is added only when some leftover spade has a value to scale, since
        // it multiplies spadesRankTotal.
        if (spadesRankTotal > 0) {
            int suitThreshold = 3;
            for (final Suit suit : Suit.values()) {
                if (suit == Suit.Spade) {
                    continue;
                }
                final List<Card> cardsOfThisSuit = SpadesCardHelper.filterBySuit(myCards, suit);
                // Suits with fewer than three cards add (3 − size) increments. Example: a void in
                // one suit and a singleton in another, default increment 0.1, gives 0.5 + 0.3 +
                // 0.2 = 1.0.
                if (cardsOfThisSuit.size() < suitThreshold) {
                    spadesContribution +=
                        ((suitThreshold - cardsOfThisSuit.size()) * spadesValueForSuitMiss);
                }
            }
        }
        bid += (spadesContribution * spadesRankTotal);
        LOGGER.debug("Bid after adding missing suit values [" + bid + "]");
        // Estimates above 5 are floored before rounding, so they never round up; lower ones round
        // half up. Example: 5.7 becomes 5 while 4.5 becomes 5.
        if (bid > 5) {
            bid = (float) Math.floor(bid);
        }
        return Math.round(bid);
    }


    /**
     * Scores aces and kings by how short this hand's holding in the suit is compared with the
     * suit's total; an empty holding scores 0. With 13 cards of a suit in play, an ace earns 1.0
     * when holding fewer than 7 cards and 0.8 when holding fewer than 9. A king in a holding of at
     * least two earns 1.0 below 4 cards and 0.8 below 7.
     */
    private static float suitValue(List<Card> cardsOfThisSuit, int totalCardsOfThisSuit) {
        float suitValue = 0f;
        if (cardsOfThisSuit.size() != 0) {
            int aceThreshold1 = totalCardsOfThisSuit - 6;
            int aceThreshold2 = totalCardsOfThisSuit - 4;
            int kingThreshold1 = totalCardsOfThisSuit - 9;
            int kingThreshold2 = totalCardsOfThisSuit - 6;
            for (int i = 0; i < cardsOfThisSuit.size(); i++) {
                Card card = cardsOfThisSuit.get(i);
                if (card.getRank() == Rank.Ace) {
                    // The thresholds are tested against the holding size, not the card, so all
                    // aces and kings in one suit are judged by the same length. Example: A, K and
                    // 5 of a 13-card suit score 1.0 + 1.0 = 2.0.
                    if (cardsOfThisSuit.size() < aceThreshold1) {
                        suitValue += 1.0f;
                    } else if (cardsOfThisSuit.size() < aceThreshold2) {
                        suitValue += 0.8;
                    }
                }
                if (card.getRank() == Rank.King && cardsOfThisSuit.size() > 1) {
                    if (cardsOfThisSuit.size() < kingThreshold1) {
                        suitValue += 1.0f;
                    } else if (cardsOfThisSuit.size() < kingThreshold2) {
                        suitValue += 0.8;
                    }
                }
            }
        }
        return suitValue;
    }

    /**
     * Returns the card's 1-based position among the outstanding spades plus itself, divided by
     * that count. Example: with 4 outstanding spades and the card third from the bottom of the 5,
     * the value is 3/5 = 0.6, and the top card scores 1.0.
     */
    private static float getSpadesValue(Card card, List<Card> remainingSpades) {
        List<Card> cards = new ArrayList<>();
        cards.addAll(remainingSpades);
        cards.add(card);
        cards = SpadesCardHelper.sortAscendingByRank(cards);
        int total = cards.size();
        // indexOf uses Card equality, so the card must not also appear in remainingSpades or the
        // first match is used.
        int indexOfC = cards.indexOf(card);
        return ((float) (indexOfC + 1)) / total;
    }

    /**
     * Lists the positions that still play after the current player in this trick, stepping with
     * nextPosition until the trick leader comes round again. When the current player is the
     * leader, it walks the whole cycle and returns every other position.
     */
    private static List<Position> getRemainingPlayers(Position currentPlayer,
            Position trickLeader) {
        final List<Position> remainingPlayers = new ArrayList<>();
        Position nextPlayer = currentPlayer.nextPosition();
        while (nextPlayer != trickLeader) {
            remainingPlayers.add(nextPlayer);
            nextPlayer = nextPlayer.nextPosition();
        }
        return remainingPlayers;
    }

    /**
     * Returns the playable cards of the given suit that outrank every outstanding card of that
     * suit, that is, cards that win if everyone follows suit. With considerMissingSuits set, a
     * non-spade suit returns nothing when a player still to act has shown a void in it and so
     * could trump.
     */
    private static List<Card> suitAssureds(List<Card> playableCards, List<Card> remainingCards,
            Suit suit, boolean considerMissingSuits, Position currentPlayer, Position trickLeader,
            Map<Position, Set<Suit>> missingSuits) {
        List<Position> remainingPlayers = getRemainingPlayers(currentPlayer, trickLeader);
        List<Card> cardsInHandForSuit;
        // The void check is skipped for spades, since a void in spades cannot beat a spade.
        if ((suit != Suit.Spade && considerMissingSuits)) {
            for (Position position : remainingPlayers) {
                Set<Suit> s = missingSuits.get(position);
                if (s != null && s.contains(suit)) {
                    return new ArrayList<>();
                }
            }
        }
        List<Card> cardsRemainingInSuit = SpadesCardHelper.filterBySuit(remainingCards, suit);
        cardsRemainingInSuit = SpadesCardHelper.sortAscendingByRank(cardsRemainingInSuit);

        cardsInHandForSuit = SpadesCardHelper.filterBySuit(playableCards, suit);
        List<Card> spadesRemaining = SpadesCardHelper.filterBySuit(remainingCards, Suit.Spade);

        // For spades with outstanding spades, only held spades ranked above the highest
        // outstanding one qualify; they are collected from the top down, so the result is in
        // descending rank. With no spades outstanding, every held spade is returned.
        if (suit == Suit.Spade) {
            if (!cardsRemainingInSuit.isEmpty()) {
                Card highestCardRemaining = cardsRemainingInSuit.get(cardsRemainingInSuit.size() - 1);
                if (cardsInHandForSuit.isEmpty()) {
                    cardsInHandForSuit = new ArrayList<>();
                } else {
                    List<Card> sortedCardsInHandForSuit =
                        SpadesCardHelper.sortAscendingByRank(cardsInHandForSuit);
                    List<Card> cardsHigherThanHighest = new ArrayList<>();
                    for (int i = sortedCardsInHandForSuit.size() - 1; i >= 0; i--) {
                        Card cardInHand = sortedCardsInHandForSuit.get(i);
                        // Rank comparison follows the Rank enum's declaration order through
                        // compareTo, so ties such as equal ranks never count as higher.
                        if (cardInHand.getRank().compareTo(highestCardRemaining.getRank()) > 0) {
                            cardsHigherThanHighest.add(cardInHand);
                        }
                    }
                    cardsInHandForSuit = cardsHigherThanHighest;
                }
            }
        } else if (cardsRemainingInSuit.isEmpty()) {
            if (!considerMissingSuits) {
            } else if (spadesRemaining.isEmpty()) {
            } else {
                cardsInHandForSuit = new ArrayList<>();
            }
        } else {
            // A side suit with outstanding cards keeps only held cards above the highest of them,
            // in reverse order of the filtered hand.
            Card highestCard = cardsRemainingInSuit.get(cardsRemainingInSuit.size() - 1);
            List<Card> cardsHigherThanHighest = new ArrayList<>();
            for (int i = cardsInHandForSuit.size() - 1; i >= 0; i--) {
                Card cardInHand = cardsInHandForSuit.get(i);
                if (cardInHand.getRank().compareTo(highestCard.getRank()) > 0) {
                    cardsHigherThanHighest.add(cardInHand);
                }
            }
            cardsInHandForSuit = cardsHigherThanHighest;
        }
        return cardsInHandForSuit;
    }

    /**
     * Gathers the hands of every position except the current one; because played cards have left
     * the hands, this is the set of unplayed cards the current player cannot see.
     */
    private static List<Card> remainingCards(RobotData robotData) {
        final Position currentPlayer = robotData.getCurrentPlayer();
        final List<Card> remainingCards = new ArrayList<>();
        for (final Position p : Position.values()) {
            if (p != currentPlayer) {
                remainingCards.addAll(robotData.getCards().get(p));
            }
        }
        return remainingCards;
    }

    /**
     * Picks a card that avoids winning the trick. When leading, it plays the highest card whose
     * suit has only higher outstanding cards, or else the lowest card. When following, it plays
     * the highest card that still loses; if every card wins, the last player plays the highest and
     * anyone earlier plays the lowest. playableCards must not be empty.
     */
    private static Card duck(Position currentPlayer, List<Card> myCards, List<Card> remainingCards,
            Card leadingCard, List<Card> playableCards, Map<Position, Card> currentRoundCards,
            Position trickLeader, boolean canLeadSpades) {

        // Spades come first, highest to lowest, then the other suits highest to lowest, so later
        // loops try spades before side cards.
        List<Card> descendingSortedCards = new ArrayList<>();
        List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
        spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
        Collections.reverse(spadesInHand);
        descendingSortedCards.addAll(spadesInHand);
        List<Card> nonSpadesInHand = new ArrayList<>(playableCards);
        nonSpadesInHand.removeAll(spadesInHand);
        nonSpadesInHand = SpadesCardHelper.sortAscendingByRank(nonSpadesInHand);
        Collections.reverse(nonSpadesInHand);
        descendingSortedCards.addAll(nonSpadesInHand);
        // When spades may be led, the list is re-sorted by rank alone, so spades and side cards
        // mix in one descending order.
        if (canLeadSpades) {
            descendingSortedCards =
                SpadesCardHelper.sortAscendingByRank(descendingSortedCards);
            Collections.reverse(descendingSortedCards);
        }
        Card c = null;

        if (leadingCard == null) {
            // Play the highest card for which every remaining card of its suit is higher.
            Map<Suit, List<Card>> cardsOfASuitMap = SpadesCardHelper.groupIntoSuits(remainingCards);
            for (Card card : descendingSortedCards) {
                List<Card> l = cardsOfASuitMap.get(card.getSuit());
                // A suit with no outstanding cards is skipped, because leading it would win.
                if (l != null && l.size() > 0 && SpadesCardHelper.allAreHigher(l, card)) {
                    c = card;
                    LOGGER.debug("Playing the highest card [" + c
                        + "] which has only higher cards remaining.");
                    return c;
                }
            }
            // No card is certain to lose, so the lowest in the current ordering is led.
            c = descendingSortedCards.get(descendingSortedCards.size() - 1);
            LOGGER.debug("Playing the lowest card I have.");
        } else {
            for (Card card : descendingSortedCards) {
                c = card;
                Position trickWinnerWith =
                    trickWinnerWith(currentRoundCards, currentPlayer, c, trickLeader);
                if (currentPlayer != trickWinnerWith) {
                    LOGGER.debug("Playing the highest card which does not win the trick");
                    return c;
                }
            }
            // Three cards already on the table means this player is last and will win anyway, so
            // the highest card is dropped while it costs nothing.
            if (currentRoundCards.size() == 3) {
                LOGGER.debug("I am the last and cannot avoid winning, so playing highest.");
                c = descendingSortedCards.get(0);
            } else {
                // Players still to act might overtake the lowest card, so it is the best chance to
                // lose the trick.
                c = descendingSortedCards.get(descendingSortedCards.size() - 1);
                LOGGER.debug("Playing the lowest as there are people remaining after me.");
            }
        }
        return c;
    }

    /**
     * Predicts the trick winner if this card were played; it copies the table so the caller's map
     * is not modified.
     */
    private static Position trickWinnerWith(Map<Position, Card> currentRoundCards,
            Position currentPlayerPosition, Card c, Position trickLeader) {
        final Map<Position, Card> currentRound = new HashMap<>();
        currentRound.putAll(currentRoundCards);
        currentRound.put(currentPlayerPosition, c);
        return SpadesCardHelper.trickWinner(currentRound, trickLeader);
    }

    /**
     * Counts the spades in hand that must win tricks, taking into account that a high spade can
     * pull down an outstanding spade above a lower one. Spades are merged, walked from the top as
     * +1 for this hand and −1 for the others, and reduced by processSummations. The result is that
     * many of the hand's highest spades.
     */
    private static List<Card> specialAssuredSpades(List<Card> myCards, List<Card> remainingCards) {
        List<Card> specialAssuredSpades;
        List<Card> spadesInHand = SpadesCardHelper.filterBySuit(myCards, Suit.Spade);
        if (spadesInHand.size() == 0) {
            specialAssuredSpades = new ArrayList<>();
        } else {
            spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
            List<Card> remainingSpades = SpadesCardHelper.filterBySuit(remainingCards, Suit.Spade);
            if (remainingSpades.size() == 0) {
                // With no spades outstanding, every held spade is certain to win.
                specialAssuredSpades = spadesInHand;
            } else {
                List<Card> allSpades = new ArrayList<>();
                allSpades.addAll(spadesInHand);
                allSpades.addAll(remainingSpades);
                allSpades = SpadesCardHelper.sortAscendingByRank(allSpades);
                List<Integer> whoHasIt = new ArrayList<>();
                for (int i = allSpades.size() - 1; i > -1; i--) {
                    Card spade = allSpades.get(i);
                    if (spadesInHand.contains(spade)) {
                        whoHasIt.add(1);
                    } else {
                        whoHasIt.add(-1);
                    }
                }
                // Example: from the top, this hand holds A, another hand K, this hand Q and J,
                // another hand 10, so [1, −1, 1, 1, −1] reduces to 2, and A and Q are returned.
                int totalSpecialAssuredSpades = processSummations(whoHasIt);
                specialAssuredSpades = new ArrayList<>();
                // Takes spades from the top of the ascending list, so the highest ones are
                // returned, highest first.
                for (int count = 0; count < totalSpecialAssuredSpades; count++) {
                    specialAssuredSpades.add(spadesInHand.get(spadesInHand.size() - 1 - count));
                }
            }
        }
        return specialAssuredSpades;
    }

    /**
     * Reduces a +1/−1 sequence to the number of sure tricks. It first groups runs, then pairs each
     * negative run with the positive run after it and repeats until one value is left; a lone
     * negative or an empty list gives 0. Example: [2, −1, 3] becomes [2, 2] and then regroups to
     * [4].
     */
    private static int processSummations(List<Integer> whoHasIt) {
        int topSpades;
        List<Integer> summations = addUpWhoHasIts(whoHasIt);
        if (summations.isEmpty()) {
            topSpades = 0;
        } else if (summations.size() == 1) {
            topSpades = summations.get(0);
            if (topSpades < 0) {
                topSpades = 0;
            }
        } else {
            List<Integer> newSummations = new ArrayList<>();
            int position = 0;
            while (position < summations.size()) {
                int summation = summations.get(position);
                if (summation > 0) {
                    newSummations.add(summation);
                    position++;
                } else if (summation < 0) {
                    position++;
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
     * Collapses consecutive entries of the same sign into their sums, keeping the sign alternation
     * and dropping zero sums. Example: [1, −1, 1, 1, −1] becomes [1, −1, 2, −1].
     */
    private static List<Integer> addUpWhoHasIts(List<Integer> whoHasIt) {
        List<Integer> summations = new ArrayList<>();
        int j = 0;
        while (j < whoHasIt.size()) {
            int summation = 0;
            while (j < whoHasIt.size() && whoHasIt.get(j) >= 0) {
                summation += whoHasIt.get(j);
                j++;
            }
            if (summation > 0) {
                summations.add(summation);
            }
            summation = 0;
            while (j < whoHasIt.size() && whoHasIt.get(j) < 0) {
                summation += whoHasIt.get(j);
                j++;
            }
            if (summation < 0) {
                summations.add(summation);
            }
        }
        return summations;
    }

    /**
     * Looks for a side-suit card whose play moves this hand toward a void, so later leads in that
     * suit can be trumped. First choice is a singleton below King whose suit has more than 7
     * outstanding cards; second is the first of a doubleton below King with more than 10
     * outstanding. Suits in opponentsMissingSuit are skipped; null means nothing fits.
     */
    private static Card getRidOfASuit(List<Card> cardsToDuck, List<Card> remainingCards,
            List<Suit> opponentsMissingSuit) {
        Card card;
        Map<Suit, List<Card>> suitCounts = SpadesCardHelper.groupIntoSuits(remainingCards);
        for (Suit suit : Suit.values()) {
            if (suit != Suit.Spade) {
                List<Card> cardsOfASuit = SpadesCardHelper.filterBySuit(cardsToDuck, suit);
                if (cardsOfASuit.size() == 1) {
                    card = cardsOfASuit.get(0);
                    List<Card> cardsRemainingInSuit = suitCounts.get(suit);
                    int suitCount = 0;
                    if (cardsRemainingInSuit != null) {
                        suitCount = cardsRemainingInSuit.size();
                    }
                    if (suitCount > 7 && card.getRank().compareTo(Rank.King) < 0
                        && !opponentsMissingSuit.contains(suit)) {
                        LOGGER.debug("Getting rid of a suit by playing [" + card + "]");
                        return card;
                    }
                }
            }
        }
        for (Suit suit : Suit.values()) {
            if (suit != Suit.Spade) {
                List<Card> cardsOfASuit = SpadesCardHelper.filterBySuit(cardsToDuck, suit);
                if (cardsOfASuit.size() == 2) {
                    // Callers pass the list sorted ascending, so the first card of the doubleton
                    // is its lower one.
                    card = cardsOfASuit.get(0);
                    List<Card> cardsRemainingInSuit = suitCounts.get(suit);
                    int suitCount = 0;
                    if (cardsRemainingInSuit != null) {
                        suitCount = cardsRemainingInSuit.size();
                    }
                    if (suitCount > 10 && card.getRank().compareTo(Rank.King) < 0
                        && !opponentsMissingSuit.contains(suit)) {
                        LOGGER.debug("Reducing cards in suit by playing [" + card + "]");
                        return card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries to make the nil bidder take a trick, or returns null to let doPlay's normal logic
     * decide. Leading plays the lowest card. Before the nil bidder has played, following suit
     * withholds a card if every outstanding card of the suit is lower than the current winner, and
     * otherwise uses lowestAbove; when not following, it plays the lowest side card. After the nil
     * bidder has played and is winning, it plays the lowest side card, then the lowest spade, that
     * keeps them winning.
     */
    private static Card breakNilBid(List<Card> playableCards, Map<Position, Card> currentRound,
            Position trickLeader, Position currentPlayer, Position nilBiddingPlayer,
            List<Card> remainingCards) {
        Card c;
        Card leadingCard = currentRound.get(trickLeader);
        Card myFirstCard = playableCards.get(0);
        List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
        spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
        List<Card> nonSpades = new ArrayList<>(playableCards);
        nonSpades.removeAll(spadesInHand);
        nonSpades = SpadesCardHelper.sortAscendingByRank(nonSpades);
        if (leadingCard == null) {
            c = SpadesCardHelper.sortAscendingByRank(playableCards).get(0);
        } else if (leadingCard != null && !currentRound.keySet().contains(nilBiddingPlayer)) {
            // Can I trump?
            Position winnerBeforeMe = SpadesCardHelper.trickWinner(currentRound, trickLeader);
            Card winningCard = currentRound.get(winnerBeforeMe);
            // The first playable card's suit shows whether this hand can follow, since the
            // playable list holds only the led suit when that suit is held.
            if (myFirstCard.getSuit() == leadingCard.getSuit()) {
                List<Card> remainingCardsOfLeadingSuit =
                    SpadesCardHelper.filterBySuit(remainingCards, leadingCard.getSuit());
                c = SpadesCardHelper.allAreLower(remainingCardsOfLeadingSuit,
                    winningCard) ? null : SpadesCardHelper.lowestAbove(playableCards, null);
            } else {
                c = !nonSpades.isEmpty() ? nonSpades.get(0) : null;
            }
        } else if (SpadesCardHelper.trickWinner(currentRound, trickLeader) == nilBiddingPlayer) {
            c = null;
            if (!nonSpades.isEmpty()) {
                c = nonSpades.get(0);
                if (trickWinnerWith(currentRound, currentPlayer, c, trickLeader) == nilBiddingPlayer) {
                    return c;
                }
            }
            if (!spadesInHand.isEmpty()) {
                Card lowestSpades = spadesInHand.get(0);
                if (trickWinnerWith(currentRound, currentPlayer, lowestSpades,
                        trickLeader) == nilBiddingPlayer) {
                    c = lowestSpades;
                    return c;
                }
            }
            c = null;
        } else {
            c = null;
        }
        return c;
    }

    /**
     * Leads the lowest spade that outranks all outstanding spades when this hand has enough top
     * spades to draw out the rest and enough tricks to reach its bid; otherwise returns null.
     * Example: 2 top spades against 3 outstanding qualifies because 4 > 3, as does any 3 or more.
     * A bid must be recorded for the current player.
     */
    private static Card playEndGameWithAssuredSpades(List<Card> playableCards,
            List<Card> remainingCards, Position currentPlayer, Position trickLeader,
            Map<Position, Set<Suit>> missingSuits, Map<Position, Integer> tricks,
            Map<Position, Integer> bids) {
        List<Card> spadesAssuredTricks =
            suitAssureds(playableCards, remainingCards, Suit.Spade, false, currentPlayer, trickLeader,
                missingSuits);
        spadesAssuredTricks = SpadesCardHelper.sortAscendingByRank(spadesAssuredTricks);
        List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
        List<Card> spadesRemaining = SpadesCardHelper.filterBySuit(remainingCards, Suit.Spade);
        int myTricks = 0;
        if (tricks.containsKey(currentPlayer)) {
            myTricks = tricks.get(currentPlayer);
        }
        final int myBid = bids.get(currentPlayer);
        int remainingTricks = myBid - myTricks;
        if ((spadesAssuredTricks.size() * 2) > spadesRemaining.size()
            || spadesAssuredTricks.size() >= 3) {
            List<Card> nonSpadesAssuredTricks = new ArrayList<>();
            nonSpadesAssuredTricks.addAll(suitAssureds(playableCards, remainingCards, Suit.Heart,
                false, currentPlayer, trickLeader, missingSuits));
            nonSpadesAssuredTricks.addAll(suitAssureds(playableCards, remainingCards, Suit.Club,
                false, currentPlayer, trickLeader, missingSuits));
            nonSpadesAssuredTricks.addAll(suitAssureds(playableCards, remainingCards, Suit.Diamond,
                false, currentPlayer, trickLeader, missingSuits));
            // Trick needs already met give zero or less, so this test always passes in that case.
            if (remainingTricks <= (spadesInHand.size() + nonSpadesAssuredTricks.size())) {
                LOGGER.debug("Forcing everyone to play spades so that I can win all my spades");
                return spadesAssuredTricks.get(0);
            }
        }
        return null;
    }

    /**
     * Plays the highest playable spade when every card left in hand, or all but one, are still
     * needed for the bid; Beginner level never does this. Example: bid 5, 2 won and 3 cards in
     * hand need 3 = 3, so the top spade is played.
     */
    private static Card panicEndGame(int myBid, int myTricksWon, List<Card> hand,
            List<Card> playableCards, DifficultyLevel difficultyLevel) {
        Card card = null;
        if (difficultyLevel != DifficultyLevel.Beginner) {
            List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
            spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
            int remainingTricks = myBid - myTricksWon;
            if ((remainingTricks == hand.size() + 1) || (remainingTricks == hand.size())) {
                if (!spadesInHand.isEmpty()) {
                    card = spadesInHand.get(spadesInHand.size() - 1);
                }
            }
        }
        return card;
    }

    /**
     * Keeps playable cards of suits that no position, including this one, has shown a void in,
     * then orders them with the helper that weighs rank against higher outstanding cards of the
     * suit.
     */
    private static List<Card> cardsOfNoOneMissing(List<Card> playableCards,
            Map<Position, Set<Suit>> missingSuits, Map<Position, Integer> tricks,
            Map<Position, Integer> bids, Position position,
            List<Card> remainingCards) {
        Set<Suit> allSuits = new HashSet<>();
        allSuits.addAll(Arrays.asList(Suit.values()));
        for (Set<Suit> suits : missingSuits.values()) {
            if (suits != null) {
                allSuits.removeAll(suits);
            }
        }
        List<Card> cardsOfNoOneMissing = filterBySuits(playableCards, allSuits);
        return SpadesCardHelper.sortByRankAndHigherRemainingInSuit(cardsOfNoOneMissing,
            remainingCards);

    }

    /**
     * Collects the voids of positions that have reached their bids and are not known to be void in
     * spades, since leading those suits lets them trump. Every position in tricks must also have a
     * bid.
     */
    private static List<Card> cardsOfWinnersMissing(List<Card> playableCards,
            Map<Position, Set<Suit>> missingSuits, Map<Position, Integer> tricks,
            Map<Position, Integer> bids, Position position,
            List<Card> remainingCards) {
        Set<Suit> winnersMissingSuits = new HashSet<>();
        for (Position p : tricks.keySet()) {
            int trick = tricks.get(p);
            int bid = bids.get(p);
            Set<Suit> missingSuitForAPlayer = missingSuits.get(p);
            if (trick >= bid && missingSuitForAPlayer != null
                && !missingSuitForAPlayer.contains(Suit.Spade)) {
                winnersMissingSuits.addAll(missingSuitForAPlayer);
            }
        }
        return filterBySuits(playableCards, winnersMissingSuits);
    }

    /**
     * Same as cardsOfWinnersMissing but for positions still short of their bids.
     */
    private static List<Card> cardsOfLosersMissing(List<Card> playableCards,
            Map<Position, Set<Suit>> missingSuits, Map<Position, Integer> tricks,
            Map<Position, Integer> bids, Position position,
            List<Card> remainingCards) {
        Set<Suit> losersMissingSuits = new HashSet<>();
        for (Position p : tricks.keySet()) {
            int trick = tricks.get(p);
            int bid = bids.get(p);
            Set<Suit> missingSuitForAPlayer = missingSuits.get(p);
            if (trick < bid && missingSuitForAPlayer != null
                && !missingSuitForAPlayer.contains(Suit.Spade)) {
                losersMissingSuits.addAll(missingSuitForAPlayer);
            }
        }
        return filterBySuits(playableCards, losersMissingSuits);
    }

    /**
     * Iterates the set in hash order, so the result is grouped by suit in no fixed order and
     * callers sort it before choosing.
     */
    private static List<Card> filterBySuits(List<Card> playableCards, Set<Suit> suits) {
        final List<Card> filtered = new ArrayList<>();
        for (Suit suit : suits) {
            filtered.addAll(SpadesCardHelper.filterBySuit(playableCards, suit));
        }
        return filtered;
    }

    /**
     * Chooses one card from playableCards through a fixed order of tactics, returning at the first
     * that yields a card. A nil bid always ducks, and a hopeless bid ducks once everyone else is
     * done. A secured bid may duck to avoid bags, or lead spades or voided suits. Next it tries to
     * break an opponent's nil, and finally plays lead or follow logic. bids must hold an entry for
     * all four positions.
     */
    private static Card doPlay(List<Card> playableCards, Map<Position, Card> currentRoundCards,
            Position trickLeader, Position currentPlayer, boolean spadesBroken,
            List<Card> remainingCards, Map<Position, Set<Suit>> missingSuits,
            Map<Position, Integer> bids, Map<Position, Integer> tricks, List<Card> hand,
            Map<Position, Integer> bags, boolean sandbagEnabled,
            DifficultyLevel difficultyLevel) {
        Card c;
        LOGGER.debug("Input parameters [" + playableCards + "], currentRoundCards [" + currentRoundCards + "], trickLeader [" + trickLeader + "], currentPlayer [" + currentPlayer + "], spadesBroken [" + spadesBroken + "], remainingCards [" + remainingCards + "], missingSuits [" + missingSuits + "], bids [" + bids + "], tricks [" + tricks + "], hand [" + hand + "], bags [" + bags + "]");
        // A single legal card skips all strategy.
        if (playableCards.size() == 1) {
            c = playableCards.get(0);
            LOGGER.debug("There is only on playable card, so playing it");
        } else {
            Card leadingCard = currentRoundCards.get(trickLeader);
            final int myBid = bids.get(currentPlayer);
            // A nil bidder always ducks.
            if (myBid == 0) {
                c = duck(currentPlayer, hand, remainingCards, leadingCard, playableCards,
                    currentRoundCards, trickLeader, true);
            } else {
                // Left, accross and right are the first, second and third positions after this
                // one, reached by repeated nextPosition; a missing trick count means 0.
                Position nextPlayer = currentPlayer.nextPosition();
                final int leftBid = bids.get(nextPlayer);
                int leftTrick = 0;
                if (tricks.containsKey(nextPlayer)) {
                    leftTrick = tricks.get(nextPlayer);
                }
                nextPlayer = nextPlayer.nextPosition();
                final int accrossBid = bids.get(nextPlayer);
                int accrossTrick = 0;
                if (tricks.containsKey(nextPlayer)) {
                    accrossTrick = tricks.get(nextPlayer);
                }
                nextPlayer = nextPlayer.nextPosition();
                final int rightBid = bids.get(nextPlayer);
                int rightTrick = 0;
                if (tricks.containsKey(nextPlayer)) {
                    rightTrick = tricks.get(nextPlayer);
                }

                // Ducks when all three others have met their bids, the cards left in hand cannot
                // make up what my bid still needs, and sandbags are on.
                if (leftBid <= leftTrick && rightBid <= rightTrick && accrossBid <= accrossTrick
                    && hand.size() + (tricks.containsKey(currentPlayer) ? tricks.get(currentPlayer) : 0) < myBid
                    && sandbagEnabled) {
                    LOGGER.debug("Cannot get my bid even after winning all the remaining, so ducking");
                    c = duck(currentPlayer, hand, remainingCards, leadingCard, playableCards,
                        currentRoundCards, trickLeader, true);
                } else {
                    // Cards already on the table join the outstanding cards, so a card is only
                    // treated as sure when it also beats what has been played in this trick.
                    final List<Card> remainingCardsToConsider = new ArrayList<>(remainingCards);
                    remainingCardsToConsider.addAll(currentRoundCards.values());

                    List<Card> specialSpadesAssured = specialAssuredSpades(hand, remainingCardsToConsider);
                    // Beginner level counts only spades above every outstanding spade, instead of
                    // the stricter run-based count that credits lower spades too.
                    if (difficultyLevel == DifficultyLevel.Beginner) {
                        specialSpadesAssured = suitAssureds(playableCards,
                            remainingCardsToConsider, Suit.Spade,
                            false, currentPlayer, trickLeader, missingSuits);
                    }
                    final List<Card> playableSpadesAssured = suitAssureds(playableCards,
                        remainingCardsToConsider, Suit.Spade,
                        false, currentPlayer, trickLeader, missingSuits);
                    int myTricksWon = 0;
                    if (tricks.containsKey(currentPlayer)) {
                        myTricksWon = tricks.get(currentPlayer);
                    }
                    // The sum of all four bids; below 9 the code treats extra tricks as likely
                    // bags.
                    int tableBid = myBid + leftBid + rightBid + accrossBid;
                    // Already-won tricks plus sure spades reach the bid, so the rest of this block
                    // looks to avoid extra tricks or to squeeze the others.
                    if ((specialSpadesAssured.size() + myTricksWon) >= myBid) {
                        // An opponent still on a nil bid with no tricks makes this hand duck once
                        // its own bid is secure.
                        if (leftBid == 0 && leftTrick == 0) {
                            LOGGER.debug("Player to the left of me is bidding nil, so ducking.");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }
                        if (accrossBid == 0 && accrossTrick == 0) {
                            LOGGER.debug("Player accross me is bidding nil, so ducking.");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }
                        if (rightBid == 0 && rightTrick == 0) {
                            LOGGER.debug("Player right of me is bidding nil, so ducking.");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }

                        LOGGER.debug("I have or will win my tricks, just stealing or ducking now.");

                        if (tableBid < 9 && sandbagEnabled) {
                            LOGGER.debug("Table bid is less than 10, ducking.");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }
                        if (leftBid <= leftTrick && rightBid <= rightTrick
                            && accrossBid <= accrossTrick
                            && sandbagEnabled) {
                            LOGGER.debug("Everyone has achieved their bids. Ducking");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }
                        // Positive while the other three together still need tricks to reach
                        // their bids.
                        final int trickToBeWonByOthers =
                            (leftBid + rightBid + accrossBid) - (leftTrick + rightTrick + accrossTrick);
                        // Others need more tricks than the hand has cards beyond its sure spades,
                        // so they cannot all make it and this hand ducks.
                        if (trickToBeWonByOthers > hand.size() - specialSpadesAssured.size()
                            && sandbagEnabled) {
                            LOGGER.debug("Remaining hands are not enough for others to win, ducking");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }
                        int myBag = 0;
                        if (bags.containsKey(currentPlayer)) {
                            myBag = bags.get(currentPlayer);
                        }
                        // More than 7 accumulated bags makes extra tricks costly, so this hand
                        // ducks.
                        if (myBag > 7 && sandbagEnabled) {
                            LOGGER.debug("I have more than 7 bags, ducking");
                            c = duck(currentPlayer, hand, remainingCardsToConsider, leadingCard,
                                playableCards, currentRoundCards, trickLeader, true);
                            return c;
                        }
                        // Leading with the bid secured: top spades first, then the lowest spade,
                        // then a side card that makes a void player trump.
                        if (leadingCard == null) {
                            if (playableSpadesAssured.size() > 0) {
                                LOGGER.debug("Playing spades assured to kill others.");
                                // Plays the last entry of the sure-spade list, which is its lowest
                                // card when spades are outstanding.
                                c = playableSpadesAssured.get(playableSpadesAssured.size() - 1);
                                return c;
                            } else {
                                List<Card> spadesInPlayableCards =
                                    SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
                                if (spadesInPlayableCards.size() > 0) {
                                    spadesInPlayableCards =
                                        SpadesCardHelper.sortAscendingByRank(spadesInPlayableCards);
                                    LOGGER.debug(
                                        "Playing lowest spades as I have acheived my tricks ["
                                            + spadesInPlayableCards.get(0)
                                            + "]");
                                    c = spadesInPlayableCards.get(0);
                                    return c;
                                } else {
                                    // With spades outstanding, it leads suits that players who
                                    // have made their bid are void in; with none left, it leads
                                    // suits voided by players still short.
                                    List<Card> cardToKillLosers;
                                    if (SpadesCardHelper.filterBySuit(remainingCardsToConsider,
                                        Suit.Spade).size() > 0) {
                                        LOGGER.debug(
                                            "There are spades remaining, so playing cards missed by winners");
                                        cardToKillLosers =
                                            cardsOfWinnersMissing(playableCards, missingSuits,
                                                tricks, bids, currentPlayer, remainingCardsToConsider);
                                    } else {
                                        //Find a card of a suit missed by those who have not achieved their tricks yet
                                        LOGGER.debug(
                                            "There are no spades remaining, so playing cards missed by losers");
                                        cardToKillLosers =
                                            cardsOfLosersMissing(playableCards, missingSuits,
                                                tricks, bids, currentPlayer, remainingCardsToConsider);

                                    }
                                    if (cardToKillLosers.size() > 0) {
                                        cardToKillLosers =
                                            SpadesCardHelper.sortAscendingByRank(cardToKillLosers);
                                        c = cardToKillLosers.get(0);
                                        return c;
                                    } else {
                                        LOGGER.debug("No card available to kill losers");
                                        List<Card> spadesInHand =
                                            SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
                                        if (spadesInHand.size() > 0) {
                                            LOGGER.debug("Playing the lowest spades to confuse everyone.");
                                            spadesInHand =
                                                SpadesCardHelper.sortAscendingByRank(spadesInHand);
                                            c = spadesInHand.get(0);
                                            return c;
                                        }
                                    }
                                }

                            }
                        }
                    }
                    //Nil bid breaking logic
                    if (leftBid == 0 && leftTrick == 0) {
                        LOGGER.debug("Player to the left of me is bidding nil, so breaking it.");
                        c = breakNilBid(playableCards, currentRoundCards, trickLeader, currentPlayer,
                            currentPlayer.nextPosition(), remainingCardsToConsider);
                        if (c != null) {
                            return c;
                        }
                    }
                    if (accrossBid == 0 && accrossTrick == 0) {
                        LOGGER.debug("Player accross me is bidding nil, so breaking it.");
                        c = breakNilBid(playableCards, currentRoundCards, trickLeader, currentPlayer,
                            currentPlayer.nextPosition().nextPosition(), remainingCardsToConsider);
                        if (c != null) {
                            return c;
                        }
                    }
                    if (rightBid == 0 && rightTrick == 0) {
                        LOGGER.debug("Player to the right of me is bidding nil, so breaking it.");
                        c = breakNilBid(playableCards, currentRoundCards, trickLeader, currentPlayer,
                            currentPlayer.nextPosition().nextPosition().nextPosition(), remainingCardsToConsider);
                        if (c != null) {
                            return c;
                        }
                    }
                    // Lowest rank first; most of the choices below take index 0 as the lowest
                    // card.
                    List<Card> sortedPlayableCards = SpadesCardHelper.sortAscendingByRank(playableCards);
                    if (leadingCard == null) {
                        LOGGER.debug("Leading card is null, I have to lead.");
                        // Sure spades make a panic lead possible; it is kept only if the
                        // prediction says this hand takes the trick.
                        if (specialSpadesAssured.size() > 0) {
                            Card panicEnd =
                                panicEndGame(myBid, myTricksWon, hand, sortedPlayableCards, difficultyLevel);
                            if (panicEnd != null
                                && trickWinnerWith(currentRoundCards, currentPlayer, panicEnd,
                                trickLeader) == currentPlayer) {
                                LOGGER.debug("Playing panic end.");
                                c = panicEnd;
                                return c;
                            }
                        }
                        int myBag = 0;
                        if (bags.containsKey(currentPlayer)) {
                            myBag = bags.get(currentPlayer);
                        }
                        // Squeezing out the remaining spades is tried only when the table bid is
                        // high or bags are not yet a concern.
                        if (tableBid >= 9 || myBag <= 7) {
                            //Can I just kill everyone
                            Card endGameWithAssuredSpades =
                                playEndGameWithAssuredSpades(sortedPlayableCards,
                                    remainingCardsToConsider, currentPlayer, trickLeader, missingSuits,
                                    tricks, bids);
                            if (endGameWithAssuredSpades != null) {
                                LOGGER.debug("Killing everyone with assured spades");
                                c = endGameWithAssuredSpades;
                                return c;
                            }
                        }
                        // Low table bid or heavy bags with sandbags on leads a side card below
                        // Queen; getMidCard returns null below Advanced level.
                        if ((tableBid < 9 || myBag > 7) && sandbagEnabled) {
                            c = getMidCard(sortedPlayableCards, Rank.Queen, difficultyLevel);
                            if (c != null) {
                                return c;
                            }
                        }
                        List<Card> assuredWins;
                        List<Card> remainingSpades =
                            SpadesCardHelper.filterBySuit(remainingCards, Suit.Spade);
                        boolean considerMissingsuits;
                        // Voids matter only while others still hold spades to trump with.
                        if (remainingSpades.size() > 0) {
                            considerMissingsuits = true;
                        } else {
                            considerMissingsuits = false;
                        }
                        assuredWins =
                            suitAssureds(playableCards, remainingCardsToConsider, Suit.Heart,
                                considerMissingsuits, currentPlayer, trickLeader, missingSuits);
                        assuredWins.addAll(
                            suitAssureds(playableCards, remainingCardsToConsider, Suit.Club,
                                considerMissingsuits, currentPlayer, trickLeader, missingSuits));
                        assuredWins.addAll(
                            suitAssureds(playableCards, remainingCardsToConsider, Suit.Diamond,
                                considerMissingsuits, currentPlayer, trickLeader, missingSuits));
                        // The highest sure side-suit winner is led.
                        if (assuredWins.size() > 0) {
                            LOGGER.debug("Playing assured win.");
                            assuredWins = SpadesCardHelper.sortAscendingByRank(assuredWins);
                            c = assuredWins.get(assuredWins.size() - 1);
                        } else {
                            final List<Card> spadesInHand = SpadesCardHelper.filterBySuit(hand, Suit.Spade);
                            List<Suit> opponentsMissingSuit = new ArrayList<>();
                            // Shedding toward a void is only worth it when this hand holds spades
                            // to trump with later.
                            if (spadesInHand.size() > 0) {
                                for (Map.Entry<Position, Set<Suit>> entry : missingSuits.entrySet()) {
                                    if (entry.getKey() != currentPlayer && entry.getValue() != null) {
                                        opponentsMissingSuit.addAll(entry.getValue());
                                    }
                                }
                                c = getRidOfASuit(sortedPlayableCards, remainingCardsToConsider,
                                    opponentsMissingSuit);
                                if (c != null) {
                                    return c;
                                }
                            }
                            // find a low card
                            List<Card> spadesInPlayableCards =
                                SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
                            // Spades are kept back unless every playable card is a spade.
                            List<Card> cardsToDuck = new ArrayList<>(playableCards);
                            if (spadesInPlayableCards.size() < playableCards.size()) {
                                cardsToDuck.removeAll(spadesInPlayableCards);
                            }
                            List<Card> cardsOfNoOneMissing =
                                cardsOfNoOneMissing(cardsToDuck, missingSuits, tricks, bids,
                                    currentPlayer, remainingCardsToConsider);
                            // A suit nobody has shown a void in is led lowest, so nobody can trump
                            // it.
                            if (cardsOfNoOneMissing.size() > 0) {
                                cardsOfNoOneMissing =
                                    SpadesCardHelper.sortAscendingByRank(cardsOfNoOneMissing);
                                c = cardsOfNoOneMissing.get(0);
                                LOGGER.debug(
                                    "Playing a card of suit no one is missing [" + c + "]");
                            } else {
                                cardsToDuck = SpadesCardHelper.sortAscendingByRank(cardsToDuck);
                                LOGGER.debug("Playing lowest card.");
                                c = cardsToDuck.get(0);
                            }
                        }
                    } else {
                        LOGGER.debug("Leading card is not null.");
                        // The first playable card's suit shows whether this hand can follow suit.
                        if (playableCards.get(0).getSuit() == leadingCard.getSuit()) {
                            LOGGER.debug("I have to follow suit.");
                            // As last to play, the lowest card that wins takes the trick, and if
                            // none wins the lowest card is dropped.
                            if (currentRoundCards.size() == 3) {
                                for (int i = 0; i < sortedPlayableCards.size(); i++) {
                                    if (trickWinnerWith(currentRoundCards, currentPlayer,
                                        sortedPlayableCards.get(i), trickLeader) == currentPlayer) {
                                        LOGGER.debug(
                                            "Playing the lowest card which wins the trick [" + sortedPlayableCards
                                                .get(i) + "]");
                                        c = sortedPlayableCards.get(i);
                                        return c;
                                    }
                                }
                                LOGGER.debug("Playing the lowest card as I cannot win [" + sortedPlayableCards
                                    .get(0) + "]");
                                c = sortedPlayableCards.get(0);
                                return c;
                            } else {
                                // Sure winners in the led suit are tried first, counting voids of
                                // players still to act; the prediction catches a trump already on
                                // the table.
                                final List<Card> suitAssured = suitAssureds(sortedPlayableCards,
                                    remainingCardsToConsider, leadingCard.getSuit(), true, currentPlayer,
                                    trickLeader, missingSuits);

                                for (Card card : suitAssured) {
                                    if (trickWinnerWith(currentRoundCards, currentPlayer, card,
                                        trickLeader) == currentPlayer) {
                                        LOGGER.debug("Playing suit assured wins");
                                        c = card;
                                        return c;
                                    }
                                }
                                final Position currentTrickWinner =
                                    SpadesCardHelper.trickWinner(currentRoundCards, trickLeader);
                                final Card trickWinningCard = currentRoundCards.get(currentTrickWinner);
                                final List<Card> remainingCardsOfSuit =
                                    SpadesCardHelper
                                        .filterBySuit(remainingCards, trickWinningCard.getSuit());
                                // A mid card below Queen is tried when sandbags are on and the
                                // table bid is low, or when an outstanding card of the winning
                                // card's suit is not lower than it.
                                if ((sandbagEnabled && tableBid < 9) || (remainingCardsOfSuit.size() > 0
                                    && !SpadesCardHelper
                                    .allAreLower(remainingCardsOfSuit, trickWinningCard))) {
                                    Card midCard =
                                        getMidCard(playableCards, Rank.Queen, difficultyLevel);
                                    if (midCard != null && trickWinnerWith(currentRoundCards,
                                        currentPlayer, midCard, trickLeader) == currentPlayer) {
                                        c = midCard;
                                        return c;
                                    }
                                }

                                c = sortedPlayableCards.get(0);
                                LOGGER.debug("No assured wins playing lowest I have [" + c + "]");
                                return c;
                            }
                        } else {
                            LOGGER.debug("I dont have the leading suit!");
                            // Not following a spade lead means no spades are held, so the lowest
                            // card is dropped.
                            if (leadingCard.getSuit() == Suit.Spade) {
                                LOGGER.debug("Playing lowest I have as I dont have spades.");
                                c = sortedPlayableCards.get(0);
                            } else {
                                List<Card> spadesInHand = SpadesCardHelper
                                    .sortAscendingByRank(SpadesCardHelper.filterBySuit(playableCards, Suit.Spade));
                                if (spadesInHand.size() > 0) {
                                    LOGGER.debug("I have spades in hand.");
                                    // As last to play, the lowest spade that wins is used; if none
                                    // wins, play goes on to the suit-shedding step.
                                    if (currentRoundCards.size() == 3) {
                                        for (int i = 0; i < spadesInHand.size(); i++) {
                                            if (trickWinnerWith(currentRoundCards, currentPlayer,
                                                spadesInHand.get(i), trickLeader) == currentPlayer) {
                                                LOGGER.debug("Playing lowest spades which wins");
                                                c = spadesInHand.get(i);
                                                return c;
                                            }
                                        }
                                    } else {
                                        Card panicEnd =
                                            panicEndGame(myBid, myTricksWon, hand, sortedPlayableCards,
                                                difficultyLevel);
                                        if (panicEnd != null && trickWinnerWith(currentRoundCards,
                                            currentPlayer, panicEnd,
                                            trickLeader) == currentPlayer) {
                                            LOGGER.debug("Playing panic end.");
                                            c = panicEnd;
                                            return c;
                                        }
                                        List<Card> remainingCardInSuit =
                                            SpadesCardHelper.filterBySuit(remainingCards, leadingCard.getSuit());
                                        boolean noneRemainingMissSuit = true;
                                        List<Position> remainingPlayers =
                                            getRemainingPlayers(currentPlayer, trickLeader);

                                        // Stops at the first player still to act who is void in
                                        // the led suit and not known to be void in spades, since
                                        // that player could overtrump.
                                        for (int remainingPlayerIndex = 0;
                                             remainingPlayerIndex < remainingPlayers.size()
                                                 && noneRemainingMissSuit; remainingPlayerIndex++) {
                                            Set<Suit> playersMissingSuit =
                                                missingSuits.get(remainingPlayers.get(remainingPlayerIndex));
                                            if (playersMissingSuit != null
                                                && playersMissingSuit.contains(leadingCard.getSuit())
                                                && !playersMissingSuit.contains(Suit.Spade)) {
                                                noneRemainingMissSuit = false;
                                            }
                                        }

                                        // With a high table bid, more than 4 outstanding cards of
                                        // the led suit and no overtrump threat, the lowest winning
                                        // spade is used.
                                        if (tableBid > 8 && remainingCardInSuit.size() > 4
                                            && noneRemainingMissSuit) {
                                            LOGGER.debug("Checking if a low spades wins");
                                            for (int i = 0; i < spadesInHand.size(); i++) {
                                                if (trickWinnerWith(currentRoundCards, currentPlayer,
                                                    spadesInHand.get(i), trickLeader) == currentPlayer) {
                                                    LOGGER.debug("Playing lowest spades which wins");
                                                    c = spadesInHand.get(i);
                                                    return c;
                                                }
                                            }
                                        }
                                        final List<Card> assuredSpades = suitAssureds(playableCards,
                                            remainingCardsToConsider, Suit.Spade, false, currentPlayer,
                                            trickLeader, missingSuits);

                                        List<Card> nonAssuredSpades = new ArrayList<>(spadesInHand);
                                        nonAssuredSpades.removeAll(assuredSpades);
                                        nonAssuredSpades =
                                            SpadesCardHelper.sortAscendingByRank(nonAssuredSpades);
                                        // Non-sure spades are tried from the highest down, and the
                                        // first that currently wins is played.
                                        Collections.reverse(nonAssuredSpades);
                                        LOGGER.debug("Checking if any non assured spades wins");
                                        for (int i = 0; i < nonAssuredSpades.size(); i++) {
                                            if (trickWinnerWith(currentRoundCards, currentPlayer,
                                                nonAssuredSpades.get(i), trickLeader) == currentPlayer) {
                                                LOGGER.debug("Playing lowest non assured spades which wins");
                                                c = nonAssuredSpades.get(i);
                                                return c;
                                            }
                                        }
                                        // With spades outstanding the sure-spade list is
                                        // descending, so its last entry is the lowest sure spade.
                                        if (assuredSpades.size() > 0) {
                                            LOGGER.debug(
                                                "Playing lowest assured spades [" + assuredSpades.get(assuredSpades.size() - 1) + "]");
                                            c = assuredSpades.get(assuredSpades.size() - 1);
                                            return c;
                                        }

                                    }
                                    // Holding spades, it tries to shed toward a void, with no
                                    // opponent voids excluded.
                                    if (spadesInHand.size() > 0) {
                                        final Card getRidOffASuit = getRidOfASuit(sortedPlayableCards,
                                            remainingCardsToConsider, new ArrayList<>());
                                        if (getRidOffASuit != null) {
                                            LOGGER.debug("Getting rid of a suit [" + getRidOffASuit + "]");
                                            c = getRidOffASuit;
                                            return c;
                                        }
                                    }
                                }
                                // The fallback plays the first non-spade in the helper's order,
                                // which weighs rank against higher outstanding cards; if every
                                // playable card is a spade, that list keeps the spades.
                                sortedPlayableCards = SpadesCardHelper
                                    .sortByRankAndHigherRemainingInSuit(sortedPlayableCards,
                                        remainingCardsToConsider);
                                List<Card> nonSpades = new ArrayList<>(sortedPlayableCards);
                                if (spadesInHand.size() < nonSpades.size()) {
                                    nonSpades.removeAll(spadesInHand);
                                }
                                LOGGER.debug("Playing lowest non spades [" + nonSpades.get(0) + "]");
                                c = nonSpades.get(0);
                            }
                        }
                    }
                }
            }
        }
        return c;
    }

    /**
     * Parses a comma-separated list of card ids, trimming each before Card.fromString; a null
     * string gives an empty list.
     */
    private static final List<Card> listOfCards(String s) {
        List<Card> returnList = new ArrayList<>();
        if (s != null) {
            String[] cardIds = s.split(",");
            for (String cardId : cardIds) {
                String id = cardId.trim();
                returnList.add(Card.fromString(id));
            }
        }
        return returnList;
    }

    /**
     * At Advanced level, returns the highest non-spade playable card ranked below the given rank;
     * other levels return null. The scan stops before index 0, so the lowest card is never chosen.
     * Example: 3♥, 5♠, 9♣ and K♦ with Queen return 9♣.
     */
    private static Card getMidCard(List<Card> playableCards, Rank rank,
            DifficultyLevel difficultyLevel) {
        if (difficultyLevel == DifficultyLevel.Advanced) {
            List<Card> copy = SpadesCardHelper.sortAscendingByRank(playableCards);
            for (int mid = copy.size() - 1; mid > 0; mid--) {
                final Card card = copy.get(mid);
                if (card.getSuit() != Suit.Spade && card.getRank().compareTo(rank) < 0) {
                    LOGGER.debug("Returning mid card [" + card + "]");
                    return card;
                }
            }
            LOGGER.debug("No mid card found");
            return null;
        } else {
            return null;
        }
    }

    /**
     * Plays one whole deal through the robot logic: random bags of 0 to 9 per position, a shuffled
     * deck of the given type, 13 cards each starting from South, four bids in turn and then 13
     * tricks at Beginner level with sandbags on. It throws a RuntimeException if any chosen card
     * was not legal.
     */
    protected static void aDeal(DeckType deckType) {
        Map<Position, List<Card>> hands = new HashMap<>();
        Map<Position, Integer> bids = new HashMap<>();
        boolean spadesBroken = false;
        Position currentPlayer = Position.South;
        Position trickLeader = Position.South;
        Map<Position, Set<Suit>> missingSuits = new HashMap<>();
        Map<Position, Integer> tricks = new HashMap<>();
        Map<Position, Integer> bags = new HashMap<>();
        Random r = new Random();
        for (Position p : Position.values()) {
            missingSuits.put(p, new HashSet<>());
            tricks.put(p, 0);
            bags.put(p, r.nextInt(10));
        }
        List<Card> deck = Card.deckOfCards(deckType);
        Collections.shuffle(deck);
        for (int i = 0; i < 4; i++) {
            // Slices consecutive 13-card blocks, so the deck must hold at least 52 cards.
            List<Card> hand = new ArrayList<>(deck.subList(i * 13, i * 13 + 13));
            hand = SpadesCardHelper.orderByRankAndSuit(hand);
            hands.put(currentPlayer, hand);
            currentPlayer = currentPlayer.nextPosition();
        }
        for (int i = 0; i < 4; i++) {
            List<Card> hand = hands.get(currentPlayer);
            List<Card> remainingCards = new ArrayList<>();
            for (Position p : Position.values()) {
                if (p != currentPlayer) {
                    remainingCards.addAll(hands.get(p));
                }
            }
            // Bidding always uses Standard deck rules with partnership weighting, whatever deck
            // type was dealt; bids placed so far are passed so later bidders see the table total.
            int b = doBid(hand, remainingCards, currentPlayer, bids, DeckType.Standard, true,
                PartnershipType.Partnership);
            LOGGER.debug("Bid [" + b + "] for hand [" + hand + "]");
            bids.put(currentPlayer, b);
            currentPlayer = currentPlayer.nextPosition();
        }

        for (int i = 0; i < 13; i++) {
            Map<Position, Card> currentRoundCards = new HashMap<>();
            Card leadingCard = null;
            for (int j = 0; j < 4; j++) {
                List<Card> hand = hands.get(currentPlayer);
                List<Card> playableCards =
                    SpadesCardHelper.playableCards(hand, spadesBroken, leadingCard);
                List<Card> remainingCards = new ArrayList<>();
                for (Position p : Position.values()) {
                    if (p != currentPlayer) {
                        remainingCards.addAll(hands.get(p));
                    }
                }
                Card c = doPlay(playableCards, currentRoundCards, trickLeader, currentPlayer,
                    spadesBroken, remainingCards, missingSuits, bids, tricks, hand, bags, true,
                    DifficultyLevel.Beginner);
                // The first card of each trick sets the led suit for the other three players'
                // legal-card checks.
                if (j == 0) {
                    leadingCard = c;
                }
                if (!playableCards.contains(c)) {
                    throw new RuntimeException("Player played invalid card [" + c + "]");
                }
                LOGGER.debug("Player [" + currentPlayer + "] played [" + c + "]");
                currentRoundCards.put(currentPlayer, c);
                // Removing the played card keeps each hand, and with it every later
                // outstanding-card list, up to date.
                hand.remove(c);
                if (!spadesBroken && (c.getSuit() == Suit.Spade)) {
                    spadesBroken = true;
                }
                final Set<Suit> myMissingSuits = missingSuits.get(currentPlayer);
                // A player who did not follow the led suit is recorded as void in it, which feeds
                // later void checks.
                if (leadingCard != null) {
                    if (leadingCard.getSuit() != c.getSuit()) {
                        myMissingSuits.add(leadingCard.getSuit());
                    }
                }
                currentPlayer = currentPlayer.nextPosition();
            }
            // The trick winner is credited with one trick and leads the next trick.
            currentPlayer = SpadesCardHelper.trickWinner(currentRoundCards, trickLeader);
            int tricksWon = tricks.get(currentPlayer);
            tricks.put(currentPlayer, tricksWon + 1);
            trickLeader = currentPlayer;
        }
    }

}
