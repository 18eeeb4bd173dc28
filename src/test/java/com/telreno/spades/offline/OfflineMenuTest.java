/*
 * Checks the offline main menu and its popups by tapping. It covers the menu's three boxes and the
 * Back route to the mode choice, the statistics tables, and how Premium Settings behave when
 * unpaid and when paid, including whether a change survives a new start.
 */
package com.telreno.spades.offline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.telreno.spades.R;
import com.telreno.spades.util.IabHelper;
import com.telreno.spades.util.Purchase;
import com.telreno.spades.view.ModeDialog;
import com.telreno.spades.view.SRStatsPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline main menu and its Statistics and Premium Settings boxes. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMenuTest {

    /**
     * Owned purchases live in a static list, so clearing the list after each test keeps the paid
     * test from making later tests paid.
     */
    @After
    public void unpay() {
        IabHelper.ownedPurchases.clear();
    }

    @Test
    public void menuOffersPlayStatsAndSettingsAndBackReturnsToTheModeChoice() {
        Table table = Table.start();
        assertTrue(table.screen.shows("\"Play\"") && table.screen.shows("\"Statistics\"")
                && table.screen.shows("\"Premium Settings\""));
        // A first start has no saved game, so no Resume box is offered.
        assertFalse(table.screen.shows("Resume"));
        table.screen.click(R.drawable.back_btn);
        assertTrue(table.screen.topDialog() instanceof ModeDialog);
    }

    @Test
    public void statsPopupShowsThePartnershipAndSoloTables() {
        Table table = Table.start();
        table.screen.click(R.drawable.stats_btn);
        assertTrue(table.screen.topDialog() instanceof SRStatsPopup);
        String text = table.screen.text();
        // The order in the regex requires the partnership table to come before the solo table, and
        // each must start at zero wins.
        assertTrue(text, text.matches("(?s).*\"Partnership\" \"Wins\" \"0 \\(0 %\\)\".*\"Successful team bids\".*"
                + "\"Solo\" \"Wins\" \"0 \\(0 %\\)\".*\"Successful solo bids\".*"));
    }

    @Test
    public void unpaidSettingsOfferPurchaseOrRevertAndSaveNothing() {
        Table table = Table.start();
        table.screen.click(R.drawable.settings_btn);
        Dialog popup = table.screen.topDialog();
        // The nil button is tapped directly on the popup. Leaving with Back then asks the user to
        // purchase or revert.
        popup.findViewById(R.id.nilBidBtn).performClick();
        table.screen.click(R.drawable.back_btn);
        assertTrue(table.screen.shows("unless you purchase premium"));
        table.screen.click(R.drawable.purchase_btn);
        // Purchase leaves the popup open, and with no owned purchase its Purchase button still
        // shows.
        assertTrue(popup.isShowing());
        assertNotNull("still unpaid", table.screen.image(R.drawable.purchase_btn));

        table.screen.click(R.drawable.back_btn);
        table.screen.click(R.drawable.revert_btn);
        assertFalse(popup.isShowing());
        // Revert closes the popup. A new start still reports nil bids as enabled, so the tapped
        // change was never saved.
        Table next = Table.start();
        next.screen.click(R.drawable.settings_btn);
        assertTrue(next.screen.shows("Nil bids are enabled"));
    }

    @Test
    public void paidSettingsSaveTheSoundSwitchWhichIsOnAtOnceAndAtTheNextStart() {
        // The premium purchase is owned before the start, so the settings open without a Purchase
        // button.
        IabHelper.ownedPurchases.add(new Purchase("com.telreno.spades.offline.premium", "order-1"));
        Table table = Table.start();
        table.screen.click(R.drawable.settings_btn);
        assertNull("paid", table.screen.image(R.drawable.purchase_btn));
        table.screen.topDialog().findViewById(R.id.soundBoxBtn).performClick();
        assertTrue(table.activity.getSoundManager().isSoundOn());
        table.screen.click(R.drawable.back_btn);
        // A paid user leaves settings with no prompt, and the next start shows that the sound
        // switch was saved.
        assertNull(table.screen.topDialog());

        Table next = Table.start();
        assertTrue(next.activity.getSoundManager().isSoundOn());
        next.screen.click(R.drawable.settings_btn);
        assertTrue(next.screen.shows("Sound is enabled"));
    }
}
