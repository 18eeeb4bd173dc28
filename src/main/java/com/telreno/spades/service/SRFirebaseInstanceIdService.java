/*
 * Relays Firebase registration tokens to the activity. onTokenRefresh runs in this service, reads
 * the current token and sends it as a local broadcast under SR_FIRE_BASE_TOKEN_KEY. The receiver
 * set up by registerReceiver passes the token to activity.sendDeviceId. A refresh broadcast before
 * registerReceiver has run has no receiver, so that token does not reach the activity this way.
 */
package com.telreno.spades.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telreno.spades.SRActivity;

public class SRFirebaseInstanceIdService extends FirebaseInstanceIdService {
    /**
     * Serves as both the broadcast action and the extra key that holds the token.
     */
    private static final String SR_FIRE_BASE_TOKEN_KEY = "SR_FIRE_BASE_TOKEN_KEY";

    private static final String TAG = SRFirebaseInstanceIdService.class.getSimpleName();

    public SRFirebaseInstanceIdService() {
    }

    /**
     * Each call registers another receiver on the application-wide LocalBroadcastManager, so one
     * broadcast reaches every receiver registered so far.
     */
    public static void registerReceiver(final SRActivity activity) {
        IntentFilter intentFilter = new IntentFilter(SR_FIRE_BASE_TOKEN_KEY);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra(SR_FIRE_BASE_TOKEN_KEY);
                // The refresh side stores whatever getToken returned, which can be null before a
                // token exists, so a null extra is skipped rather than sent.
                if (token != null) {
                    activity.sendDeviceId(token);
                }
            }
        }, intentFilter);
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Intent messageIntent = new Intent(SR_FIRE_BASE_TOKEN_KEY);
        messageIntent.putExtra(SR_FIRE_BASE_TOKEN_KEY, refreshedToken);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(messageIntent);

        Log.d(TAG, "Refreshed token: " + refreshedToken);

    }
}
