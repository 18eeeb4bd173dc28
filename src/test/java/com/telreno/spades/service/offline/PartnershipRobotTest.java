/*
 * Drives PartnershipRobot with hand-built game situations and logs the bid or card it chooses at
 * debug level. The bid scenario gives the robot a RobotData stub whose unspecified getters throw.
 * The card scenarios instead pass every piece of state to doPlay directly, with maps built by
 * getSet and getAsMap, so each map is keyed by Position in enum order.
 */
package com.telreno.spades.service.offline;

import com.telreno.spades.robot.PartnershipRobot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartnershipRobotTest extends TestCase {


    private static Logger LOG = LoggerFactory.getLogger(PartnershipRobotTest.class);

    /**
     * Asks for South's bid with a fixed 13-card hand and no earlier bids; the other three hands
     * are cut in order from the rest of a standard deck.
     */
    public void AtestBid() {

        PartnershipRobot robot = new PartnershipRobot();
        // The anonymous subclass overrides three getters to supply the scenario and inherits the
        // fixed values and throwing stubs for the rest.
        int bid = robot.bid(new BaseTestRobotData() {
            @Override
            public Map<Position, List<Card>> getCards() {
                // A fresh map is built on every call, so repeated calls return equal but distinct
                // maps.
                Map<Position, List<Card>> cards = new HashMap<Position, List<Card>>();
                cards.put(Position.South, Card.fromCsv("SQ, SJ, S9, S8, S6, S5, S2, C5, C4, DA, DQ, DJ, D6"));
                // The 13-card subList slices cover indexes 0 to 38, so the deck left after
                // removing South's cards must hold at least 39 cards or subList throws.
                List<Card> allCards = new ArrayList<Card>(Card.deckOfCards(getDeckType()));
                allCards.removeAll(cards.get(Position.South));
                cards.put(Position.West, allCards.subList(0, 13));
                cards.put(Position.North, allCards.subList(13, 26));
                cards.put(Position.East, allCards.subList(26, 39));
                return cards;
            }

            @Override
            public Position getCurrentPlayer() {
                return Position.South;
            }

            @Override
            public Map<Position, Integer> getBids() {
                return new HashMap<Position, Integer>();
            }
        });
        LOG.debug("Robot has bid " + bid);
    }

    /**
     * North leads a fresh trick with spades already broken. By getAsMap order, bids and tricks are
     * South 5/2, West 2/2, North 1/1 and East 2/1, so North has already made its bid of 1.
     */
    public void testCard() {
        PartnershipRobot robot = new PartnershipRobot();
        List<Card> playableCards = Card.fromCsv("C7, C8, C9, CQ, S2, S4, SJ");
        // Empty because North is leading, so no card has been played to this trick yet.
        Map<Position, Card> currentRoundCards = new HashMap();
        Position trickLeader = Position.North;
        Position currentPlayer = Position.North;
        boolean spadesBroken = true;
        List<Card> remainingCards = Card.fromCsv("SA, SK, S9, DJ, D9, D6, D5, C2, C5, C10, CJ, H9, S3, S5, H7, H8, HJ, S6, S7, S8, S10");
        Map<Position, Set<Card.Suit>> missingSuits = new HashMap<Position, Set<Card.Suit>>();
        missingSuits.put(Position.West, getSet(Card.Suit.Heart));
        missingSuits.put(Position.North, getSet(Card.Suit.Club, Card.Suit.Spade));
        Map<Position, Integer> bids = getAsMap(5, 2, 1, 2);
        Map<Position, Integer> tricks = getAsMap(2, 2, 1, 1);
        RobotData.DeckType deckType = RobotData.DeckType.Standard;
        List<Card> hand = Card.fromCsv("C7, C8, C9, CQ, S2, S4, SJ");
        Map<Position, Integer> bags = getAsMap(0, 0, 0, 0);
        Map<Position, Map<Card.Suit, Integer>> leadCounts = new HashMap<Position, Map<Card.Suit, Integer>>();
        boolean sandbagEnabled = true;
        DifficultyLevel difficultyLevel = DifficultyLevel.Beginner;
        boolean robotSteals = true;
        Map<Position, List<Card>> expectedWins = new HashMap<Position, List<Card>>();
        expectedWins.put(Position.South, Card.fromCsv("SA, SK"));
        expectedWins.put(Position.East, Card.fromCsv("S10"));
        Map<Position, Boolean> confidence = new HashMap<Position, Boolean>();
        confidence.put(Position.South, false);
        confidence.put(Position.East, true);
        confidence.put(Position.West, true);
        confidence.put(Position.North, true);

        // The arguments are positional, so their order must match doPlay's parameters exactly;
        // several neighbours share a type (the Integer maps, the two card lists, the booleans), so
        // a swap would still compile.
        Card card = robot.doPlay(playableCards, currentRoundCards, trickLeader,
                currentPlayer, spadesBroken, remainingCards, missingSuits, bids, tricks,
                deckType, hand, bags, leadCounts, sandbagEnabled, difficultyLevel, robotSteals,
                expectedWins, confidence);
        LOG.debug("Card played " + card);
    }

    /**
     * First trick of the hand: South led H2 and West played HA, and North, holding no hearts,
     * plays third with spades not yet broken. Bids are South 0, West 1, North 5 and East 2, and
     * South and North each hold 9 bags.
     */
    public void testCard2() {
        PartnershipRobot robot = new PartnershipRobot();
        List<Card> playableCards = Card.fromCsv("D2, D4, D6, D7, DK, DA, C3, C7, C10, S5, SJ, SK, SA");
        Map<Position, Card> currentRoundCards = new HashMap();
        currentRoundCards.put(Position.South, Card.fromString("H2"));
        currentRoundCards.put(Position.West, Card.fromString("HA"));
        Position trickLeader = Position.South;
        Position currentPlayer = Position.North;
        boolean spadesBroken = false;
        List<Card> remainingCards = Card.fromCsv("SQ, S10, S7, S4, H9, H4, H3, CK, CQ, C8, D9, D3, D8, D10, DQ, CJ, H5, H6, H8, H10, HJ, HQ, S6, S9, D5, DJ, C2, C4,C5, C6, C9, CA, H7, HK, S2, S3, S8");
        Map<Position, Set<Card.Suit>> missingSuits = new HashMap<Position, Set<Card.Suit>>();
        Map<Position, Integer> bids = getAsMap(0, 1, 5, 2);
        Map<Position, Integer> tricks = getAsMap(0, 0, 0, 0);
        RobotData.DeckType deckType = RobotData.DeckType.Standard;
        List<Card> hand = Card.fromCsv("D2, D4, D6, D7, DK, DA, C3, C7, C10, S5, SJ, SK, SA");
        Map<Position, Integer> bags = getAsMap(9, 1, 9, 1);
        Map<Position, Map<Card.Suit, Integer>> leadCounts = new HashMap<Position, Map<Card.Suit, Integer>>();
        boolean sandbagEnabled = true;
        DifficultyLevel difficultyLevel = DifficultyLevel.Beginner;
        boolean robotSteals = true;
        Map<Position, List<Card>> expectedWins = new HashMap<Position, List<Card>>();
        Map<Position, Boolean> confidence = new HashMap<Position, Boolean>();
        confidence.put(Position.South, false);
        confidence.put(Position.East, false);
        confidence.put(Position.West, false);
        confidence.put(Position.North, false);

        Card card = robot.doPlay(playableCards, currentRoundCards, trickLeader,
                currentPlayer, spadesBroken, remainingCards, missingSuits, bids, tricks,
                deckType, hand, bags, leadCounts, sandbagEnabled, difficultyLevel, robotSteals,
                expectedWins, confidence);
        LOG.debug("Card played " + card);
    }


    /**
     * Collects the varargs into a HashSet, so duplicates collapse and order is not kept.
     */
    private static <T> Set<T> getSet(T... t) {
        return new HashSet<T>(Arrays.asList(t));
    }

    // Maps the values onto positions in enum order: South, West, North, East.
    private static Map<Position, Integer> getAsMap(int... bids) {
        Map<Position, Integer> m = new HashMap<Position, Integer>();
        // More than four values would index past Position.values() and throw; fewer leave the
        // later seats out of the map.
        for (int i = 0; i < bids.length; i++)
            m.put(Position.values()[i], bids[i]);
        return m;
    }

    /**
     * Stub whose fixed getters give a standard deck, partnership play, nils and sandbags enabled,
     * no ten-trick bonus and stealing on. Every other getter throws UnsupportedOperationException
     * unless a subclass overrides it, as the anonymous class in AtestBid does for cards, current
     * player and bids.
     */
    private static class BaseTestRobotData implements RobotData {
        @Override
        public boolean isTenTrickBonus() {
            return false;
        }

        @Override
        public Position getTrickLeader() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public boolean hasSpadesBroken() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Card> getCurrentRoundCards() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Set<Card.Suit>> getMissingSuits() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Integer> getTricks() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Integer> getTotalBags() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Map<Card.Suit, Integer>> getLeadCounts() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public boolean isSandbagsEnabled() {
            return true;
        }

        @Override
        public DifficultyLevel getDifficultyLevel() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, List<Card>> getExpectedWins() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Boolean> getConfidence() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public List<Card> cardsAllowed() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Position getCurrentPlayer() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, List<Card>> getCards() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public Map<Position, Integer> getBids() {
            throw new UnsupportedOperationException("This method has not been implemented yet");
        }

        @Override
        public RobotData.DeckType getDeckType() {
            return DeckType.Standard;
        }

        @Override
        public boolean isNilBidsEnabled() {
            return true;
        }

        @Override
        public PartnershipType getPartnershipType() {
            return PartnershipType.Partnership;
        }

        @Override
        public boolean getDoesSteal() {
            return true;
        }
    }
}
