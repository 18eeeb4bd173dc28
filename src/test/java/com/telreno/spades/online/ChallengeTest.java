/*
 * Exercises online challenges through the app's own screens: creating one from the challenge menu,
 * and accepting, playing, resigning, ignoring and closing one that another player sends. Each test
 * first logs in with Online.login, which reaches the online main menu. A challenge from another
 * player is injected with Online.challengeFrom, which logs that player in and sends the challenge
 * on its own socket, addressed to the current access token as the opponent's login-system id. The
 * open helper then finds that challenge by opponent name in the menu's lists and opens its
 * summary, which the assertions read.
 */
package com.telreno.spades.online;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.facebook.AccessToken;
import com.telreno.spades.R;
import com.telreno.spades.view.GameDialog;
import com.telreno.spades.view.SRChallengeMenuPopup;
import com.telreno.spades.view.SRChallengeSummaryPopup;
import com.telreno.spades.view.SRSelectPartnerPopup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Challenges: the menu, creating one, its summary, and accepting, playing, resigning, ignoring and closing. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /** Opens the challenge menu's entry whose opponent has this name. */
    private static void open(Online app, String opponent) {
        // The challenge menu must be on top first; every ListView on screen is searched, and each
        // adapter item is read as a JSONObject whose "opponent" object holds the "name" to match.
        app.waitForDialog(SRChallengeMenuPopup.class);
        for (ListView list : app.screen.views(ListView.class)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (opponent.equals(((JSONObject) list.getAdapter().getItem(i)).optJSONObject("opponent").optString("name"))) {
                    list.performItemClick(null, i, i);
                    // Tapping the matching entry must bring up the summary popup, otherwise
                    // waitForDialog fails the test.
                    app.waitForDialog(SRChallengeSummaryPopup.class);
                    return;
                }
            }
        }
        // Reached when no list on screen holds that name; the screen text is included to show what
        // was listed instead.
        throw new AssertionError("no challenge with " + opponent + ": " + app.screen.text());
    }

    /**
     * The token, screen name and user id all come from the name, so the same name always gives the
     * same player and different names give different ones; the id is name.hashCode(), which may be
     * negative.
     */
    private static String twitter(String name) {
        return "Toauth_token=" + name + "&oauth_token_secret=s&user_id=" + name.hashCode() + "&screen_name=" + name;
    }

    @Test
    public void createAChallengeThenFindItsSummaryInTheMenu() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.click(R.drawable.challenge_btn);
        app.waitForDialog(SRChallengeMenuPopup.class);
        app.click(R.drawable.create_btn);
        app.waitForDialog(SRSelectPartnerPopup.class).<ListView>findViewById(R.id.partnerList).performItemClick(null, 1, 1);
        // The toast is the only sign that the challenge request reached the server.
        assertTrue(Online.until(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast())));
        // Closing the partner list and going back must reach the main menu, shown by the logout
        // button, before the challenge menu is opened again to see the new entry.
        app.screen.topDialog().cancel();
        app.click(R.drawable.back_btn);
        app.waitForImage(R.drawable.logout_btn);

        app.click(R.drawable.challenge_btn);
        open(app, "100002");
        assertTrue(app.screen.text(), app.screen.shows("You have challenged 100002. Play 4 deals"));
        assertTrue(app.screen.image(R.drawable.play_btn) != null && app.screen.image(R.drawable.resign_btn) != null);
    }

    @Test
    public void acceptPlayThenResign() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        Online.challengeFrom(twitter("alice"), AccessToken.getCurrentAccessToken().getToken());
        app.click(R.drawable.challenge_btn);
        open(app, "alice");
        assertTrue(app.screen.text(), app.screen.shows("You have been challenged by alice"));
        app.click(R.drawable.accept_btn);
        app.waitForDialog(GameDialog.class);
        app.click(R.drawable.ready_btn);
        app.bid();
        app.playCard();
        // Leaving the table after a single card keeps the challenge open, so its summary offers to
        // resume play.
        app.click(R.drawable.leave_table_btn);
        app.waitForDialog(SRChallengeSummaryPopup.class);
        assertTrue(app.screen.text(), app.screen.shows("Tap on Play to resume"));

        app.click(R.drawable.resign_btn);
        app.click(R.drawable.yes_btn);
        app.waitFor("You resigned in this challenge. You lost 10 points");
    }

    @Test
    public void ignoreThenCloseRemovesTheChallenge() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        Online.challengeFrom(twitter("bob"), AccessToken.getCurrentAccessToken().getToken());
        app.click(R.drawable.challenge_btn);
        open(app, "bob");
        app.click(R.drawable.ignore_btn);
        app.click(R.drawable.yes_btn);
        app.waitFor("You ignored this challenge");

        // OK closes the ignored challenge's summary and returns to the menu, which must no longer
        // list that challenger.
        app.click(R.drawable.ok_btn);
        app.waitForDialog(SRChallengeMenuPopup.class);
        assertFalse(app.screen.text(), app.screen.shows("bob"));
    }
}
