/*
 * Getter-only view of a hand in progress: cards, bids, tricks, bags and lead counts per seat, plus
 * rule settings chosen through the nested enums. The test passes an implementation of it to
 * PartnershipRobot.bid.
 */
package com.telreno.spades.service.offline;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RobotData {

    enum DeckType {
        AlwaysAsk,
        Standard,
        Classic,
        DeucesHigh,
        Suicide,
        Mirror,
        BagEm;

        /**
         * Gives the multi-word constants a spaced display name, so DeucesHigh shows as "Deuces
         * High"; the other constants use their plain name.
         */
        public String toString() {
            if (this == AlwaysAsk)
                return "Always Ask";
            else if (this == DeucesHigh)
                return "Deuces High";
            else if (this == BagEm)
                return "Bag Em";
            else
                return super.toString();
        }
    }

    enum PartnershipType {
        Partnership,
        Solo
    }

    /**
     * The number means deals for FourDeals and EightDeals and points for TwoFifty and FiveHundred.
     * description picks the unit to match, so FiveHundred shows "500 points".
     */
    enum GameOverLimit {
        FourDeals(4),
        EightDeals(8),
        TwoFifty(250),
        FiveHundred(500);

        private final int limit;

        public int getLimit() {
            return limit;
        }

        private GameOverLimit(int limit) {
            this.limit = limit;
        }

        public String description() {
            if (this == FiveHundred || this == TwoFifty)
                return limit + " points";
            else
                return limit + " deals";
        }

        public String toString() {
            return description();
        }

    }

    enum BlindNilRule {
        BlindNilDisabled,
        BlindNilWhenever,
        BlindNil100Behind,
        BlindNil200Behind
    }

    enum BlindNilPassingRule {
        BlindNilPassingDisabled,
        BlindNilPassingOneCard,
        BlindNilPassingTwoCard
    }


    boolean isTenTrickBonus();

    public Position getTrickLeader();

    public boolean hasSpadesBroken();

    public Map<Position, Card> getCurrentRoundCards();

    public Map<Position, Set<Card.Suit>> getMissingSuits();

    public Map<Position, Integer> getTricks();

    public Map<Position, Integer> getTotalBags();

    public Map<Position, Map<Card.Suit, Integer>> getLeadCounts();

    public boolean isSandbagsEnabled();

    public DifficultyLevel getDifficultyLevel();

    Map<Position, List<Card>> getExpectedWins();

    Map<Position, Boolean> getConfidence();

    public List<Card> cardsAllowed();

    Position getCurrentPlayer();

    Map<Position, List<Card>> getCards();

    Map<Position, Integer> getBids();

    RobotData.DeckType getDeckType();

    boolean isNilBidsEnabled();

    public PartnershipType getPartnershipType();

    public boolean getDoesSteal();

}
