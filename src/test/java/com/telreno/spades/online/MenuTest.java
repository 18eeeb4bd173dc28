/*
 * Tests the online main menu's detail buttons, the chat setting and inviting a partner. The more
 * buttons open the ratings and leaderboard popups in turn. Turning chat off waits until the server
 * has answered before checking that the next table has no chat button. The partner test shortens
 * the server's partner wait, so the invitation runs out within seconds, and puts it back in
 * finally.
 */
package com.telreno.spades.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.ListView;

import com.telreno.spades.R;
import com.telreno.spades.view.LeaderBoardDetailsDialog;
import com.telreno.spades.view.SRCountdownPopup;
import com.telreno.spades.view.SROnlineSettingsPopup;
import com.telreno.spades.view.SRRatingsPopup;
import com.telreno.spades.view.SRSelectPartnerPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The online main menu's details, settings and partner invitation. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void ratingsAndLeaderboardDetails() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        // images lists matches from the top dialog down and in layout order, so index 0 is the
        // ratings button and index 1 the leaderboard button.
        app.images(R.drawable.more_btn).get(0).performClick();
        app.waitForDialog(SRRatingsPopup.class);
        assertTrue(app.screen.text(), app.screen.shows("Games played"));
        app.screen.topDialog().cancel();

        app.images(R.drawable.more_btn).get(1).performClick();
        app.waitForDialog(LeaderBoardDetailsDialog.class);
        assertTrue(app.screen.text(), app.screen.shows("East Robot"));
    }

    @Test
    public void turningChatOffIsSavedByTheServerAndTheNextTableHasNoChat() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.click(R.drawable.settings_btn);
        app.waitForDialog(SROnlineSettingsPopup.class).findViewById(R.id.chatBoxBtn).performClick();
        // getShownDialogs also keeps dialogs that were shown and later dismissed, so the condition
        // holds only once the "Changing setting..." progress dialog has appeared and closed again,
        // that is, once the server has answered; contentEquals is used because getMessage returns
        // a CharSequence.
        assertTrue(Online.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
                && "Changing setting...".contentEquals(shadowOf((ProgressDialog) dialog).getMessage()) && !dialog.isShowing())));
        assertTrue(app.screen.text(), app.screen.shows("Chat is disabled in Online games."));
        app.screen.topDialog().cancel();

        // The setting must carry over to a new table, where no chat button may show.
        app.click(R.drawable.play_btn);
        app.waitForImage(R.drawable.ready_btn);
        assertTrue(app.screen.text(), app.screen.image(R.drawable.chat_btn) == null);
    }

    @Test
    public void invitingAFacebookFriendAsPartnerStartsTheCountdownThatBackCancels() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        // 3000 ms makes the server stop waiting for the partner within seconds rather than the
        // 30000 ms set back in finally; the countdown still starts at 30.
        StandIns.game.partnerWaitMillis = 3000;
        try {
            app.click(R.drawable.partner_btn);
            ListView friends = app.waitForDialog(SRSelectPartnerPopup.class).findViewById(R.id.partnerList);
            friends.performItemClick(null, 1, 1);
            app.waitForDialog(SRCountdownPopup.class);
            assertTrue(app.screen.text(), app.screen.shows("Waiting for your partner to join.") && app.screen.shows("30"));

            // After back is pressed twice on the countdown, the invitation must end with the "did
            // not join" message, and OK returns to the menu.
            app.screen.topDialog().onBackPressed();
            app.screen.topDialog().onBackPressed();
            app.waitFor("Your partner did not join");
            app.click(R.drawable.ok_btn);
            app.waitForImage(R.drawable.partner_btn);
        } finally {
            StandIns.game.partnerWaitMillis = 30000;
        }
    }
}
