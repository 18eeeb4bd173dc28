/*
 * Plays the offline table by tapping images through Screen, as a user would, and checks what each
 * step shows. It covers dealing and bidding, the two-tap nil bid, the deck-type prompt, rounds and
 * game end in partnership and solo, the last-round dialog, leaving and resuming, and the dated
 * resume offer. Each test gets its table from Table.start and waits with Table.settle or
 * settleUntil before it reads the screen.
 */
package com.telreno.spades.offline;

import static com.telreno.spades.service.offline.RobotData.DeckType.AlwaysAsk;
import static com.telreno.spades.service.offline.RobotData.DeckType.Standard;
import static com.telreno.spades.service.offline.RobotData.GameOverLimit.FiveHundred;
import static com.telreno.spades.service.offline.RobotData.GameOverLimit.FourDeals;
import static com.telreno.spades.service.offline.RobotData.PartnershipType.Partnership;
import static com.telreno.spades.service.offline.RobotData.PartnershipType.Solo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.Screen;
import com.telreno.spades.util.IabHelper;
import com.telreno.spades.view.CardView;
import com.telreno.spades.view.LastRoundDialog;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The offline table, from the menu's Play and Resume boxes, played by tapping as the user does. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

    /**
     * IabHelper.ownedPurchases is static, so clearing it after each test keeps a purchase made in
     * one test from reaching the next.
     */
    @After
    public void unpay() {
        IabHelper.ownedPurchases.clear();
    }

    @Test
    public void playDealsThirteenCardsAndAskBeforeDiscardingAGameInProgress() {
        Table table = Table.start();
        table.screen.click(R.drawable.play_btn);
        // Thirteen is the highest bid, so the appearance of its button marks the bidding screen as
        // ready.
        assertTrue(Table.settleUntil(() -> table.bidButton(13) != null));
        List<String> hand = table.hand();
        assertEquals(13, hand.size());

        table.screen.click(R.drawable.leave_table_btn);
        table.screen.click(R.drawable.play_btn);
        assertTrue(table.screen.shows("You have a game in progress"));
        TextView prompt = Screen.views(TextView.class, table.screen.topDialog().getWindow().getDecorView()).get(0);
        assertTrue("the prompt ends above its buttons", prompt.getBottom() <= table.screen.image(R.drawable.yes_btn).getTop());
        table.screen.click(R.drawable.yes_btn);
        assertTrue(Table.settleUntil(() -> table.bidButton(13) != null));
        assertEquals(13, table.hand().size());
        // Answering Yes discards the old game, so the new thirteen-card hand must differ from the
        // one read before leaving.
        assertNotEquals("a new deal", hand, table.hand());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheBidButtonsStayAboveTheInstruction() {
        Table table = Table.start();
        table.screen.click(R.drawable.play_btn);
        assertTrue(Table.settleUntil(() -> table.bidButton(13) != null));
        // In landscape, the thirteen button must end at or above the instruction box's top edge,
        // so the two never overlap.
        assertTrue(table.bidButton(13).getBottom() <= table.screen.image(R.drawable.instruction_box).getTop());
    }

    @Test
    public void alwaysAskPromptsForTheDeckTypeAndDealsThatDeck() {
        Table table = Table.start(Partnership, AlwaysAsk, FiveHundred);
        table.screen.click(R.drawable.play_btn);
        // With AlwaysAsk, the deck type is picked after Play is tapped. The rules box then names
        // Mirror together with the Partnership type and the 500 limit given at start.
        table.choose("Mirror");
        table.playDeal(13);
        table.screen.click(R.drawable.rules_btn);
        assertTrue(table.screen.text(), table.screen.shows("Mirror. Partnership. 500"));
    }

    @Test
    public void nilTakesTwoTapsAndIsShownAsSouthsBid() {
        Table table = Table.start();
        table.screen.click(R.drawable.play_btn);
        assertTrue(Table.settleUntil(() -> table.bidButton(0) != null));
        // The first tap only selects nil, so the button must still exist afterwards. A second tap
        // on that button commits the bid and removes the bid buttons.
        table.bidButton(0).performClick();
        assertNotNull("one tap only selects", table.bidButton(0));
        table.bidButton(0).performClick();
        assertNull(table.bidButton(0));
        Table.settle();
        // (?s) lets .* cross the line breaks that text() writes between roots, and [^"]* forbids
        // any other text between the red bottom panel image and "0/0", which must be followed by
        // "0".
        assertTrue(table.screen.text(), table.screen.text().matches("(?s).*\\[red_panel_bottom\\][^\"]*\"0/0\" \"0\".*"));
        table.playDeal(0);
        // After the deal, a 0 must still follow the BID label and one number.
        assertTrue(table.screen.text(), table.screen.text().matches("(?s).*\"BID\" \"\\d+\" \"0\".*"));
    }

    @Test
    public void partnershipGameEndsAfterFourDealsAndNextGameDealsANewOne() {
        Table table = Table.start(Partnership, Standard, FourDeals);
        table.screen.click(R.drawable.play_btn);
        // Each deal ends on its round summary. Only the fourth summary offers Next Game, and the
        // earlier ones move on through Next Deal.
        for (int deal = 1; deal <= 4; deal++) {
            table.playDeal(4);
            assertTrue(table.screen.shows("\"ROUND " + deal + "\""));
            assertEquals(deal == 4, table.screen.image(R.drawable.next_game_btn) != null);
            if (deal < 4) table.screen.click(R.drawable.next_deal_btn);
        }
        assertNotNull(table.screen.image(R.drawable.main_menu_btn));
        // Next Game starts over with a fresh hand of thirteen cards and no round summary left on
        // screen.
        table.screen.click(R.drawable.next_game_btn);
        Table.settle();
        assertEquals(13, table.hand().size());
        assertFalse(table.screen.shows("ROUND"));
    }

    @Test
    public void soloGameAgainstRobotsEndsInAWinnerAndMainMenuReturnsToTheMenu() {
        Table table = Table.start(Solo, Standard, FourDeals);
        table.screen.click(R.drawable.play_btn);
        // The loop stops as soon as Next Game appears, and the assert inside fails the test if
        // that takes more than four deals.
        for (int deal = 1; table.screen.image(R.drawable.next_game_btn) == null; deal++) {
            assertTrue(deal <= 4);
            // From the second deal on, the previous summary is dismissed with Next Deal before the
            // next deal is played.
            if (deal > 1) table.screen.click(R.drawable.next_deal_btn);
            table.playDeal(3);
        }
        assertTrue(table.screen.text(), table.screen.shows("ROUND 4") && table.screen.shows("Won!"));
        table.screen.click(R.drawable.main_menu_btn);
        assertNull(table.screen.topDialog());
        assertTrue(table.screen.shows("Start a new Spades game"));
        // Going back to the menu after a finished game leaves nothing to resume.
        assertFalse(table.screen.shows("Resume"));
    }

    @Test
    public void lastRoundShowsTheFourCardsOfTheTrickJustTaken() {
        Table table = Table.start();
        table.screen.click(R.drawable.play_btn);
        table.playUntil(12, 3);
        assertTrue(Table.settleUntil(() -> table.screen.image(R.drawable.last_round_btn) != null));
        table.screen.click(R.drawable.last_round_btn);
        Table.settle();
        assertTrue(table.screen.topDialog() instanceof LastRoundDialog);
        assertTrue(table.screen.shows("won this trick."));
        // The dialog must hold exactly the four cards of the last trick, counted as CardView
        // instances under its window.
        assertEquals(4, Screen.views(CardView.class, table.screen.topDialog().getWindow().getDecorView()).size());
    }

    @Test
    public void leavingKeepsTheGameAndResumeBringsBackTheTable() {
        Table table = Table.start();
        table.screen.click(R.drawable.play_btn);
        table.playUntil(11, 3);
        List<String> hand = table.hand();
        table.screen.click(R.drawable.leave_table_btn);
        assertNull(table.screen.topDialog());
        assertTrue(table.screen.shows("Resume the game"));

        // Unlike Screen.click, performClick does not idle the main looper, so the hand is read
        // before any queued work runs.
        table.screen.image(R.drawable.resume_btn).performClick();
        // The table as saved, before the robots' replayed moves are shown.
        assertEquals(hand, table.hand());
        assertNotNull("last round is kept", table.screen.image(R.drawable.last_round_btn));
        table.playDeal(3);
    }

    /** The app's own clock is Robolectric's here, so days can pass between leaving and resuming. */
    @Test
    @Config(instrumentedPackages = {"com.telreno.spades.service.offline", "com.telreno.spades.view"})
    public void aGameLeftDaysAgoIsOfferedWithItsDate() {
        // Moves Robolectric's clock forward by the current wall-clock millis before the game is
        // saved, so the saved time is no earlier than the present.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        Table table = Table.start();
        table.screen.click(R.drawable.play_btn);
        table.screen.click(R.drawable.leave_table_btn);
        assertTrue(table.screen.text(), table.screen.shows("Resume the game you were just playing"));
        // Three days later, a new start must word the offer with the saved date instead of "just
        // playing".
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        Table later = Table.start();
        assertTrue(later.screen.text(), later.screen.shows("Resume the game you played on "));
    }
}
