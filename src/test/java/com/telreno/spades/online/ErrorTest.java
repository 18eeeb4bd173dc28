/*
 * Checks that failures of the login server and of the game server show their error dialogs, and
 * that Retry or Cancel leads on from them. An unreachable login server comes from pointing the
 * spades.loginUrl system property at a loopback port whose socket is already closed; game-server
 * failures come from StandIns.game.shutDown or a raised minAppVersion. Each test puts the changed
 * property or field back in finally, so later tests start from the usual settings.
 */
package com.telreno.spades.online;

import static org.junit.Assert.assertTrue;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.view.GameDialog;
import com.telreno.spades.view.ModeDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The error dialogs of the online login and of the game server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

    @Test
    public void noLoginServerAnsweringOffersRetry() throws Exception {
        StandIns.start();
        String loginUrl = System.getProperty("spades.loginUrl");
        // Port 0 lets the system pick a free port; try-with-resources closes the socket before the
        // app tries to connect to it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("spades.loginUrl", "https://127.0.0.1:" + closed.getLocalPort());
        }
        Online app;
        try {
            // Online.of is used instead of Online.login, since login waits for the main menu,
            // which this test must not reach.
            app = Online.of(Robolectric.buildActivity(SRActivity.class).setup().get());
            app.click(R.drawable.online_btn);
            app.click(R.drawable.facebook_btn);
            app.waitFor("Unable to connect to Spades Reflex Servers.");
        } finally {
            // The URL is restored before Retry is tapped, so the retry reaches the working login
            // server and ends at the main menu.
            System.setProperty("spades.loginUrl", loginUrl);
        }
        app.click(R.drawable.retry_btn);
        app.waitForImage(R.drawable.logout_btn);
    }

    @Test
    public void anEmptyGameServerListOffersRetry() throws Exception {
        Online app = Online.login(R.drawable.google_plus_btn);
        // After the shutdown, logging out and in again finds no game server; StandIns.start runs
        // it again just before Retry.
        StandIns.game.shutDown("Restarting");
        app.click(R.drawable.logout_btn);
        app.click(R.drawable.online_btn);
        app.click(R.drawable.google_plus_btn);
        app.waitFor("Unable to connect to any of our game servers.");
        StandIns.start();
        app.click(R.drawable.retry_btn);
        app.waitForImage(R.drawable.logout_btn);
    }

    @Test
    public void anOlderAppIsAskedToUpdateAndCancelLogsOut() throws Exception {
        StandIns.start();
        // A minimum version above the app's own makes the server ask for an update; Cancel must
        // lead back to the mode dialog.
        StandIns.game.minAppVersion = "9.0.0";
        try {
            Online app = Online.of(Robolectric.buildActivity(SRActivity.class).setup().get());
            app.click(R.drawable.online_btn);
            app.click(R.drawable.facebook_btn);
            app.waitFor("Your application needs to be updated. Please update now.");
            app.click(R.drawable.cancel_btn);
            assertTrue(app.screen.topDialog() instanceof ModeDialog);
        } finally {
            StandIns.game.minAppVersion = "6.2.0";
        }
    }

    @Test
    public void aServerAboutToCloseShowsItsReason() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        app.click(R.drawable.play_btn);
        app.waitForDialog(GameDialog.class);
        try {
            // The shutdown happens while the player is at the table, and its reason must appear
            // together with a Retry button.
            StandIns.game.shutDown("The server restarts for maintenance.");
            app.waitFor("The server restarts for maintenance.");
            assertTrue(app.screen.image(R.drawable.retry_btn) != null);
        } finally {
            StandIns.start();
        }
    }
}
