/*
 * Checks what the online main menu shows after each login button, the toast after following on
 * Twitter, and how back and logout treat the saved "Mode" file. Each test begins with
 * Online.login, which returns once the logout button shows. Facebook login shows the like box and
 * the partner button; Google login shows neither. Back keeps the saved mode, while logout removes
 * it.
 */
package com.telreno.spades.online;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telreno.spades.R;
import com.telreno.spades.util.FileUtils;
import com.telreno.spades.view.ModeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in with each login system up to the online main menu, following on Twitter, logout and back. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void facebookReachesTheOnlineMenuWithItsBoxesAndTheLikeBox() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        // Each box must show; the failure message carries the screen text to show what was there
        // instead.
        for (int box : new int[] {R.drawable.play_btn, R.drawable.partner_btn, R.drawable.challenge_btn, R.drawable.more_btn,
                R.drawable.subscribe_btn, R.drawable.weekly_chart_btn, R.drawable.settings_btn}) {
            assertNotNull(app.screen.text(), app.screen.image(box));
        }
        assertTrue(app.screen.shows("Like us on Facebook"));
        assertTrue(app.screen.shows("You are logged in as Sam Player"));
    }

    @Test
    public void googleReachesTheOnlineMenuWithoutLikeOrFollowBox() throws Exception {
        Online app = Online.login(R.drawable.google_plus_btn);
        assertNotNull(app.screen.image(R.drawable.play_btn));
        // Google login gets the play button but no partner button.
        assertNull(app.screen.image(R.drawable.partner_btn));
        assertTrue(!app.screen.shows("Like us on Facebook") && !app.screen.shows("Follow us on Twitter"));
    }

    @Test
    public void followOnTwitterCountsTheFollower() throws Exception {
        Online app = Online.login(R.drawable.twitter_btn);
        assertTrue(app.screen.text(), app.screen.shows("Follow us on Twitter") && app.screen.shows("sam_player"));
        app.click(R.drawable.twitter_follow_btn);
        Online.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // Any count of other followers matches the pattern, so the test does not depend on the
        // server's follower total.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
                ShadowToast.getTextOfLatestToast().matches("You are now following examplecardgame with \\d+ others."));
    }

    @Test
    public void backShowsTheModeDialogAndLogoutForgetsTheMode() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        // Back leaves the menu for the mode dialog but keeps the "Mode" file written at login.
        app.click(R.drawable.back_btn);
        assertTrue(app.screen.topDialog() instanceof ModeDialog);
        assertNotNull(FileUtils.readFromFile(app.activity, "Mode"));

        // The player logs in again so that logout can be tried from the main menu; after it,
        // readFromFile finds no "Mode" entry.
        app.click(R.drawable.online_btn);
        app.click(R.drawable.facebook_btn);
        app.click(R.drawable.logout_btn);
        assertTrue(app.screen.topDialog() instanceof ModeDialog);
        assertNull(FileUtils.readFromFile(app.activity, "Mode"));
    }
}
