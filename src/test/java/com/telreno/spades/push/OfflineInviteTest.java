/*
 * The app is started offline, and SROfflineTrackerClient keeps sending offline invites until the
 * invite dialog appears or the app logs that it ignored one. The tests cover pressing Later, which
 * suppresses invites afterwards, including one retried through the next saved login host; the
 * ignore-invitations setting; and joining a table, which switches the app to Online. Purchases
 * added to the static IabHelper.ownedPurchases are cleared after each test so that ownership does
 * not leak into the next one.
 */
package com.telreno.spades.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.online.Online;
import com.telreno.spades.service.SROfflineTrackerClient;
import com.telreno.spades.util.BuildUtils;
import com.telreno.spades.util.IabHelper;
import com.telreno.spades.util.Purchase;
import com.telreno.spades.view.GameDialog;

import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;

/** An offline player invited to play online when an online table waits for players. */
@RunWith(RobolectricTestRunner.class)
public class OfflineInviteTest {
    /**
     * The dialog puts a player count in front of this text, and the regex in the first test checks
     * that count.
     */
    private static final String INVITE = "players are playing Offline right now. Wouldn't you all rather play Online with each other?";

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void ownNothing() {
        // ownedPurchases is static and would otherwise keep the premium purchase of the settings
        // test for later tests.
        IabHelper.ownedPurchases.clear();
    }

    /**
     * An online table of another app waits for players and tells the tracker so, with the app's
     * own tracker client, until the condition holds: the tracker may not have counted this
     * offline player yet.
     */
    private static boolean inviteUntil(SRActivity app, BooleanSupplier condition) throws InterruptedException {
        // There are up to 20 sends, and after each one the condition is polled every 20 ms for 500
        // ms, which gives about 20 × 500 ms = 10 s in the worst case. The method returns true as
        // soon as the condition holds.
        for (int i = 0; i < 20; i++) {
            new SROfflineTrackerClient(app).sendOfflineInvite();
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                // Idling the main looper on every poll lets the app's delivered reply reach the UI
                // before the condition is checked.
                Screen.idle();
                if (condition.getAsBoolean()) return true;
            }
        }
        return false;
    }

    private static long logged(String message) {
        // Log entries from earlier steps remain, so the tests compare a count taken before an
        // action with a count taken after it.
        return ShadowLog.getLogsForTag("SRActivity").stream().filter(log -> log.msg.startsWith(message)).count();
    }

    @Test
    public void offlinePlayerIsInvitedAndLaterSuppressesInvitesForTheIgnoreInterval() throws Exception {
        SRActivity app = Apps.offline();
        Screen screen = new Screen(app);
        assertTrue(inviteUntil(app, () -> screen.shows(INVITE)));
        // (?s) lets . match across line breaks. The count must be 1 or more with no leading zero,
        // and it is followed by the invite text and then the join and later buttons.
        assertTrue(screen.text(), screen.text().matches("(?s).*\"[1-9]\\d* " + Pattern.quote(INVITE) + "\" \\[join_table_btn\\] \\[later_btn\\].*"));

        screen.click(R.drawable.later_btn);
        assertFalse(screen.shows(INVITE));
        long ignored = logged("Ignoring message received");
        // After Later, a new invite is only logged as ignored and no dialog is shown.
        assertTrue(inviteUntil(app, () -> logged("Ignoring message received") > ignored));
        assertFalse(screen.shows(INVITE));

        // An invite whose first saved login host has no tracker is sent through the next one a
        // second later.
        try (OutputStream urls = app.openFileOutput("newLoginUrls", Context.MODE_PRIVATE)) {
            urls.write("https://127.0.0.2:8443\n".getBytes());
        }
        long before = logged("Ignoring message received");
        new SROfflineTrackerClient(app).sendOfflineInvite();
        // Each pass sleeps 50 ms of real time and advances the main looper by 100 ms. Fifteen
        // passes give 1.5 s of looper time, which is enough to reach a retry posted one second
        // later.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A rise in the ignored count shows that the retried invite got through the second host
        // and was still suppressed by the earlier Later.
        assertTrue(Screen.waitFor(() -> logged("Ignoring message received") > before));
    }

    @Test
    public void ignoreInvitationsSettingSuppressesInvites() throws Exception {
        // The premium purchase is owned before Apps.offline builds the activity, so the app finds
        // it from its first start.
        IabHelper.ownedPurchases.add(new Purchase(BuildUtils.getOfflinePremiumSku(), "order-2"));
        SRActivity app = Apps.offline();
        Screen screen = new Screen(app);
        screen.click(R.drawable.settings_btn);
        screen.topDialog().findViewById(R.id.ignoreInvitationBoxBtn).performClick();
        assertTrue(screen.shows("Invitations from Online players are ignored."));
        screen.click(R.drawable.back_btn);
        // With settings closed and no dialog left on top, an invite dialog would have been the top
        // dialog if it had been shown.
        assertTrue(screen.text(), screen.topDialog() == null);

        long ignored = logged("Ignoring invitation!");
        // With the setting on, each invite logs "Ignoring invitation!" instead of the message that
        // follows Later.
        assertTrue(inviteUntil(app, () -> logged("Ignoring invitation!") > ignored));
        assertFalse(screen.shows(INVITE));
    }

    @Test
    public void joinTableSwitchesToOnlineAndJoinsATableAfterTheMainScreen() throws Exception {
        SRActivity app = Apps.offline();
        Screen screen = new Screen(app);
        assertTrue(inviteUntil(app, () -> screen.shows(INVITE)));

        screen.click(R.drawable.join_table_btn);
        screen.click(R.drawable.facebook_btn);
        // Online.of wraps the already running activity, so the wait sees the table that opens
        // after login.
        Online.of(app).waitForDialog(GameDialog.class);
        assertTrue(screen.text(), screen.shows("ONLINE"));
    }
}
