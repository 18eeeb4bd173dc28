/*
 * Wraps an IabHelper billing client for one activity: the constructor starts setup, the query
 * methods check ownership of the subscription SKU and the offline-premium SKU, and the purchase
 * methods launch the buy flow and push results into UI objects. A query requested before setup has
 * finished is stored in postSetup, and the setup callback posts it through a Handler. Found or
 * newly bought subscriptions go through addSubscription to SRLoginHelper, which receives this
 * helper. The owning activity must forward onActivityResult so purchase flows can finish, and must
 * call onDestroy to dispose the client.
 */
package com.telreno.spades.util;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.telreno.spades.SRActivity;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.service.online.SRLoginHelper;
import com.telreno.spades.view.SROfflineSettingsPopup;
import com.telreno.spades.view.SubscriptionBox;

import java.util.Collections;

public class SRInAppPurchaseHelper {
    private static final String TAG = SRInAppPurchaseHelper.class.getSimpleName();
    /**
     * Both SKUs are read once from BuildUtils when the class loads, and are shared by every
     * instance.
     */
    private static final String sku = BuildUtils.getSku();
    private static final String offlinePremiumSku = BuildUtils.getOfflinePremiumSku();

    private final SRActivity activity;
    private final String base64EncodedPublicKey;
    private final IabHelper mHelper;
    /**
     * Holds the one query waiting for setup to finish. Each query method that runs before setup
     * replaces it, so only the most recent deferred query runs. It stays null when nothing was
     * requested early.
     */
    private Runnable postSetup;

    public SRInAppPurchaseHelper(final SRActivity activity) {
        base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        this.activity = activity;
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure postSetup is never run, so any deferred query is dropped and its
                // popup or box is never updated.
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                } else {
                    Log.d(TAG, "In-app Billing is set up OK");
                    if (postSetup != null) {
                        // The Handler binds to the looper of the thread running this callback, so
                        // postSetup runs later on that thread rather than inside the callback.
                        Handler handler = new Handler();
                        handler.post(postSetup);
                    }
                }
            }
        });
    }

    /**
     * Marks the popup as purchased when the offline-premium SKU is owned. It only ever sets true,
     * so an unowned SKU leaves the popup's status as it was.
     */
    public void queryPurchase(final SROfflineSettingsPopup offlineSettingsPopup) {
        final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess()) {
                    Log.d(TAG, "In-app Billing is set up OK");
                    Purchase purchase = inv.getPurchase(offlinePremiumSku);
                    if (purchase != null) {
                        Log.d(TAG, "Purchase Order Id: " + purchase.getOrderId());
                        offlineSettingsPopup.setPurchaseStatus(true);
                    }
                } else {
                    Log.d(TAG, "In-app unable to query: " + result);
                }
            }
        };
        // Reads the helper's setup flag directly to choose between querying now and deferring
        // through postSetup.
        if (mHelper.mSetupDone) {
            // The true flag asks for SKU details as well, and the single-item list limits the
            // query to this one SKU.
            mHelper.queryInventoryAsync(true, Collections.singletonList(offlinePremiumSku), listener);
        } else {
            postSetup = new Runnable() {
                @Override
                public void run() {
                    mHelper.queryInventoryAsync(true, Collections.singletonList(offlinePremiumSku), listener);
                }
            };
        }

    }

    /**
     * Checks the subscription SKU. When it is owned, the purchase is re-sent through
     * addSubscription. When a box is given, the box shows the SKU's price.
     */
    public void queryPurchases(final Interaction.LoginSystem loginSystem, final String oAuthKey, final SubscriptionBox box) {
        final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess()) {
                    Log.d(TAG, "In-app Billing is set up OK");
                    Purchase purchase = inv.getPurchase(sku);
                    if (purchase != null) {
                        Log.d(TAG, "Purchase Order Id: " + purchase.getOrderId());
                        addSubscription(purchase, loginSystem, oAuthKey);
                    }
                    // The box may be null, in which case the price lookup is skipped entirely.
                    if (box != null) {
                        final SkuDetails skuDetails = inv.getSkuDetails(sku);
                        if (skuDetails != null) {
                            // The listener is not guaranteed to run on the UI thread, so the text
                            // update is posted to it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    box.setUpDescription(skuDetails.getPrice());
                                }
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "In-app unable to query: " + result);
                }
            }
        };
        if (mHelper.mSetupDone) {
            mHelper.queryInventoryAsync(true, Collections.singletonList(sku), listener);
        } else {
            postSetup = new Runnable() {
                @Override
                public void run() {
                    mHelper.queryInventoryAsync(true, Collections.singletonList(sku), listener);
                }
            };
        }
    }

    /**
     * Request code 10001 is what handleActivityResult matches against when onActivityResult
     * forwards the result. On failure the progress dialog is hidden, so callers are expected to
     * have shown one.
     */
    public void purchaseSubscription(final Interaction.LoginSystem loginSystem, final String oAuthKey) {
        mHelper.launchPurchaseFlow(activity, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Purchase setup failed: " + result);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideProgressDialog();
                        }
                    });
                } else {
                    Log.d(TAG, "In-app Purchase is set up OK");
                    Log.d(TAG, "Purchase Order Id: " + purchase.getOrderId());
                    // On success the dialog is not hidden here. addSubscription shows its own
                    // "Subscribing" dialog before handing off.
                    addSubscription(purchase, loginSystem, oAuthKey);
                }
            }
        });
    }

    /**
     * Uses request code 10002, which keeps its result apart from the subscription flow's 10001.
     */
    public void purchaseOfflinePremiumSku(final SROfflineSettingsPopup offlineSettingsPopup) {
        mHelper.launchPurchaseFlow(activity, offlinePremiumSku, 10002, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Purchase setup failed: " + result);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideProgressDialog();
                        }
                    });

                } else {
                    Log.d(TAG, "In-app Purchase is set up OK");
                    Log.d(TAG, "Purchase Order Id: " + purchase.getOrderId());
                    // On success, the dialog is hidden, the popup is marked purchased and then
                    // closed, all in one UI-thread step.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideProgressDialog();
                            offlineSettingsPopup.setPurchaseStatus(true);
                            offlineSettingsPopup.dismiss();
                        }
                    });
                }
            }
        });
    }


    /**
     * Shows the "Subscribing" dialog on the UI thread, then hands the purchase to a new
     * SRLoginHelper along with this helper, so that it can call back into it.
     */
    public void addSubscription(Purchase purchase, Interaction.LoginSystem loginSystem, String oAuthKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showProgressDialog("Subscribing");
            }
        });
        SRLoginHelper loginHelper = new SRLoginHelper(activity);
        loginHelper.addSubscription(loginSystem, oAuthKey, this, purchase);

    }

    public void consumeSubscription(Purchase purchase) {
        // Consumption runs asynchronously, and its result is only logged. Nothing here reacts to
        // failure.
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(TAG, "Consumed: " + result);
            }
        });
    }

    public void onDestroy() {
        // Disposes the billing client so it releases its connection. The helper is unusable
        // afterwards.
        if (mHelper != null) mHelper.dispose();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets IabHelper match the request code and complete the pending purchase listener.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
