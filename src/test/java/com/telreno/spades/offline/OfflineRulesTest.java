/*
 * Checks the offline rules without any screen, by calling the game state and Robot in the order
 * the table uses them. It covers which bids South may make for each deck type and partner bid,
 * which seat takes a trick, and deal scoring with nils and bag penalties. It also covers when a
 * game ends, solo win statistics, and robots choosing only allowed moves. game builds each fresh
 * state. deal and scores feed chosen bids and tricks into calculateScore and read back the totals,
 * while playGame runs whole games.
 */
package com.telreno.spades.offline;

import static com.telreno.spades.service.offline.RobotData.DeckType.BagEm;
import static com.telreno.spades.service.offline.RobotData.DeckType.Classic;
import static com.telreno.spades.service.offline.RobotData.DeckType.DeucesHigh;
import static com.telreno.spades.service.offline.RobotData.DeckType.Mirror;
import static com.telreno.spades.service.offline.RobotData.DeckType.Standard;
import static com.telreno.spades.service.offline.RobotData.DeckType.Suicide;
import static com.telreno.spades.service.offline.RobotData.GameOverLimit.FourDeals;
import static com.telreno.spades.service.offline.RobotData.GameOverLimit.TwoFifty;
import static com.telreno.spades.service.offline.RobotData.PartnershipType.Partnership;
import static com.telreno.spades.service.offline.RobotData.PartnershipType.Solo;
import static org.junit.Assert.assertEquals;

import com.telreno.spades.robot.Robot;
import com.telreno.spades.service.offline.Card;
import com.telreno.spades.service.offline.OfflineGameState;
import com.telreno.spades.service.offline.OfflineSettings;
import com.telreno.spades.service.offline.OfflineSoloStats;
import com.telreno.spades.service.offline.OfflineTeamScore;
import com.telreno.spades.service.offline.RobotData.DeckType;
import com.telreno.spades.service.offline.RobotData.GameOverLimit;
import com.telreno.spades.service.offline.RobotData.PartnershipType;
import com.telreno.spades.service.offline.SpadesCardHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the offline table rests on, driven headless as OfflineInteraction drives them. Seats: 0 South, 1 West, 2 North, 3 East. */
public class OfflineRulesTest {

    /**
     * The partnership type, the nil switch and the game limit are the only settings changed here.
     * Together with the deck type, they are the choices each test varies.
     */
    private static OfflineGameState game(PartnershipType type, DeckType deck, boolean nil, GameOverLimit limit) {
        OfflineSettings settings = new OfflineSettings();
        settings.setPartnershipType(type);
        settings.setNilBidOn(nil);
        settings.setGameOverLimit(limit);
        OfflineGameState state = new OfflineGameState();
        state.setUp(settings, deck);
        return state;
    }

    /** Deals, lets West and East bid as robots and North bid northBid (a robot if null); returns South's allowed bids. */
    private static List<Integer> southBids(OfflineGameState state, Integer northBid) {
        // The loop starts at seat 1, so West, North and East bid before South's turn event is
        // read.
        state.dealCards();
        for (int seat = 1; seat < 4; seat++) {
            // A given northBid fixes the partner's bid, and every other bid is the robot's.
            state.setBid(seat == 2 && northBid != null ? northBid : Robot.bid(state));
            state.moveTurnOf();
        }
        JSONArray bids = state.playerTurnEvent().optJSONArray("bidsAllowed");
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < bids.length(); i++) list.add(bids.optInt(i));
        return list;
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(i);
        return list;
    }

    @Test
    public void allowedBidsFollowTheDeckTypeAndThePartnersBid() {
        // After North's 4, Standard with nil allows 0 to 9, and 9 is 13 − 4. Classic without nil
        // allows the same range minus the 0.
        assertEquals(range(0, 9), southBids(game(Partnership, Standard, true, FourDeals), 4));
        assertEquals(range(1, 9), southBids(game(Partnership, Classic, false, FourDeals), 4));
        // After a partner's 13, only the lowest bid is left: 0 when nil is on, otherwise 1.
        assertEquals(range(0, 0), southBids(game(Partnership, DeucesHigh, true, FourDeals), 13));
        assertEquals(range(1, 1), southBids(game(Partnership, Standard, false, FourDeals), 13));
        // In Suicide, after North's 3 South may only bid 0, but after North's 0 any bid from 0 to
        // 13 is open, even with nil off.
        assertEquals(range(0, 0), southBids(game(Partnership, Suicide, false, FourDeals), 3));
        assertEquals(range(0, 13), southBids(game(Partnership, Suicide, false, FourDeals), 0));
        // BagEm allows only 1 whatever the robots bid, while solo Standard allows the whole range
        // from 0 to 13.
        assertEquals(range(1, 1), southBids(game(Partnership, BagEm, true, FourDeals), null));
        assertEquals(range(0, 13), southBids(game(Solo, Standard, true, FourDeals), null));
        OfflineGameState mirror = game(Partnership, Mirror, true, FourDeals);
        List<Integer> mirrorBids = southBids(mirror, null);
        // Mirror fixes the bid at the number of spades in South's hand, counted from seat 0's
        // cards.
        int spades = SpadesCardHelper.filterBySuit(mirror.getPlayers().get(0).getCards(), Card.Suit.Spade).size();
        assertEquals(range(spades, spades), mirrorBids);
    }

    private static int winner(int leader, String... cards) {
        Map<Integer, Card> trick = new HashMap<>();
        for (int seat = 0; seat < 4; seat++) trick.put(seat, Card.fromString(cards[seat]));
        return SpadesCardHelper.trickWinner(trick, leader);
    }

    @Test
    public void trickGoesToTheHighestCardOfTheLedSuitUnlessASpadeTrumpsIt() {
        assertEquals(1, winner(0, "H10", "HK", "C9", "H2"));
        // Off-suit aces cannot win: only seat 0's H10 and seat 3's H2 follow the led suit, and H10
        // is the higher of the two.
        assertEquals(0, winner(0, "H10", "DA", "CA", "H2"));
        // Seat 1 leads a diamond and seats 0 and 3 both play spades, so the higher spade, seat 3's
        // S3, takes the trick.
        assertEquals(3, winner(1, "S2", "D5", "DA", "S3"));
        assertEquals(2, winner(3, "SL", "SH", "SS", "SA"));
        assertEquals(1, winner(0, "HA", "SB", "SS", "H3"));
    }

    /** Scores one deal with each seat's bid and tricks. */
    private static void deal(OfflineGameState state, int[] bids, int[] tricks) {
        for (int seat = 0; seat < 4; seat++) {
            state.getPlayers().get(seat).setBid(bids[seat]);
            state.getPlayers().get(seat).setTricks(tricks[seat]);
        }
        state.calculateScore();
    }

    /** Final score, total bags and sandbag penalties of each team (or seat, in solo). */
    private static List<Integer> scores(OfflineGameState state, int teams) {
        List<Integer> list = new ArrayList<>();
        for (OfflineTeamScore team : state.getScoreSummary().getTeamScores().subList(0, teams)) {
            list.addAll(Arrays.asList(team.getFinalScore(), team.getTotalBags(), team.getSandbags()));
        }
        return list;
    }

    @Test
    public void partnershipScoresContractsNilsAndBagPenalties() {
        OfflineGameState state = game(Partnership, Standard, true, TwoFifty);
        // South and North bid 7 and take 9, giving 70 + 2 bags = 72. West bids 2 and takes 4 (20 +
        // 2), and East makes nil (+100), giving 122.
        deal(state, new int[] {4, 2, 3, 0}, new int[] {5, 4, 4, 0});
        assertEquals(Arrays.asList(72, 2, 0, 122, 2, 0), scores(state, 2));
        // South and North bid 2 and take 10, so 20 + 8 raises 72 to 100 and the bags to 10. That
        // costs one 100-point penalty, which leaves 0 while the total still reports 10 bags. West
        // and East get 122 + 10 − 100 for East's failed nil = 32, and East's two tricks add only
        // bags (2 + 2 = 4).
        deal(state, new int[] {1, 1, 1, 0}, new int[] {5, 1, 5, 2});
        assertEquals(Arrays.asList(0, 10, 1, 32, 4, 0), scores(state, 2));
    }

    @Test
    public void soloScoresEachSeatWithItsOwnBags() {
        OfflineGameState state = game(Solo, Standard, true, TwoFifty);
        // Seat 0 bids 4 and takes 6, scoring 42 with 2 bags. Seat 1 makes nil for 100, seat 2
        // falls short of 3 for −30, and seat 3 makes 5 for 50.
        deal(state, new int[] {4, 0, 3, 5}, new int[] {6, 0, 2, 5});
        assertEquals(Arrays.asList(42, 2, 0, 100, 0, 0, -30, 0, 0, 50, 0, 0), scores(state, 4));
        // EnumMap orders its entries by the enum's declaration order, so the 2 bags come first, in
        // the slot that matches seat 0.
        assertEquals(Arrays.asList(2, 0, 0, 0), new ArrayList<>(new EnumMap<>(state.getTotalBags()).values()));
        deal(state, new int[] {1, 0, 2, 1}, new int[] {9, 1, 2, 1});
        // Seat 0 takes 9 on a bid of 1, and the extra 18 raises 42 to 60 with 10 bags, so the
        // penalty leaves −40. Seat 1's failed nil takes back its 100 and adds one bag. Seat 2 gets
        // −30 + 20 = −10, and seat 3 gets 50 + 10 = 60.
        assertEquals(Arrays.asList(-40, 10, 1, 0, 1, 0, -10, 0, 0, 60, 0, 0), scores(state, 4));
    }

    private static void assertEndsAfter(int deals, OfflineGameState state) {
        for (int deal = 1; deal <= deals; deal++) {
            // In each deal, South and North make 12 with one bag (121), while West and East both
            // miss their bids of 1 (−20).
            deal(state, new int[] {6, 1, 6, 1}, new int[] {7, 0, 6, 0});
            assertEquals("deal " + deal, deal == deals, state.getScoreSummary().isGameOver());
        }
    }

    @Test
    public void gameEndsAtItsDealCountOrPointLimit() {
        assertEndsAfter(4, game(Partnership, Standard, true, FourDeals));
        assertEndsAfter(4, game(Solo, Standard, true, FourDeals));
        assertEndsAfter(4, game(Partnership, Suicide, true, TwoFifty));
        // Under TwoFifty, partnership Standard ends after three deals, because 242 is still short
        // of 250 and 363 is not. The Suicide game is still expected to run all four deals.
        assertEndsAfter(3, game(Partnership, Standard, true, TwoFifty));
    }

    @Test
    public void soloWinIsCountedInTheStats() {
        OfflineGameState state = game(Solo, Standard, true, FourDeals);
        // In each deal South bids 6 and takes 7 for 61 points, more than any other seat, whose
        // exact bids of 1, 3 and 2 earn less. After four deals South has won.
        for (int deal = 0; deal < 4; deal++) deal(state, new int[] {6, 1, 3, 2}, new int[] {7, 1, 3, 2});
        OfflineSoloStats stats = new OfflineSoloStats();
        stats.updateStats(state);
        JSONArray rows = stats.offlineStatsEvent().optJSONArray("stats");
        Map<String, String> values = new HashMap<>();
        // Stats come back as name/value rows, and mapping them by name keeps the test independent
        // of row order.
        for (int i = 0; i < rows.length(); i++) values.put(rows.optJSONObject(i).optString("name"), rows.optJSONObject(i).optString("value"));
        assertEquals("1 (100 %)", values.get("Wins"));
        assertEquals("0", values.get("Losses"));
    }

    @Test
    public void aRobotHoldingEverySpadeBidsOnlyWhatItsPartnersThirteenLeaves() {
        for (boolean nil : new boolean[] {true, false}) {
            OfflineGameState state = game(Partnership, Standard, nil, FourDeals);
            state.dealCards();
            List<Card> deck = Card.deckOfCards(Standard);
            List<Card> spades = SpadesCardHelper.filterBySuit(deck, Card.Suit.Spade);
            deck.removeAll(spades);
            // The deal is replaced by a fixed split: seats 0 to 2 each get 13 non-spades and East
            // gets all thirteen spades.
            for (int seat = 0; seat < 3; seat++) state.getPlayers().get(seat).setCards(new ArrayList<>(deck.subList(13 * seat, 13 * seat + 13)));
            state.getPlayers().get(3).setCards(spades);
            // As in southBids, West bids first, so the 13 is West's. North then bids as a robot,
            // and East, as West's partner, may make only the single bid that is left.
            state.setBid(13);
            state.moveTurnOf();
            state.setBid(Robot.bid(state));
            state.moveTurnOf();
            int eastBid = Robot.bid(state);
            state.setBid(eastBid);
            assertEquals(nil ? 0 : 1, eastBid);
        }
    }

    @Test
    public void aSoloRobotShortOfItsBidCountsTheTricksItHasWonAndPlaysToWin() {
        OfflineGameState state = game(Solo, Standard, true, FourDeals);
        state.dealCards();
        // Nine tricks played: West, to lead, bid 5 and took 3; the others made their bids of 2.
        String[] hands = {"H5, H6, D5, C5", "HA, H2, D3, C3", "H7, H8, D6, C6", "H9, H10, D7, C7"};
        for (int seat = 0; seat < 4; seat++) {
            state.getPlayers().get(seat).setCards(Card.fromCsv(hands[seat]));
            state.getPlayers().get(seat).setBid(seat == 1 ? 5 : 2);
            state.getPlayers().get(seat).setTricks(seat == 1 ? 3 : 2);
        }
        assertEquals(1, state.getTurnOf());
        assertEquals("HA", Robot.play(state).toString());
    }

    /** Plays a game as OfflineInteraction.moveGame does; South bids the highest bid allowed and plays its first allowed card. */
    private static void playGame(OfflineGameState state) {
        // Deals repeatedly until the score summary reports game over, and scores each deal as soon
        // as it ends.
        while (!state.getScoreSummary().isGameOver()) {
            state.dealCards();
            while (!state.isEndOfDeal()) {
                if (state.getTurnOf() != 0) {
                    if (state.playerHasToBid()) state.setBid(Robot.bid(state));
                    else state.setCard(Robot.play(state));
                } else {
                    JSONObject turn = state.playerTurnEvent();
                    JSONArray bids = turn.optJSONArray("bidsAllowed");
                    // South takes the last entry of bidsAllowed, which makes its bids as large as
                    // the rules permit.
                    if (state.playerHasToBid()) state.setBid(bids.optInt(bids.length() - 1));
                    else state.setCard(Card.fromString(turn.optJSONArray("cardsAllowed").optString(0)));
                }
                state.moveTurnOf();
                // When a trick completes, the cards are cleared and all four seats get
                // populatePlayerExpectedWins and evaluateConfidence before the next turn.
                if (state.endOfRound()) {
                    state.clearCardsAndSetTrickDetails();
                    for (int seat = 0; seat < 4; seat++) {
                        state.populatePlayerExpectedWins(seat);
                        state.evaluateConfidence(seat);
                    }
                }
            }
            state.calculateScore();
        }
    }

    @Test
    public void robotsBidAndPlayOnlyAllowedMovesThroughWholeGamesOfEveryDeckType() {
        for (DeckType deck : new DeckType[] {Standard, Classic, DeucesHigh, Suicide, Mirror, BagEm}) {
            for (PartnershipType type : PartnershipType.values()) {
                for (boolean nil : new boolean[] {true, false}) {
                    if (deck == Suicide && type == Solo) continue;
                    // Each combination plays two games, each from a fresh state, and the test
                    // asserts nothing beyond the games running to their end.
                    for (int game = 0; game < 2; game++) playGame(game(type, deck, nil, FourDeals));
                }
            }
        }
    }
}
