// Stand-in for the In-app Billing v3 helper IabHelper: billing answers unpaid. Only test code may
// add to ownedPurchases, so that queries find those purchases; consuming one removes it.
package com.telreno.spades.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    /** Purchases owned by the user; empty unless a test adds some. Main thread only. */
    public static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    public boolean mSetupDone = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * The real helper binds to the billing service and reports later; here setup succeeds at once,
     * before startSetup returns.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (Purchase purchase : ownedPurchases) {
                    inventory.addPurchase(purchase);
                }
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * The real helper opens Google Play's purchase screen; here every purchase ends as canceled,
     * with no Purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ownedPurchases.remove(purchase);
                listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
