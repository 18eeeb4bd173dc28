/*
 * These tests drive a logged-in online session through table play against the game server: a full
 * deal ending on the score details, a PlayerLeft event arriving mid-trick, a chat message, and
 * rating a seated player. Each test logs in on its own through Online.login and then acts through
 * that helper's screen, activity, clicks and waits.
 */
package com.telreno.spades.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telreno.spades.R;
import com.telreno.spades.view.CardView;
import com.telreno.spades.view.GameDialog;
import com.telreno.spades.view.PlayerRatingsDialog;
import com.telreno.spades.view.SRChatPopup;
import com.telreno.spades.view.SRScoreDetailsPopup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An online table against the stand-in game server: a deal played out, chat, and a player's ratings. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    @Test
    public void readyBidPlayATrickReachTheScoresAndLeave() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.sitAndGetReady();
        app.bid();
        app.playCard();
        // The loop below starts only after the last-round button has appeared.
        app.waitForImage(R.drawable.last_round_btn);
        while (!(app.screen.topDialog() instanceof SRScoreDetailsPopup)) {
            app.playCard();
            // After each card the test waits until the round has ended or it is this player's turn
            // again, so the next playCard runs at a point where a card can be played.
            Online.until(() -> app.screen.topDialog() instanceof SRScoreDetailsPopup || app.screen.shows("card you want to play"));
        }
        // The screen text is passed as the failure message, so a failing assertion shows what was
        // actually displayed.
        assertTrue(app.screen.text(), app.screen.shows("ROUND 1"));
        // The score popup is dismissed first so that the leave click reaches the table screen
        // under it.
        app.screen.topDialog().cancel();
        app.click(R.drawable.leave_table_btn);
        app.waitForImage(R.drawable.logout_btn);
        // The logout button and the missing GameDialog together show that leaving returned the app
        // to the main screen.
        assertTrue(!(app.screen.topDialog() instanceof GameDialog));
    }

    @Test
    public void aPlayerLeavingWaitsForTheCardInFlightAndPlayGoesOn() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.sitAndGetReady();
        app.bid();
        app.playCard();
        // The text is captured right after the card is played, so the equality check below shows
        // that firing PlayerLeft changes nothing on screen at once.
        String shown = app.screen.text();
        app.activity.fireEvent(new JSONObject().put("eventName", "PlayerLeft").put("position", 1));
        assertEquals("the seat is cleared after the card's move", shown, app.screen.text());
        // The seat change appears only later, and play then comes back round to this player.
        assertTrue(Online.until(() -> app.screen.shows("[green_profile_icon]")));
        app.waitFor("card you want to play");
    }

    @Test
    public void chatIsEchoedAtTheTable() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.click(R.drawable.play_btn);
        app.click(R.drawable.chat_btn);
        SRChatPopup chat = app.waitForDialog(SRChatPopup.class);
        ((EditText) chat.findViewById(R.id.chatEditTxt)).setText("Good luck all");
        app.click(R.drawable.send_btn);
        // The sent line must appear on the table screen after the server echoes it back.
        app.waitFor("Good luck all");
    }

    @Test
    public void tappingAPlayerShowsTheRatingsAndAThumbsUpIsKept() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.click(R.drawable.play_btn);
        app.waitForImage(R.drawable.ready_btn);
        // The first happy green smiley is tapped as a seated player's picture, which opens that
        // player's ratings.
        app.images(R.drawable.smiley_happy_green).get(0).performClick();
        app.waitForDialog(PlayerRatingsDialog.class);
        assertTrue(app.screen.text(), app.screen.shows("Robot") && app.screen.shows("1000"));
        app.click(R.drawable.thumbs_up);
        // The confirmation text shows that the thumbs-up was accepted.
        app.waitFor("You prefer this player.");
    }
}
