/*
 * Keeps a WebSocket to an offline-tracker endpoint built from the login server hosts. When the
 * socket opens it announces either offline play or an offline invite, and it hands each incoming
 * message to the activity on the UI thread. sendOfflineInvite is the only call that turns on
 * retrying: it resets to the first URL with a 1-second error retry, connects, and once the invite
 * is sent on open, stop ends the session. While retrying is on, reconnect cycles through the URL
 * list on a Handler delay.
 */
package com.telreno.spades.service;

import android.os.Handler;
import android.util.Log;

import com.telreno.spades.SRActivity;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.online.SRLoginHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class SROfflineTrackerClient {
    private final String TAG = SROfflineTrackerClient.class.getSimpleName();
    private SRActivity activity;
    /**
     * Delay in seconds before retrying after an error; sendOfflineInvite lowers it from 5 to 1.
     */
    private long retryTimeSeconds = 5;
    /**
     * Only sendOfflineInvite sets this and only stop clears it; while it is false, reconnect does
     * nothing and closes are not retried.
     */
    private boolean keepConnected;
    private List<String> urls;
    /**
     * Index into urls of the endpoint connect uses next; reconnect advances it in a cycle.
     */
    private int urlIndex = 0;
    private WebSocketClient webSocket;
    /**
     * Bound to the looper of the thread that builds this client, which runs the delayed
     * reconnects.
     */
    private Handler handler = new Handler();
    /**
     * Starts as PlayingOffline, so a connect made without sendOfflineInvite announces offline play
     * when the socket opens.
     */
    private StartingAction startingAction = StartingAction.PlayingOffline;

    public SROfflineTrackerClient(SRActivity activity) {
        this.activity = activity;
        initUrlsFromLogin();
    }

    public void initUrlsFromLogin() {
        List<String> loginUrls = SRLoginHelper.loginUrls(activity);
        this.urls = new ArrayList<>(loginUrls.size());
        for (String loginUrl : loginUrls) {
            try {
                URI uri = new URI(loginUrl);
                urls.add("ws://" + uri.getHost() + ":8081/offlinetracker");
            } catch (Exception ex) {
            }
        }
    }

    public void start() {

    }

    public void stop() {
        keepConnected = false;
        close();
    }

    public void close() {
        if (this.webSocket != null) {
            this.webSocket.close();
        }
    }

    public void connect() {
        // Needs at least one endpoint in urls; each call makes a fresh WebSocketClient for the
        // endpoint at urlIndex.
        String url = urls.get(this.urlIndex);
        // The last argument is the connect timeout in milliseconds; null means no extra handshake
        // headers.
        this.webSocket = new WebSocketClient(URI.create(url), new Draft_17(), null, 5000) {
            @Override
            public void onOpen(ServerHandshake handShakeData) {
                if (startingAction == StartingAction.OfflineInvite) {
                    JSONObject action = new JSONObject();
                    JSONUtil.put(action, "actionName", "OfflineInvite");
                    JSONUtil.put(action, "gameType", "Spades");
                    SRFirebaseMessagingService.addFireBaseDeviceToken(action);
                    sendMessage(action.toString());
                    // The invite is sent once: stop clears keepConnected before closing, so the
                    // resulting onClose does not reconnect.
                    stop();
                } else if (startingAction == StartingAction.PlayingOffline) {
                    JSONObject action = new JSONObject();
                    JSONUtil.put(action, "actionName", "PlayingOffline");
                    JSONUtil.put(action, "gameType", "Spades");
                    JSONUtil.put(action, "appVersion", "6.2.0");
                    SRFirebaseMessagingService.addFireBaseDeviceToken(action);

                    sendMessage(action.toString());
                }
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, "Message received " + message);
                final JSONObject data = JSONUtil.parse(message);
                // onMessage runs on the socket's own thread, so delivery to the activity is moved
                // to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onTrackerJsonReceived(data);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // After a close, retries wait a fixed 5 seconds, and only while keepConnected is
                // set. A connection that never opened was already retried by onError.
                if (keepConnected && code != CloseFrame.NEVER_CONNECTED) {
                    reconnect(5000);
                }
            }

            @Override
            public void onError(Exception ex) {
                // After an error, the next attempt uses the following URL after retryTimeSeconds,
                // which is 1 second after sendOfflineInvite and 5 seconds otherwise.
                reconnect(retryTimeSeconds * 1000);
            }
        };
        this.webSocket.connect();

    }

    /**
     * Moves to the next URL before scheduling the attempt; with three URLs the index goes 0, 1, 2
     * and then wraps to 0.
     */
    public void reconnect(long when) {
        if (keepConnected) {
            urlIndex = (urlIndex + 1) % urls.size();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, when);
        }
    }

    /**
     * With no socket yet, the text is only logged and is dropped.
     */
    private void sendMessage(String text) {
        if (this.webSocket != null) {
            Log.d(TAG, "Sending " + text);
            this.webSocket.send(text);
        } else {
            Log.d(TAG, "Unable to send " + text + " since ws is null");
        }
    }

    /**
     * Closes any current socket, then resets the retry state so the invite starts at the first URL
     * with 1-second error retries.
     */
    public void sendOfflineInvite() {
        close();
        keepConnected = true;
        urlIndex = 0;
        retryTimeSeconds = 1;
        startingAction = StartingAction.OfflineInvite;
        connect();
    }

    private enum StartingAction {
        OfflineInvite,
        PlayingOffline,
    }
}
