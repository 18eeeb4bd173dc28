/*
 * Carries Firebase push messages into the activity. onMessageReceived turns the data payload into
 * JSON, adds the notification body when there is one, and sends the result as a string in a local
 * broadcast. The receiver set up by registerReceiver parses it and calls
 * activity.receivedNotification on the UI thread. registerReceiver also subscribes the device to
 * two topics, and addFireBaseDeviceToken stamps the current token onto outgoing JSON actions.
 */
package com.telreno.spades.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.offline.JSONUtil;

import org.json.JSONObject;

public class SRFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Serves as both the broadcast action and the extra key that holds the serialized JSON.
     */
    private static final String SR_FIRE_MESSAGE = "SR_FIRE_MESSAGE";

    private static final String TAG = SRFirebaseMessagingService.class.getSimpleName();

    public SRFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages carry no notification part
        String body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
        Log.d(TAG, "Notification Message body: " + body);
        Log.d(TAG, "Notification Message: " + remoteMessage.getData());

        // Each data entry becomes a top-level key; notificationBody is added beside them and
        // replaces any data key of the same name.
        JSONObject msg = new JSONObject(remoteMessage.getData());
        if (body != null) {
            JSONUtil.put(msg, "notificationBody", body);
        }
        Intent intent = new Intent(SR_FIRE_MESSAGE);
        // Sent as a string because a JSONObject cannot be stored in an Intent extra directly; the
        // receiver parses it back.
        intent.putExtra(SR_FIRE_MESSAGE, msg.toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public static void registerReceiver(final SRActivity activity) {
        IntentFilter intentFilter = new IntentFilter(SR_FIRE_MESSAGE);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String stringMesage = intent.getStringExtra(SR_FIRE_MESSAGE);
                if (stringMesage != null) {
                    final JSONObject msg = JSONUtil.parse(stringMesage);
                    // Parsing happens on the receiving thread, and only the activity callback is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.receivedNotification(msg);
                        }
                    });
                }
            }
        }, intentFilter);

        // Subscribes this device to two topics, so messages sent to those topics arrive as well as
        // those sent to its own token.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/releaseWeeklyChart");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/releaseOfflinePlayerCount");
    }

    /**
     * Adds firebaseDeviceToken only when a token already exists, so early actions go out without
     * the key. The given object is changed in place.
     */
    public static void addFireBaseDeviceToken(JSONObject action) {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null) {
            JSONUtil.put(action, "firebaseDeviceToken", refreshedToken);
        }
    }

}
