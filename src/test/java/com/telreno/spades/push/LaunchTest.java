/*
 * These tests start SRActivity with a saved Online mode and Facebook login and an intent carrying
 * notification extras, as when a notification is tapped, and check the dialog each notification
 * type ends on. A second test starts the app while it is saved as Offline, using a Facebook app
 * request link, and checks that the app switches to Online with Facebook and joins the inviter's
 * table. OtherPlayer clients create the invitation and the challenge on the game server
 * beforehand, so the extras carry real ids, and the inviter's GameState confirms each join.
 */
package com.telreno.spades.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.service.Interaction.LoginSystem;
import com.telreno.spades.service.Interaction.Mode;
import com.telreno.spades.view.GameDialog;
import com.telreno.spades.view.SRChallengeSummaryPopup;
import com.telreno.spades.view.SRWeeklyChartPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

/** The app started from a tapped notification (extras) or from a Facebook request link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        // Reset after the servers start, so that each test's pushes reach only the activities it
        // launches itself.
        Apps.freshProcess();
    }

    /**
     * Keys and values alternate: ("notificationType", "OnlinePlayerCount", "count", "3") yields
     * two string extras. An odd number of strings throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Intent notification(String... pairs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SRActivity.class);
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return intent;
    }

    /** Starts the saved-online app with the intent and waits for the dialog it should end on. */
    private static void launch(Intent intent, Class<? extends Dialog> shows) {
        ActivityController<SRActivity> app = Apps.start(Mode.Online, LoginSystem.Facebook, intent);
        Screen screen = new Screen(app.get());
        // A null dialog class means the launch should settle on the main screen, recognised by the
        // logout button. Otherwise the top dialog must become an instance of that class before
        // Screen.waitFor gives up.
        assertTrue(screen.text(), Screen.waitFor(() -> shows == null ? screen.image(R.drawable.logout_btn) != null : shows.isInstance(screen.topDialog())));
        // Each launch takes its activity through its whole life cycle before the next launch in
        // the same test builds a new one.
        app.pause().stop().destroy();
    }

    @Test
    public void notificationExtrasAtStartOpenWhatEachTypeNames() throws Exception {
        OtherPlayer other = new OtherPlayer("Toauth_token=e&oauth_token_secret=f&user_id=73&screen_name=Carol");
        // The invitation and the challenge both name the id the app logs in as, which gives the
        // notifications below ids the server knows.
        String invitationId = other.act("StartPrivateTable", "friendLoginSystemId", "100001", "PrivateTableStarted").optString("invitationId");
        String challengeId = other.act("CreateChallenge", "opponentLoginSystemId", "100001", "ChallengeCreated").optString("challengeId");

        // An unknown notification type opens nothing and leaves the app on the main screen.
        launch(notification("notificationType", "SomethingNew"), null);
        launch(notification("notificationType", "WeeklyChartReady", "weeklyChartDate", "20240107"), SRWeeklyChartPopup.class);
        launch(notification("notificationType", "OnlinePlayerCount", "count", "3"), GameDialog.class);
        launch(notification("notificationType", "PartnerInvitation", "invitationId", invitationId), GameDialog.class);
        // A "2" key under players shows that the launched app took a seat at the inviter's table.
        assertTrue(other.await("GameState").optJSONObject("players").has("2"));
        launch(notification("notificationType", "ChallengeStateChange", "challengeId", challengeId), SRChallengeSummaryPopup.class);
        other.close();
    }

    @Test
    public void requestLinkForcesOnlineFacebookAndJoinsTheInvitation() throws Exception {
        OtherPlayer inviter = new OtherPlayer("Toauth_token=g&oauth_token_secret=h&user_id=74&screen_name=Dave");
        String invitationId = inviter.act("StartPrivateTable", "friendLoginSystemId", "100001", "PrivateTableStarted").optString("invitationId");
        // The result is null when the callback never succeeded, and the assertion below catches
        // that.
        String requestId = facebookRequest(invitationId);
        assertNotNull(requestId);

        // The saved mode is Offline with no login system, so only the link's request_ids query can
        // bring the app online.
        ActivityController<SRActivity> app = Apps.start(Mode.Offline, null,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/?request_ids=" + requestId)));
        assertTrue(Screen.waitFor(() -> new Screen(app.get()).topDialog() instanceof GameDialog));
        // The link overrides the saved choices: the activity now reports Online mode and Facebook
        // login.
        assertEquals(Mode.Online, app.get().getMode());
        assertEquals(LoginSystem.Facebook, app.get().getLoginSystem());
        assertTrue(inviter.await("GameState").optJSONObject("players").has("2"));
        inviter.close();
    }

    /** The inviter's Facebook app request to Sam Player, carrying the invitation id; answers its request id. */
    private static String facebookRequest(String invitationId) {
        // A one-element array lets the anonymous callback store the id, because a captured local
        // variable must be effectively final.
        String[] requestId = new String[1];
        GameRequestDialog dialog = new GameRequestDialog(null);
        dialog.registerCallback(null, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                requestId[0] = result.getRequestId();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // The invitation id travels as the request's data, and the request is sent to the id the
        // app logs in as.
        dialog.show(new GameRequestContent.Builder().setData(invitationId).setTo("100001").build());
        // Posted work runs before the array is read, so a successful callback has already filled
        // it in.
        Screen.idle();
        return requestId[0];
    }
}
