/*
 * Runs one offline four-seat spades game: the rule settings, the seats and their hands, the trick
 * in progress and the running scores. setUp builds the seats and the score tables, and dealCards
 * starts each deal. Each seat then bids through bidsAllowed and setBid, and plays through
 * cardsAllowed and setCard, while moveTurnOf passes the turn. When endOfRound is true,
 * clearCardsAndSetTrickDetails settles the trick; when isEndOfDeal is true, calculateScore appends
 * the deal to every seat's history. The same state is exposed as Position-keyed maps through
 * RobotData and serialized by the event builders into JSON objects.
 */
package com.telreno.spades.service.offline;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seat indexes 0 to 3 match Position ordinals throughout. A partner sits at (i + 2) % 4, and the
 * team index is i % 2, so seats 0 and 2 are team 0 and seats 1 and 3 are team 1.
 */
public class OfflineGameState implements Serializable, RobotData {
    private static Logger LOG = LoggerFactory.getLogger(OfflineGameState.class);
    /**
     * Passed to SpadesCardHelper.playableCards to decide whether spades may be led. Each deal
     * resets it to spadesWhenever, and any spade played sets it to true.
     */
    private boolean spadesBroken;
    private int lastRoundWinner;
    private int lastRoundLeader;
    /**
     * Seat that led the current trick. Its played card is the led card that the other seats must
     * follow, and the trick winner becomes the next leader.
     */
    private int currentRoundLeader;
    /**
     * Milliseconds since the epoch, copied into scoreSummary each time it changes.
     */
    private long timeOfLastMove;
    private String state;
    private boolean nilBidEnabled;
    private boolean robotSteals;
    private boolean sandbagsEnabled;
    private boolean spadesWhenever;
    private boolean tenTrickBonus;
    private RobotData.GameOverLimit gameOverLimit;
    private RobotData.PartnershipType partnershipType;
    private RobotData.DeckType deckType;
    private RobotData.BlindNilPassingRule blindNilPassingRule;
    /**
     * Holds four player entries and four team entries. Partnership scoring writes only team
     * entries 0 and 1; solo scoring gives each seat its own team entry.
     */
    private OfflineScoreSummary scoreSummary;
    /**
     * Details of the most recently completed trick. A new object is created per trick, and
     * dealCards sets the first leader on the current one.
     */
    private OfflineTrickDetails offlineTrickDetails;
    private DifficultyLevel difficultyLevel;

    public OfflineScoreSummary getScoreSummary() {
        return scoreSummary;
    }

    /**
     * Exactly four seats after setUp, in seat-index order.
     */
    private List<OfflinePlayer> players;

    /**
     * Seat 0 to 3 whose bid or card is expected next.
     */
    private int turnOf;

    /**
     * Copies the settings first, then applies deck-type overrides that replace some of them, so
     * the overrides must stay after the copies.
     */
    public void setUp(OfflineSettings settings, RobotData.DeckType deckTypeIn) {
        gameOverLimit = settings.getGameOverLimit();
        partnershipType = settings.getPartnershipType();
        sandbagsEnabled = settings.isSandbagsOn();
        nilBidEnabled = settings.isNilBidOn();
        difficultyLevel = settings.getDifficultyLevel();
        // Under the spades-whenever rule, spades count as broken from the start of the game.
        spadesBroken = settings.isSpadesWheneverOn();
        spadesWhenever = settings.isSpadesWheneverOn();
        tenTrickBonus = settings.isTenTrickBonusOn();
        robotSteals = settings.isRobotStealsOn();
        deckType = deckTypeIn;
        // Suicide always plays in partnership, which is why the Suicide branch of soloBidsAllowed
        // is not reached.
        if (deckType == RobotData.DeckType.Suicide) {
            partnershipType = RobotData.PartnershipType.Partnership;
        }
        // Suicide swaps point limits for deal counts: TwoFifty becomes FourDeals and FiveHundred
        // becomes EightDeals.
        if (deckType == RobotData.DeckType.Suicide) {
            if (gameOverLimit == RobotData.GameOverLimit.TwoFifty) {
                gameOverLimit = RobotData.GameOverLimit.FourDeals;
            } else if (gameOverLimit == RobotData.GameOverLimit.FiveHundred) {
                gameOverLimit = RobotData.GameOverLimit.EightDeals;
            }
        }
        // BagEm forces sandbags on, so getRules leaves out the sandbag line for that deck.
        if (deckType == RobotData.DeckType.BagEm) {
            sandbagsEnabled = true;
        }
        players = new ArrayList<OfflinePlayer>();
        offlineTrickDetails = new OfflineTrickDetails();
        // A bid of -1 marks a seat that has not bid yet. Hands stay null until dealCards, so the
        // RobotData map getters must not run before the first deal.
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = new OfflinePlayer();
            player.setPosition(i);
            player.setProfileUrl(null);
            player.setTricks(0);
            player.setBid(-1);
            player.setBidsAllowed(null);
            player.setCardsAllowed(null);
            player.setName(Position.values()[i].name());
            player.setCards(null);
            players.add(player);
        }
        scoreSummary = new OfflineScoreSummary();
        List<OfflinePlayerScore> playerScores = new ArrayList<OfflinePlayerScore>();
        for (int i = 0; i < 4; i++) {
            OfflinePlayerScore playerScore = new OfflinePlayerScore();
            playerScores.add(playerScore);
        }
        scoreSummary.setPlayerScores(playerScores);
        List<OfflineTeamScore> teamScores = new ArrayList<OfflineTeamScore>();
        for (int i = 0; i < 4; i++) {
            OfflineTeamScore teamScore = new OfflineTeamScore();
            teamScores.add(teamScore);
        }
        scoreSummary.setTeamScores(teamScores);
        // A winningTeam of -1 means there is no leader yet, and it is also used for a tie.
        scoreSummary.setWinningTeam(-1);
        // dealCards overwrites this before any move is made.
        turnOf = 0;
        state = "PLAYING";
        timeOfLastMove = System.currentTimeMillis();
        scoreSummary.setLastMoveTime(timeOfLastMove);
    }

    /**
     * Builds a full snapshot of the table. The players object is keyed by seat index strings "0"
     * to "3", and trickDetails appears only when the current trick-details object yields a
     * non-null event.
     */
    public JSONObject gameStateEvent() {
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "eventName", "GameState");
        JSONUtil.put(event, "spadesBroken", spadesBroken);
        JSONObject playersInEvent = new JSONObject();
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = players.get(i);
            JSONUtil.put(playersInEvent, String.valueOf(i), player.playerInEvent());
        }
        JSONUtil.put(event, "players", playersInEvent);
        JSONUtil.put(event, "turnOf", turnOf);
        JSONUtil.put(event, "lastRoundLeader", lastRoundLeader);
        JSONUtil.put(event, "lastRoundWinner", lastRoundWinner);
        JSONUtil.put(event, "currentRoundLeader", currentRoundLeader);
        JSONUtil.put(event, "scoreSummary", scoreSummary.scoreSummaryInEvent());
        JSONObject trickWinEvent = null;
        if (offlineTrickDetails != null) {
            trickWinEvent = offlineTrickDetails.trickWinEvent();
        }
        if (trickWinEvent != null) {
            JSONUtil.put(event, "trickDetails", trickWinEvent);
        }
        JSONUtil.put(event, "state", state);
        // Fixed at -1 here and in playerTurnEvent.
        JSONUtil.put(event, "secondsLeft", -1);
        JSONUtil.put(event, "enableLeave",true);
        JSONUtil.put(event, "partnershipType",partnershipType);
        JSONUtil.put(event, "rules", getRules());
        return event;
    }

    /**
     * Produces the readable rule lines. The first line joins the deck, partnership and limit
     * description, and each later line appears only where that setting applies to the deck type.
     */
    private JSONArray getRules() {
        List<String> rules = new ArrayList<String>();
        String gameTypeString = String.format("%s. %s. %s", deckType, partnershipType, gameOverLimit.description());
        rules.add(gameTypeString);
        if (deckType != RobotData.DeckType.BagEm) {
            if (sandbagsEnabled) {
                rules.add("Sandbags are enabled");
            } else {
                rules.add("Sandbags are disabled");
            }
        }
        // Only these deck types can offer a bid of 0 based on the nil setting, so the nil line is
        // limited to them.
        if (deckType == RobotData.DeckType.Standard ||
                deckType == RobotData.DeckType.Classic ||
                deckType == RobotData.DeckType.DeucesHigh) {
            if (nilBidEnabled) {
                rules.add("Nil bids are enabled");
            } else {
                rules.add("Nil bids are disabled");
            }
        }

        rules.add(String.format("%s level robots", difficultyLevel));

        if (spadesWhenever) {
            rules.add("Spades can be led anytime");
        } else {
            rules.add("Spades can be led only after breaking them");
        }
        if (tenTrickBonus) {
            rules.add("Ten bid and tricks gets you 100 point bonus");
        } else {
            rules.add("Ten trick bonus is disabled");
        }

        // The steal setting affects only seat 2 (see getDoesSteal), so it is shown only in
        // partnership play.
        if (partnershipType == RobotData.PartnershipType.Partnership) {
            if (robotSteals) {
                rules.add("Your robot partner steals tricks if he wants");
            } else {
                rules.add("Your robot partner always avoids stealing tricks");
            }
        }

        return new JSONArray(rules);
    }

    public void dealCards() {
        //Advance turnOf to next player
        int round = players.get(0).getScorePerRound().size();
        turnOf = round % 4;
        moveTurnOf();
        // The first bidder also leads the first trick, so the trick leader and currentRoundLeader
        // are both set to that seat.
        offlineTrickDetails.setTrickLeader(turnOf);
        currentRoundLeader = turnOf;
        List<Card> deckOfCards = Card.deckOfCards(deckType);
        Collections.shuffle(deckOfCards);
        // Seat i receives deck positions 13i through 13i + 12, so the deck must hold at least 52
        // cards. Each slice is copied into its own list, so removing played cards does not touch
        // the deck's sublist.
        for (int i = 0; i < 4; i++) {
            int start = i * 13;
            OfflinePlayer player = players.get(i);
            List<Card> cardsInHand = new ArrayList<Card>();
            cardsInHand.addAll(deckOfCards.subList(start, start + 13));
            sortCardsInHand(cardsInHand);
            player.setCards(cardsInHand);
            player.setOriginalHand(cardsInHand);
            player.setCardPlayed(null);
            // Clears the per-deal data: bid, tricks, voids, lead counts and expected wins. This
            // lets cardsAllowed return null again until the seat bids.
            player.setBid(-1);
            player.setTricks(0);
            player.setMissingSuits(new HashSet<Card.Suit>());
            player.setLeadCounts(new HashMap<Card.Suit, Integer>());
            player.setExpectedWins(new ArrayList<Card>());
            player.setConfident(false);
        }
        spadesBroken = spadesWhenever;
    }

    /**
     * Groups cards by Suit enum order. Within a suit, the comparison is negated, so the
     * highest-ordinal rank comes first.
     */
    private void sortCardsInHand(List<Card> cardsInHand) {
        Collections.sort(cardsInHand, new Comparator<Card>() {
            @Override
            public int compare(Card card1, Card card2) {
                int suitComparison = card1.getSuit().compareTo(card2.getSuit());
                if (suitComparison == 0) {
                    suitComparison = card1.getRank().compareTo(card2.getRank()) * -1;
                }
                return suitComparison;
            }
        });
    }

    /**
     * Moves to the next seat, wrapping 3 to 0. Only when the turn reaches seat 0 are that seat's
     * allowed cards and bids recomputed and stored on its player object.
     */
    public void moveTurnOf() {
        turnOf = (turnOf + 1) % 4;
        if (turnOf == 0) {
            OfflinePlayer player = players.get(0);
            List<Card> cardAllowed = cardsAllowed();
            player.setCardsAllowed(Card.toCardCodes(cardAllowed));
            player.setBidsAllowed(bidsAllowed());
        }
    }

    /**
     * Bids for solo play, null once this seat has bid. The loop end is inclusive, so Standard
     * decks offer start through 13 here. Suicide always plays in partnership because setUp forces
     * it.
     */
    private List<Integer> soloBidsAllowed() {
        OfflinePlayer player = getPlayers().get(turnOf);
        List<Integer> list;
        if (player.getBid() != -1) {
            list = null;
        } else {
            if (deckType == RobotData.DeckType.Standard || deckType == RobotData.DeckType.Classic || deckType == RobotData.DeckType.DeucesHigh) {
                int start = 0;
                if (!nilBidEnabled) {
                    start = 1;
                }
                int end = 13;
                list = new ArrayList<Integer>();
                for (int i = start; i <= end; i++) {
                    list.add(i);
                }
            } else if (deckType == RobotData.DeckType.Suicide) {
                throw new RuntimeException("Suicide solo not allowed");
            } else if (deckType == RobotData.DeckType.Mirror) {
                // Mirror offers a single bid equal to the number of spades in the hand. Example: a
                // hand with 4 spades gets [4].
                int start = SpadesCardHelper.filterBySuit(player.getCards(), Card.Suit.Spade).size();
                list = Arrays.asList(start);
            } else if (deckType == RobotData.DeckType.BagEm) {
                // BagEm always offers a single bid of 1.
                list = Arrays.asList(1);
            } else {
                throw new RuntimeException("Unknown deck type " + deckType);
            }
        }
        return list;
    }

    /**
     * Partnership bids. In Standard, Classic and DeucesHigh, the partner's bid caps this one so
     * the team total never exceeds 13. Example: the partner bid 4, so bids run from start through
     * 9. After a partner's 13, only start is offered. The result is null once this seat has bid.
     */
    private List<Integer> bidsAllowed() {
        OfflinePlayer player = players.get(turnOf);
        List<Integer> list;
        if (player.getBid() != -1) {
            list = null;
        } else {
            if (partnershipType == RobotData.PartnershipType.Solo) {
                list = soloBidsAllowed();
            } else if (deckType == RobotData.DeckType.Standard || deckType == RobotData.DeckType.Classic || deckType == RobotData.DeckType.DeucesHigh) {
                int start = 0;
                if (!nilBidEnabled) {
                    start = 1;
                }
                int end = 13;
                // The partner may not have bid yet, and then the full range 0 or 1 through 13
                // stays open.
                OfflinePlayer partner = players.get((turnOf + 2) % 4);
                if (partner.getBid() != -1) {
                    // Math.max keeps end at least start, so the list is never empty. Example: nil
                    // disabled and the partner bid 12 gives start 1 and end max(1, 1), so the
                    // choice is [1].
                    end = Math.max(13 - partner.getBid(), start);
                }
                list = getAllowedBids(start, end);
            } else if (deckType == RobotData.DeckType.Suicide) {
                OfflinePlayer partner = players.get((turnOf + 2) % 4);
                int start;
                int end;
                // In Suicide, a seat whose partner has not bid, or bid 0, may bid 0 through 13.
                // Once the partner has bid above 0, only 0 is offered. Example: the partner bid 5,
                // so the choice is [0].
                if (partner.getBid() == -1 || partner.getBid() == 0) {
                    start = 0;
                    end = 13;
                } else {
                    start = end = 0;
                }
                list = getAllowedBids(start, end);
            } else if (deckType == RobotData.DeckType.Mirror) {
                int start = SpadesCardHelper.filterBySuit(player.getCards(), Card.Suit.Spade).size();
                list = Arrays.asList(start);
            } else if (deckType == RobotData.DeckType.BagEm) {
                list = Arrays.asList(1);
            } else {
                throw new RuntimeException("Unknown deck type " + deckType);
            }
        }
        return list;
    }

    @NonNull
    private List<Integer> getAllowedBids(int start, int end) {
        List<Integer> allowedBids = new ArrayList<Integer>();
        for (int i = start; i <= end; i++) {
            allowedBids.add(i);
        }
        return allowedBids;
    }

    @Override
    public List<Card> cardsAllowed() {
        OfflinePlayer player = players.get(turnOf);
        List<Card> list;
        if (player.getBid() == -1) {
            list = null;
        } else {
            OfflinePlayer currentRoundLeaderPlayer = players.get(currentRoundLeader);
            Card leadingCard = currentRoundLeaderPlayer.getCardPlayed();
            list = SpadesCardHelper.playableCards(player.getCards(), spadesBroken, leadingCard);
        }
        return list;
    }

    @Override
    public Position getCurrentPlayer() {
        return Position.values()[turnOf];
    }

    @Override
    public Map<Position, List<Card>> getCards() {
        Map<Position, List<Card>> map = new HashMap<Position, List<Card>>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            map.put(p, new ArrayList<Card>(player.getCards()));
        }
        return map;
    }

    @Override
    public Map<Position, Integer> getBids() {
        Map<Position, Integer> map = new HashMap<Position, Integer>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            if (player.getBid() != -1) {
                map.put(p, player.getBid());
            }
        }
        return map;
    }

    @Override
    public RobotData.DeckType getDeckType() {
        return deckType;
    }

    @Override
    public boolean isNilBidsEnabled() {
        return nilBidEnabled;
    }

    @Override
    public RobotData.PartnershipType getPartnershipType() {
        return partnershipType;
    }

    @Override
    public boolean getDoesSteal() {
        return turnOf == 2 ? robotSteals : true;
    }

    public JSONObject cardsDealtEvent() {
        // Only seat 0's hand is sent.
        JSONObject cardsDealtEvent = new JSONObject();
        JSONUtil.put(cardsDealtEvent, "eventName", "CardsDealt");
        OfflinePlayer player = players.get(0);
        JSONUtil.putArray(cardsDealtEvent, "cards", Card.toCardCodes(player.getCards()));
        return cardsDealtEvent;
    }

    public boolean endOfRound() {
        // Stops at the first seat with no card played. The result is true only when all four seats
        // have played to the trick.
        boolean allPlayed = true;
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = players.get(i);
            if (player.getCardPlayed() == null) {
                allPlayed = false;
                break;
            }
        }
        return allPlayed;
    }

    /**
     * Reads all four played cards before clearing them, and computes the winner from
     * currentRoundLeader before that field is overwritten. Swapping these steps would lose the
     * trick. The winner then leads the next trick and takes the turn.
     */
    public void clearCardsAndSetTrickDetails() {
        offlineTrickDetails = new OfflineTrickDetails();
        offlineTrickDetails.setTrickLeader(currentRoundLeader);
        Map<Integer, Card> cardsInRound = new HashMap<Integer, Card>();
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = players.get(i);
            cardsInRound.put(i, player.getCardPlayed());
            player.setCardPlayed(null);
        }
        int trickWinner = SpadesCardHelper.trickWinner(cardsInRound, currentRoundLeader);
        offlineTrickDetails.setTrickWinner(trickWinner);
        offlineTrickDetails.setCards(cardsInRound);
        currentRoundLeader = trickWinner;
        turnOf = trickWinner;
        OfflinePlayer trickWinningPlayer = players.get(trickWinner);
        // Adds the trick to the winner, then records the winner's running trick count and bid in
        // the trick details.
        trickWinningPlayer.setTricks(trickWinningPlayer.getTricks() + 1);
        offlineTrickDetails.setTrickWinnerTricks(trickWinningPlayer.getTricks());
        offlineTrickDetails.setTrickWinnerBid(trickWinningPlayer.getBid());
    }

    /**
     * Estimates which of seat p's cards will take the tricks it still needs. The list is attached
     * to the player before it is filled, and it stays empty when the bid is already met.
     * remainingCards holds the other three seats' current hands.
     */
    public void populatePlayerExpectedWins(int p) {
        List<Card> playerExpectedWins = new ArrayList<Card>();
        OfflinePlayer player = players.get(p);
        List<Card> playerCards = player.getCards();
        player.setExpectedWins(playerExpectedWins);
        List<Card> remainingCards = new ArrayList<Card>();
        for (int i = 0; i < 4; i++) {
            if (p != i) {
                OfflinePlayer otherPlayer = players.get(i);
                List<Card> otherCards = otherPlayer.getCards();
                remainingCards.addAll(otherCards);
            }
        }
        int bid = player.getBid();
        int trick = player.getTricks();
        // bid now holds the tricks still needed. Example: bid 5 with 2 taken leaves 3.
        bid -= trick;
        if (bid > 0) {
            List<Card> specialSpades = SpadesCardHelper.specialAssuredSpades(playerCards, remainingCards);
            playerExpectedWins.addAll(specialSpades);
            if (specialSpades.size() > 0) {
                LOG.debug("Spades player expected wins " + specialSpades);
            }
            Set<Card.Suit> opponentMissingSuits = new HashSet<Card.Suit>();
            // Only the two opponents' voids matter, because either of them could trump a high card
            // in a suit they lack; the partner's voids are ignored.
            int left = (p + 1) % 4;
            int right = (p + 3) % 4;
            OfflinePlayer leftPlayer = players.get(left);
            OfflinePlayer rightPlayer = players.get(right);
            Set<Card.Suit> leftMissingSuits = leftPlayer.getMissingSuits();
            Set<Card.Suit> rightMissingSuits = rightPlayer.getMissingSuits();
            if (leftMissingSuits != null) {
                opponentMissingSuits.addAll(leftMissingSuits);
            }
            if (rightMissingSuits != null) {
                opponentMissingSuits.addAll(rightMissingSuits);
            }
            LOG.debug("Opponent missing suits " + opponentMissingSuits);
            // Once the need exceeds the assured spades, every non-spade ace and king in a suit no
            // opponent is known to lack is added. This can go past the need; the trim at the end
            // removes the excess.
            if (bid > playerExpectedWins.size()) {
                for (Card c : playerCards) {
                    if (c.getSuit() != Card.Suit.Spade) {
                        if (c.getRank() == Card.Rank.Ace || c.getRank() == Card.Rank.King) {
                            if (!opponentMissingSuits.contains(c.getSuit())) {
                                LOG.debug("Adding " + c + " as player expected win");
                                playerExpectedWins.add(c);
                            }
                        }
                    }
                }
            }
            if (bid > playerExpectedWins.size()) {
                List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playerCards, Card.Suit.Spade);
                // Removes the assured spades first so they are not counted twice. The ascending
                // sort puts the highest spade at the end.
                spadesInHand.removeAll(specialSpades);
                SpadesCardHelper.sortCardsAscendingConsistent(spadesInHand);
                // Takes spades from the top down, but the loop condition always leaves the lowest
                // one uncounted. Example: need 3, one ace already counted, spades 2, 7 and Q: the
                // loop adds Q and then 7, and stops at 3. A lone spade is never added.
                while (spadesInHand.size() > 1) {
                    Card highestSpades = spadesInHand.remove(spadesInHand.size() - 1);
                    playerExpectedWins.add(highestSpades);
                    if (playerExpectedWins.size() >= bid) {
                        break;
                    }
                }
            }
            // Trims from the end until the list is no longer than the need. Example: need 2 with
            // one assured spade plus an ace and a king counted, so the king is dropped.
            while (bid < playerExpectedWins.size()) {
                playerExpectedWins.remove(playerExpectedWins.size() - 1);
            }
            LOG.debug("Player expected wins " + playerExpectedWins + " for cards " + playerCards + " with bid " + bid + " for player " + p);
        }
    }

    /**
     * Confident when expected wins plus tricks already taken reach the bid. Example: bid 4 with 2
     * taken and 2 expected gives 4 >= 4, so true. A bid of 0 is always confident. This reads the
     * list left by populatePlayerExpectedWins, so that method should run first.
     */
    public void evaluateConfidence(int p) {
        OfflinePlayer player = players.get(p);
        int tricksWon = player.getTricks();
        int bid = player.getBid();
        List<Card> playerExpectedWins = player.getExpectedWins();
        if (playerExpectedWins.size() + tricksWon >= bid) {
            LOG.debug("Player " + p + " is confident to win");
            player.setConfident(true);
        } else {
            LOG.debug("Player " + p + " is NOT confident to win");
            player.setConfident(false);
        }
    }

    /**
     * Reports the trick settled by the last call to clearCardsAndSetTrickDetails.
     */
    public JSONObject trickWinEvent() {
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "eventName", "TrickWin");
        JSONUtil.put(event, "trickDetails", offlineTrickDetails.trickWinEvent());
        return event;
    }

    public boolean isEndOfDeal() {
        // True only when all four hands are empty, which marks the end of the deal.
        boolean allEmpty = true;
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = players.get(i);
            if (!player.getCards().isEmpty()) {
                allEmpty = false;
                break;
            }
        }
        return allEmpty;
    }

    /**
     * Appends one entry to every seat's history, so it must run exactly once per deal, after
     * isEndOfDeal and before the next dealCards. In partnership play, teams 0 and 1 are scored
     * from seats 0 and 1 with their partners.
     */
    public void calculateScore() {
        if (partnershipType == RobotData.PartnershipType.Partnership) {
            LOG.debug("Calculating scores");
            List<Integer> southNorthScore = calculateTeamScore(0);
            LOG.debug("South north score " + southNorthScore);
            List<Integer> eastWestScore = calculateTeamScore(1);
            LOG.debug("East west score " + eastWestScore);
            markScoresWithSouthNorthScore(southNorthScore, eastWestScore);
            LOG.debug("Scores marked in the game state");
        } else {
            LOG.debug("Calculating solo scores");
            List<List<Integer>> soloScores = calculateSoloScores();
            markSoloScores(soloScores);
            LOG.debug("Scores marked in game state");
        }
    }

    /**
     * Each inner list follows the layout [deal score, deal bags, total, total bags, penalty count,
     * final]. Seat i writes to player entry i and team entry i.
     */
    private void markSoloScores(List<List<Integer>> soloScores) {
        boolean gameOver = false;
        int targetScore = getTargetScore();
        int maxScore = Integer.MIN_VALUE;
        int i = 0;
        for(List<Integer> l:soloScores) {
            int finalScore = l.get(5);
            maxScore = Math.max(finalScore,maxScore);
            // Under a deal-count limit, gameOver is reassigned on every pass, so the last seat's
            // check decides. By then the first pass has already raised roundNumber to include this
            // deal. Under a point limit, it only turns true, once any seat's final score reaches
            // the target.
            if (targetScore == RobotData.GameOverLimit.FourDeals.getLimit() || targetScore == RobotData.GameOverLimit.EightDeals.getLimit()) {
                if (scoreSummary.getRoundNumber() == targetScore) {
                    gameOver = true;
                } else {
                    gameOver = false;
                }
            } else {
                if (finalScore >= targetScore) {
                    gameOver = true;
                }
            }
            scoreSummary.setGameOver(gameOver);

            int scorePerRound = l.get(0);
            int bagPerRound = l.get(1);

            OfflinePlayer player = players.get(i);
            OfflinePlayerScore playerScore = scoreSummary.getPlayerScores().get(i);
            OfflineTeamScore teamScore = scoreSummary.getTeamScores().get(i);

            player.getScorePerRound().add(scorePerRound);
            player.getBagsPerRound().add(bagPerRound);
            playerScore.setScore(scorePerRound);
            playerScore.setBags(bagPerRound);

            teamScore.setTotalScore(l.get(2));
            teamScore.setTotalBags(l.get(3));
            teamScore.setSandbags(l.get(4));
            teamScore.setFinalScore(l.get(5));

            player.getBidsPerRound().add(player.getBid());
            player.getTricksPerRound().add(player.getTricks());
            playerScore.setBids(player.getBid());
            playerScore.setTricks(player.getTricks());
            scoreSummary.setRoundNumber(player.getScorePerRound().size());
            i++;
        }
        i = 0;
        List<Integer> soloWinners = new ArrayList<Integer>();
        // Every seat tied at the highest final score is listed as a winner.
        for(List<Integer> list:soloScores){
            int finalScore = list.get(5);
            if (finalScore == maxScore) {
                soloWinners.add(i);
            }
            i++;
        }
        scoreSummary.setSoloWinners(soloWinners);
    }

    /**
     * Works on copies of each seat's history, so nothing is recorded until markSoloScores appends.
     */
    private List<List<Integer>> calculateSoloScores() {
        int dealScore, dealBags;
        List<List<Integer>> soloScores = new ArrayList<List<Integer>>();
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = players.get(i);
            int bid = player.getBid();
            int tricks = player.getTricks();
            List<Integer> scorePerRound = new ArrayList<Integer>(player.getScorePerRound());
            List<Integer> bagsPerRound = new ArrayList<Integer>(player.getBagsPerRound());

            // With nil enabled, a bid of 0 scores +100 if no tricks are taken. Otherwise it scores
            // -100, and every trick counts as a bag.
            if (nilBidEnabled && bid == 0) {
                if (tricks == 0) {
                    dealScore = 100;
                    dealBags = 0;
                } else {
                    dealScore = -100;
                    dealBags = tricks;
                }
            } else {
                // A made bid scores 10 per trick bid plus 1 per overtrick, and overtricks count as
                // bags. Example: bid 4 with 6 tricks gives 42 points and 2 bags. A missed bid
                // loses 10 per trick bid and adds no bags.
                if (tricks >= bid) {
                    dealScore = 10 * bid + (tricks - bid);
                    dealBags = (tricks - bid);
                } else {
                    dealScore = -10 * bid;
                    dealBags = 0;
                }
            }
            if (tenTrickBonus && tricks >= 10 && bid >= 10) {
                dealScore += 100;
            }
            List<Integer> returnValue = new ArrayList<Integer>();
            returnValue.add(dealScore);
            returnValue.add(dealBags);
            returnValue.add(sum(scorePerRound) + dealScore);
            int totalBags = dealBags + sum(bagsPerRound);
            returnValue.add(totalBags);
            // The penalty count is total bags divided by 10, using integer division. The final
            // score subtracts 100 per penalty from the raw running total, which is rebuilt each
            // deal, so past penalties are never taken twice. Example: a total of 230 with 12 bags
            // gives 1 penalty and a final score of 130.
            if (sandbagsEnabled) {
                returnValue.add(totalBags / 10);
            } else {
                returnValue.add(0);
            }
            int totalScore = returnValue.get(2);
            int sandbags = returnValue.get(4);
            returnValue.add(totalScore - sandbags * 100);
            soloScores.add(returnValue);
        }
        return soloScores;
    }

    /**
     * Both score lists follow the layout built by calculateScoreForBids. Team 0's values go to
     * even seats and team 1's to odd seats, so each team entry is written twice with the same
     * values.
     */
    private void markScoresWithSouthNorthScore(List<Integer> southNorthScore, List<Integer> eastWestScore) {
        boolean gameOver = false;
        int targetScore = getTargetScore();
        int southFinalScore = southNorthScore.get(5);
        int eastFinalScore = eastWestScore.get(5);
        // The round number here still counts only earlier deals, so this deal is added. It is
        // updated in the loop below.
        if (gameOverLimit == RobotData.GameOverLimit.FourDeals || gameOverLimit == RobotData.GameOverLimit.EightDeals) {
            if (scoreSummary.getRoundNumber() + 1 == targetScore) {
                gameOver = true;
            } else {
                gameOver = false;
            }
        } else {
            // Under a point limit, the game ends when either team reaches the target, and the
            // winner is the team with the strictly higher final score.
            if (southFinalScore >= targetScore || eastFinalScore >= targetScore) {
                gameOver = true;
            }
        }
        scoreSummary.setGameOver(gameOver);
        if (southFinalScore > eastFinalScore) {
            scoreSummary.setWinningTeam(0);
        } else if (southFinalScore < eastFinalScore) {
            scoreSummary.setWinningTeam(1);
        } else {
            scoreSummary.setWinningTeam(-1);
        }
        int southScorePerRound = southNorthScore.get(0);
        int southBagPerRound = southNorthScore.get(1);
        int eastScorePerRound = eastWestScore.get(0);
        int eastBagPerRound = eastWestScore.get(1);
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = players.get(i);
            OfflinePlayerScore playerScore = scoreSummary.getPlayerScores().get(i);
            OfflineTeamScore teamScore = scoreSummary.getTeamScores().get(i % 2);
            if (i % 2 == 0) {
                player.getScorePerRound().add(southScorePerRound);
                player.getBagsPerRound().add(southBagPerRound);
                playerScore.setScore(southScorePerRound);
                playerScore.setBags(southBagPerRound);
                teamScore.setTotalScore(southNorthScore.get(2));
                teamScore.setTotalBags(southNorthScore.get(3));
                teamScore.setSandbags(southNorthScore.get(4));
                teamScore.setFinalScore(southNorthScore.get(5));

            } else {
                player.getScorePerRound().add(eastScorePerRound);
                player.getBagsPerRound().add(eastBagPerRound);
                playerScore.setScore(eastScorePerRound);
                playerScore.setBags(eastBagPerRound);
                teamScore.setTotalScore(eastWestScore.get(2));
                teamScore.setTotalBags(eastWestScore.get(3));
                teamScore.setSandbags(eastWestScore.get(4));
                teamScore.setFinalScore(eastWestScore.get(5));
            }
            player.getBidsPerRound().add(player.getBid());
            player.getTricksPerRound().add(player.getTricks());
            playerScore.setBids(player.getBid());
            playerScore.setTricks(player.getTricks());
            scoreSummary.setRoundNumber(player.getScorePerRound().size());
        }
        // Margin is the absolute difference of the two teams' final scores.
        scoreSummary.setMargin(Math.abs(southFinalScore - eastFinalScore));
    }

    /**
     * p is 0 or 1 with its partner at p + 2. The history is read from seat p, which holds the same
     * entries as its partner because both receive the team values.
     */
    private List<Integer> calculateTeamScore(int p) {
        OfflinePlayer player = players.get(p);
        OfflinePlayer partner = players.get((p + 2) % 4);
        int bid = player.getBid();
        int tricks = player.getTricks();
        int partnerBid = partner.getBid();
        int partnerTricks = partner.getTricks();
        List<Integer> scorePerRound = new ArrayList<Integer>(player.getScorePerRound());
        List<Integer> bagsPerRound = new ArrayList<Integer>(player.getBagsPerRound());
        return calculateScoreForBids(bid, tricks, partnerBid, partnerTricks, scorePerRound, bagsPerRound);
    }

    /**
     * A nil bid, when nil is enabled, is scored alone at plus or minus 100, and a failed nil's
     * tricks become bags. Only non-nil bids and tricks form the team contract. Example: nil with 1
     * trick, and a partner bid 5 with 6 tricks, gives -100 + 50 + 1 = -49 and 2 bags.
     */
    private List<Integer> calculateScoreForBids(int bid, int tricks, int partnerBid, int partnerTricks,
                                                List<Integer> scorePerRound, List<Integer> bagsPerRound) {
        int totalBids = 0;
        int totalTricks = 0;
        int dealScore = 0;
        int dealBags = 0;
        if (nilBidEnabled && bid == 0) {
            if (tricks == 0) {
                dealScore += 100;
            } else {
                dealScore -= 100;
                dealBags += tricks;
            }
        } else {
            totalBids += bid;
            totalTricks += tricks;
        }
        if (nilBidEnabled && partnerBid == 0) {
            if (partnerTricks == 0) {
                dealScore += 100;
            } else {
                dealScore -= 100;
                dealBags += partnerTricks;
            }
        } else {
            totalBids += partnerBid;
            totalTricks += partnerTricks;
        }
        // The contract fails if tricks fall short. It also fails when no counted tricks were
        // taken, and then a counted bid total of 0 costs nothing. Example: bids 4 and 3 with
        // tricks 5 and 4 make 7 of 7, so the team scores 70 and no bags.
        if (totalTricks == 0 || totalTricks < totalBids) {
            dealScore += -10 * totalBids;
        } else {
            dealScore += 10 * totalBids;
            dealBags += (totalTricks - totalBids);
            dealScore += (totalTricks - totalBids);
        }
        // The ten-trick bonus uses the team's combined counted bids and tricks.
        if (tenTrickBonus && totalTricks >= 10 && totalBids >= 10) {
            dealScore += 100;
        }
        List<Integer> returnValue = new ArrayList<Integer>();
        returnValue.add(dealScore);
        returnValue.add(dealBags);
        // The layout is [deal score, deal bags, running total, total bags, penalty count, final].
        // Penalties come from cumulative bags, as in calculateSoloScores.
        returnValue.add(sum(scorePerRound) + dealScore);
        int totalBags = dealBags + sum(bagsPerRound);
        returnValue.add(totalBags);
        if (sandbagsEnabled) {
            returnValue.add(totalBags / 10);
        } else {
            returnValue.add(0);
        }
        int totalScore = returnValue.get(2);
        int sandbags = returnValue.get(4);
        returnValue.add(totalScore - sandbags * 100);
        return returnValue;
    }

    private int sum(List<Integer> scorePerRound) {
        int sum = 0;
        for (int i : scorePerRound) {
            sum += i;
        }
        return sum;
    }

    public JSONObject scoreSummaryEvent() {
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "eventName", "ScoreSummary");
        JSONUtil.put(event, "scoreSummary", scoreSummary.scoreSummaryInEvent());
        return event;
    }

    /**
     * Returns the live list, so changes made through it alter the game.
     */
    public List<OfflinePlayer> getPlayers() {
        return players;
    }

    public JSONObject playerTurnEvent() {
        JSONObject playerTurnEvent = new JSONObject();
        JSONUtil.put(playerTurnEvent, "position", turnOf);
        JSONUtil.put(playerTurnEvent, "secondsLeft", -1);
        // Allowed moves are attached only for seat 0. While bidding, cardsAllowed is null, so only
        // bidsAllowed is sent; after the bid, bidsAllowed is null, so only cardsAllowed is sent.
        if (turnOf == 0) {
            List<Card> cardsAllowed = cardsAllowed();
            if (cardsAllowed != null) {
                JSONUtil.putArray(playerTurnEvent, "cardsAllowed", Card.toCardCodes(cardsAllowed));
            }
            List<Integer> bidsAllowed = bidsAllowed();
            if (bidsAllowed != null) {
                JSONUtil.putArray(playerTurnEvent, "bidsAllowed", bidsAllowed);
            }
        }
        JSONUtil.put(playerTurnEvent, "eventName", "PlayerTurn");
        return playerTurnEvent;
    }

    public void setDifficultyLevel(DifficultyLevel difficultyLevel) {
        // This does not change seat 2, which getDifficultyLevel always reports as Advanced.
        this.difficultyLevel = difficultyLevel;
    }

    @Override
    public boolean isTenTrickBonus() {
        return tenTrickBonus;
    }

    @Override
    public Position getTrickLeader() {
        return Position.values()[currentRoundLeader];
    }

    @Override
    public Map<Position, Card> getCurrentRoundCards() {
        Map<Position, Card> map = new HashMap<Position, Card>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            if (player.getCardPlayed() != null) {
                map.put(p, player.getCardPlayed());
            }
        }
        return map;
    }

    @Override
    public Map<Position, Set<Card.Suit>> getMissingSuits() {
        Map<Position, Set<Card.Suit>> map = new HashMap<Position, Set<Card.Suit>>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            map.put(p, new HashSet<Card.Suit>(player.getMissingSuits()));
        }
        return map;
    }

    @Override
    public Map<Position, Integer> getTricks() {
        Map<Position, Integer> map = new HashMap<Position, Integer>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            map.put(p, player.getTricks());
        }
        return map;
    }

    /**
     * Reports bags toward the next penalty. Example: 23 total bags reports 3. In partnership play
     * the team is chosen by i % 2; in solo play each seat has its own score.
     */
    @Override
    public Map<Position, Integer> getTotalBags() {
        Map<Position, Integer> map = new HashMap<Position, Integer>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflineTeamScore teamScore = scoreSummary.getTeamScores().get(partnershipType == RobotData.PartnershipType.Solo ? i : i % 2);
            map.put(p, teamScore.getTotalBags() % 10);
        }
        return map;
    }

    /**
     * Counts of tricks each seat has led, per suit, in the current deal.
     */
    @Override
    public Map<Position, Map<Card.Suit, Integer>> getLeadCounts() {
        Map<Position, Map<Card.Suit, Integer>> map = new HashMap<Position, Map<Card.Suit, Integer>>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            map.put(p, player.getLeadCounts());
        }
        return map;
    }

    @Override
    public boolean isSandbagsEnabled() {
        return sandbagsEnabled;
    }

    @Override
    public DifficultyLevel getDifficultyLevel() {
        // Seat 2 always plays at Advanced; every other seat uses the configured level.
        return turnOf == 2 ? DifficultyLevel.Advanced : difficultyLevel;
    }

    @Override
    public Map<Position, List<Card>> getExpectedWins() {
        Map<Position, List<Card>> map = new HashMap<Position, List<Card>>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            map.put(p, player.getExpectedWins());
        }
        return map;
    }

    @Override
    public Map<Position, Boolean> getConfidence() {
        Map<Position, Boolean> map = new HashMap<Position, Boolean>();
        for (int i = 0; i < 4; i++) {
            Position p = Position.values()[i];
            OfflinePlayer player = players.get(i);
            map.put(p, player.isConfident());
        }
        return map;
    }

    /**
     * Must be called only while the current seat still has to bid, because bidsAllowed returns
     * null afterwards. It does not advance the turn; moveTurnOf does that.
     */
    public void setBid(int bid) {
        List<Integer> bidsAllowed = bidsAllowed();
        if (bidsAllowed.contains(bid)) {
            OfflinePlayer player = players.get(turnOf);
            player.setBid(bid);
        } else {
            throw new RuntimeException("Bid " + bid + " is not allowed. Allowed bids are [" + bidsAllowed + "]");
        }
    }

    public void updateTimestamp() {
        timeOfLastMove = System.currentTimeMillis();
        scoreSummary.setLastMoveTime(timeOfLastMove);
    }

    /**
     * Reads the current seat's bid, so it belongs between setBid and moveTurnOf.
     */
    public JSONObject playerBidsEvent() {
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "eventName", "PlayerBids");
        OfflinePlayer player = players.get(turnOf);
        JSONUtil.put(event, "bid", player.getBid());
        JSONUtil.put(event, "position", turnOf);
        return event;
    }

    /**
     * Cards are matched by their card code strings. Any spade played breaks spades. A follower who
     * does not follow the led suit is recorded as void in it. That void record feeds
     * populatePlayerExpectedWins and the robot data. A lead is counted by its suit.
     */
    public void setCard(Card cardObject) {
        // Play must run after this seat has bid. The turn is not advanced here.
        List<String> cardsAllowed = Card.toCardCodes(cardsAllowed());
        if (cardsAllowed.contains(cardObject.toString())) {
            if (cardObject.getSuit() == Card.Suit.Spade) {
                spadesBroken = true;
            }
            OfflinePlayer player = players.get(turnOf);
            player.setCardPlayed(cardObject);
            player.getCards().remove(cardObject);
            OfflinePlayer leader = players.get(currentRoundLeader);
            if (player == leader) {
                Integer leads = player.getLeadCounts().get(cardObject.getSuit());
                player.getLeadCounts().put(cardObject.getSuit(), leads == null ? 1 : leads + 1);
            }
            // The leader's card is always set at this point, because the leader plays first in
            // every trick.
            if (player != leader && player.getCardPlayed().getSuit() != leader.getCardPlayed().getSuit()) {
                player.getMissingSuits().add(leader.getCardPlayed().getSuit());
            }
        } else {
            throw new RuntimeException("Card played " + cardObject + " not allowed. Allowed cards are [" + cardsAllowed + "]");
        }
    }

    /**
     * Reads the card the current seat just played, so it must follow setCard and come before
     * moveTurnOf, or getCardPlayed is null.
     */
    public JSONObject playerPlaysEvent() {
        OfflinePlayer player = players.get(turnOf);
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "card", player.getCardPlayed().toString());
        JSONUtil.put(event, "position", turnOf);
        JSONUtil.put(event, "eventName", "CardPlayed");
        return event;
    }

    public int getTurnOf() {
        return turnOf;
    }

    /**
     * True until the current seat bids, which tells callers whether a bid or a card is expected.
     */
    public boolean playerHasToBid() {
        OfflinePlayer player = players.get(turnOf);
        return player.getBid() == -1;
    }

    @Override
    public boolean hasSpadesBroken() {
        return spadesBroken;
    }

    /**
     * This is either a point target or a deal count, depending on gameOverLimit; the mark methods
     * compare it to round numbers for deal-count limits.
     */
    public int getTargetScore() {
        return gameOverLimit.getLimit();
    }

    @Override
    public String toString() {
        return "OfflineGameState{" +
                "spadesBroken=" + spadesBroken +
                ", players=" + players +
                ", turnOf=" + turnOf +
                ", lastRoundWinner=" + lastRoundWinner +
                ", lastRoundLeader=" + lastRoundLeader +
                ", currentRoundLeader=" + currentRoundLeader +
                ", timeOfLastMove=" + timeOfLastMove +
                ", state='" + state + '\'' +
                ", scoreSummary=" + scoreSummary +
                ", offlineTrickDetails=" + offlineTrickDetails +
                ", difficultyLevel=" + difficultyLevel +
                '}';
    }
}
