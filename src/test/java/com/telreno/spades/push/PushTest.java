/*
 * Each push calls SRFirebaseMessagingService.onMessageReceived directly with a RemoteMessage built
 * from data pairs and an optional notification body. The tests check the dialog each
 * notificationType produces in an online or offline app. OtherPlayer clients create the private
 * table and the challenge first, so the pushes refer to ids the game server knows. The last test
 * has another client register a different device token under the same login, then checks that
 * SRFirebaseInstanceIdService.onTokenRefresh replaces it with FirebaseInstanceId's token.
 */
package com.telreno.spades.push;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.telreno.spades.R;
import com.telreno.spades.Screen;
import com.telreno.spades.online.Online;
import com.telreno.spades.service.SRFirebaseInstanceIdService;
import com.telreno.spades.service.SRFirebaseMessagingService;
import com.telreno.spades.view.GameDialog;
import com.telreno.spades.view.GenericDialog;
import com.telreno.spades.view.SRChallengeSummaryPopup;
import com.telreno.spades.view.SRWeeklyChartPopup;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.StandIns;

/** Push messages delivered through the Firebase stand-in's service, for each type. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        Apps.freshProcess();
    }

    /** Delivers a push with the data pairs and an optional notification body, as FCM does. */
    static void push(String body, String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Keys and values alternate; an odd number of strings throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // A new service is created for each message and destroyed after it.
        ServiceController<SRFirebaseMessagingService> service = Robolectric.buildService(SRFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage(data, body));
        service.destroy();
        // Idling lets the UI work the service posted run before the assertions.
        Screen.idle();
    }

    @Test
    public void weeklyChartReadyAsksThenShowsTheChartAfterTheOnlineMainScreen() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        Screen screen = app.screen;
        push(null, "notificationType", "SomethingNew");
        // An unknown type produces no dialog.
        assertNull(screen.text(), screen.topDialog());

        push(null, "notificationType", "WeeklyChartReady", "weeklyChartDate", "20240107");
        // Screen.text renders a dialog's message and then its button labels, each in quotes.
        app.waitFor("\"Online games Weekly chart is ready for Jan 07. Do you want to see it now?\" \"Yes\" \"No\"");
        Apps.press(screen, BUTTON_POSITIVE);
        app.waitForDialog(SRWeeklyChartPopup.class);
        assertTrue(screen.text(), screen.text().contains("Weekly chart for week ending on"));
    }

    @Test
    public void onlinePlayerCountInvitesAnOfflinePlayer() {
        Screen screen = new Screen(Apps.offline());
        // The pushed count becomes the number at the start of the invite text.
        push(null, "notificationType", "OnlinePlayerCount", "count", "7");
        assertTrue(screen.topDialog() instanceof GenericDialog);
        assertTrue(screen.text(), screen.shows("\"7 players are playing Offline right now. Wouldn't you all rather play Online with each other?\" [join_table_btn] [later_btn]"));
    }

    @Test
    public void partnerInvitationYesJoinsTheInvitersTable() throws Exception {
        OtherPlayer inviter = new OtherPlayer("Toauth_token=a&oauth_token_secret=b&user_id=71&screen_name=Alice");
        String invitationId = inviter.act("StartPrivateTable", "friendLoginSystemId", "100001", "PrivateTableStarted").optString("invitationId");
        Online app = Online.login(R.drawable.facebook_btn);
        Screen screen = app.screen;

        push(null, "notificationType", "PartnerInvitation", "invitationId", invitationId, "otherUserName", "Alice");
        app.waitFor("\"Alice wants to be your partner in an Online game right now. Do you want to join?\" \"Yes\" \"No\"");
        Apps.press(screen, BUTTON_POSITIVE);
        app.waitForDialog(GameDialog.class);
        // The inviter's GameState gains seat "2" once Yes has joined its table.
        assertTrue(inviter.await("GameState").optJSONObject("players").has("2"));
        inviter.close();
    }

    @Test
    public void challengeStateChangeOffersOkForFinishedStatesAndOpenOrLaterOtherwise() throws Exception {
        OtherPlayer challenger = new OtherPlayer("Toauth_token=c&oauth_token_secret=d&user_id=72&screen_name=Bob");
        String challengeId = challenger.act("CreateChallenge", "opponentLoginSystemId", "100001", "ChallengeCreated").optString("challengeId");
        // The challenge already exists on the server before this app logs in, and the challenger's
        // connection is closed.
        challenger.close();
        Online app = Online.login(R.drawable.facebook_btn);
        Screen screen = app.screen;

        for (String status : new String[] {"IGNORED", "FINISHED", "RESIGNED"}) {
            // The notification body becomes the dialog's message.
            push("Bob's challenge is " + status, "notificationType", "ChallengeStateChange", "challengeId", challengeId, "acceptStatus", status);
            app.waitFor("\"Bob's challenge is " + status + "\" \"Ok\"");
            AlertDialog dialog = (AlertDialog) screen.topDialog();
            // For these finished states the negative button is not visible, so only Ok is offered.
            assertFalse(dialog.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }
        push("Bob challenged you", "notificationType", "ChallengeStateChange", "challengeId", challengeId, "acceptStatus", "WAITING");
        app.waitFor("\"Bob challenged you\" \"Open\" \"Later\"");
        AlertDialog later = (AlertDialog) screen.topDialog();
        // Later must close that dialog.
        Apps.press(screen, BUTTON_NEGATIVE);
        assertFalse(later.isShowing());

        // The positive button is then pressed on whatever dialog is on top, and the challenge
        // summary must follow.
        Apps.press(screen, BUTTON_POSITIVE);
        app.waitForDialog(SRChallengeSummaryPopup.class);
        assertTrue(screen.text(), screen.shows("Bob"));
        assertTrue(screen.text(), screen.image(R.drawable.accept_btn) != null);
    }

    @Test
    public void tokenRefreshAtATableSendsTheTokenToTheGameServer() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        Screen screen = app.screen;
        screen.click(R.drawable.play_btn);
        app.waitForDialog(GameDialog.class);
        // The second connection logs in with the same Facebook token as the app and registers a
        // different device token, so that the refresh below can be seen replacing it.
        OtherPlayer samsTablet = new OtherPlayer("Fmade-up-facebook-token");
        samsTablet.act("UpdateFirebaseDeviceToken", "deviceToken", "sams-tablet-token");
        // StandIns.game.deviceToken looks up the device token stored for that login token.
        assertTrue(Screen.waitFor(() -> "sams-tablet-token".equals(StandIns.game.deviceToken("made-up-facebook-token"))));
        samsTablet.close();

        ServiceController<SRFirebaseInstanceIdService> service = Robolectric.buildService(SRFirebaseInstanceIdService.class).create();
        service.get().onTokenRefresh();
        service.destroy();
        // The server must now hold FirebaseInstanceId's current token in place of the one the
        // other client registered.
        assertTrue(Screen.waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(StandIns.game.deviceToken("made-up-facebook-token"))));
    }
}
