/*
 * The test logs in online, reads the coin count from the Coins box, and taps subscribe while
 * billing owns nothing; it checks that nothing changes. It then owns the coins SKU and builds a
 * new activity, which completes the purchase, consumes it and thanks the player with the new
 * total. @After empties the static owned-purchase list.
 */
package com.telreno.spades.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.online.Online;
import com.telreno.spades.util.BuildUtils;
import com.telreno.spades.util.IabHelper;
import com.telreno.spades.util.Purchase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Buying coins from the Coins box; billing answers unpaid unless the test owns a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void ownNothing() {
        IabHelper.ownedPurchases.clear();
    }

    @Test
    public void unpaidPurchaseEndsQuietlyAndAPaidOneSubscribesAtTheLoginServer() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        SRActivity activity = app.activity;
        Screen screen = app.screen;
        TextView coinsBody = activity.findViewById(R.id.subscriptionBoxBody);
        // group() keeps the whole "You have N" text for comparison later, and group(1) holds N.
        Matcher coins = Pattern.compile("You have (\\d+)").matcher(coinsBody.getText());
        assertTrue(coinsBody.getText().toString(), coins.find());

        screen.click(R.drawable.subscribe_btn);
        assertFalse(screen.topDialog() instanceof ProgressDialog);
        assertFalse(screen.text(), screen.shows("Thank you"));
        // The box still begins with the same "You have N", so the unpaid attempt added no coins.
        assertTrue(coinsBody.getText().toString().startsWith(coins.group()));

        // The purchase is owned before the new activity is built, so its startup finds it.
        IabHelper.ownedPurchases.add(new Purchase(BuildUtils.getSku(), "order-1"));
        Online next = Online.of(Robolectric.buildActivity(SRActivity.class).setup().get());
        Screen nextScreen = next.screen;
        // The purchase adds 365 coins, so a balance of 1000 is expected to become 1365.
        int bought = Integer.parseInt(coins.group(1)) + 365;
        next.waitFor("Thank you for purchasing Coins. You now have " + bought + " coins.");
        // An empty list shows that the app consumed the purchase.
        assertTrue(IabHelper.ownedPurchases.isEmpty());

        nextScreen.click(R.drawable.ok_btn);
        next.waitFor("You have " + bought + " coins left.");
        assertNotNull(nextScreen.image(R.drawable.logout_btn));
        // After OK the app is on the main screen and the thanks message is gone.
        assertFalse(nextScreen.shows("Thank you"));
    }
}
