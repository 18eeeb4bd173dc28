/*
 * Keeps one game-server WebSocket session for the online game. A connect call stores the URL list,
 * the token and a starting action, then tries the URLs in order, moving to the next one each time
 * onError runs until the list runs out. When onOpen runs, the starting action picks the first
 * message sent, and then the delegate is told it is connected. Every outgoing message restarts a
 * 4-second timer that sends the keepalive "p", and every incoming message restarts an 8-second
 * timer whose expiry closes the session as disconnected. Game actions go out as JSON text, using
 * challenge variants when a challenge id is given; sends made with no socket are logged and
 * dropped.
 */
package com.telreno.spades.service.online;

import android.os.Handler;
import android.util.Log;

import com.telreno.spades.service.SRClientDelegate;
import com.telreno.spades.service.SRFirebaseMessagingService;
import com.telreno.spades.service.offline.JSONUtil;

import java.net.URI;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class SRClient {

    private final String TAG = SRClient.class.getSimpleName();
    /**
     * Candidate server URLs, tried from urlIndex onward; replaced on every connectAndStart call
     * and reused by retryWithNextIndex.
     */
    private List<String> urls;
    private int urlIndex;
    /**
     * Delegate of the current attempt; connectTo makes a new one each time and close() closes the
     * current one.
     */
    private WebSocketDelegate webSocketDelegate;
    private String socketToken;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this client, so
     * both ping timers run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Only the latest timer of each kind is live; older ones stay queued in the handler but are
     * flagged cancelled, so they do nothing when run.
     */
    private PingSendingTimer pingSendingTimer;
    private PingReceivingTimer pingReceivingTimer;
    private final SRClientDelegate clientDelegate;
    private WebSocketClient webSocket;
    /**
     * Kept across calls: joinTable nests it inside its action, and changeSettings sends it as the
     * whole message.
     */
    private JSONObject changeSettingAction;
    /**
     * Read by joinServer when the socket opens; any incoming message sets it back to null.
     */
    private String invitationId;
    private String friendUserId;
    /**
     * Read in onOpen to choose the first message; retries through retryWithNextIndex keep the same
     * action.
     */
    private StartingAction startingAction = StartingAction.JoinServer;

    public SRClient(SRClientDelegate clientDelegate) {
        this.clientDelegate = clientDelegate;
    }

    public void connectAndJoinServer(List<String> urls, String socketToken, String invitationId) {
        this.invitationId = invitationId;
        connectAndStart(urls, socketToken, StartingAction.JoinServer);
    }

    public void connectAndChallengeMenu(List<String> urls, String socketToken) {
        connectAndStart(urls, socketToken, StartingAction.ChallengeMenu);
    }

    public void joinTable(List<String> urls, String socketToken, JSONObject changeSettingAction) {
        this.changeSettingAction = changeSettingAction;
        connectAndStart(urls, socketToken, StartingAction.JoinTable);
    }

    public void changeSettings(List<String> urls, String socketToken, JSONObject changeSettingAction) {
        this.changeSettingAction = changeSettingAction;
        connectAndStart(urls, socketToken, StartingAction.ChangeSetting);
    }

    public void startPrivateTable(List<String> urls, String socketToken, String friendUserId) {
        this.friendUserId = friendUserId;
        connectAndStart(urls, socketToken, StartingAction.StartPrivateTable);
    }

    /**
     * Resets urlIndex to 0, so each call starts from the first URL; with an empty list it closes
     * any old session and reports no server without connecting.
     */
    public void connectAndStart(List<String> urls, String socketToken, StartingAction startingAction) {
        this.urls = urls;
        this.socketToken = socketToken;
        this.startingAction = startingAction;
        urlIndex = 0;

        if (urls.size() == 0) {
            close();
            clientDelegate.onNoGameServerAvailable();
        } else {
            connectTo(urls.get(urlIndex));
        }
    }

    /**
     * Builds a fresh delegate and client for each attempt; a URL that URI.create rejects, or any
     * other exception here, goes straight to onError and so on to the next URL.
     */
    public void connectTo(String url) {
        try {
            webSocketDelegate = new WebSocketDelegate(this);
            // Draft_17 selects the protocol draft, null means no extra headers, and 5000 is the
            // connect timeout in milliseconds.
            webSocket = new WebSocketClient(
                    URI.create(url), new Draft_17(), null, 5000) {
                // Captures this attempt's delegate, so events from an older socket still reach
                // that socket's own delegate, not the one made by a later connectTo.
                private WebSocketDelegate wsDelegate = webSocketDelegate;

                @Override
                public void onOpen(ServerHandshake handShakeData) {
                    wsDelegate.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    // Clearing the id here means a joinServer sent later, without a new
                    // connectAndJoinServer call, carries no invitation or challenge id.
                    invitationId = null;
                    wsDelegate.onTextMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    wsDelegate.onClose(code, reason);
                }

                @Override
                public void onError(Exception e) {
                    wsDelegate.onError(e);
                }

            };
            Log.d(TAG, "Connecting to " + url);
            // connect() returns at once; the outcome arrives through the callbacks above.
            webSocket.connect();
        } catch (Exception ex) {
            onError(ex);
        }
    }

    /**
     * With two URLs: index 0 fails and becomes 1, so the second URL is tried; if that fails too
     * the index reaches 2, equal to the size, so the client closes and reports no server.
     */
    public void retryWithNextIndex() {
        urlIndex++;

        if (urlIndex >= urls.size()) { // reached end of list
            Log.d(TAG, "Tries exhausted");
            close();
            clientDelegate.onNoGameServerAvailable();
        } else {
            String currentUrl = urls.get(urlIndex);
            Log.d(TAG, "Retrying with urlIndex" + urlIndex + ", url " + currentUrl);
            connectTo(currentUrl);
        }
    }

    /**
     * May run before any connection exists or more than once: the exception from a missing
     * delegate or socket is caught, and the timers below are still cancelled and cleared.
     */
    public void close() {
        Log.d(TAG, "SRClient.close called");
        try {
            webSocketDelegate.close();
            webSocket.close();
            webSocket = null;
        } catch (Exception e) {
        }

        if (pingSendingTimer != null) {
            pingSendingTimer.cancel();
            pingSendingTimer = null;
        }
        if (pingReceivingTimer != null) {
            pingReceivingTimer.cancel();
            pingReceivingTimer = null;
        }
    }

    /**
     * The starting action's message goes out before onConnected is reported; that send also starts
     * the ping sending timer, while the receive timer waits for the first incoming message.
     */
    public void onOpen() {
        Log.d(TAG, "Connected!");

        switch (startingAction) {
            case JoinServer:
                joinServer();
                break;
            case JoinTable:
                joinTable();
                break;
            case ChangeSetting:
                changeSettings();
                break;
            case StartPrivateTable:
                startPrivateTable();
                break;
            case ChallengeMenu:
                sendChallengeMenuAction();
                break;
        }

        clientDelegate.onConnected();
    }

    /**
     * The keepalive "p" is neither parsed nor passed on, but like every other message it restarts
     * the 8-second receive timer.
     */
    public void onTextMessage(String message) {
        Log.d(TAG, "Message received " + message);
        if (!"p".equals(message)) {
            JSONObject data = JSONUtil.parse(message);
            clientDelegate.onJsonReceived(data);
        }
        reschedulePingReceivingTimer();
    }



    private void reschedulePingReceivingTimer() {
        // Rescheduled only while the connection is open, so a message that arrives during shutdown
        // does not restart the timeout.
        if (webSocket.getConnection().isOpen()) {
            if (pingReceivingTimer != null) {
                pingReceivingTimer.cancel();
            }
            pingReceivingTimer = new PingReceivingTimer();
            handler.postDelayed(pingReceivingTimer, 8000);
        }
    }

    /**
     * Each send restarts the 4-second countdown; when it fires it sends "p", which returns here,
     * so while nothing else is sent a "p" goes out every 4 seconds.
     */
    private void reschedulePingSendingTimer() {
        if (pingSendingTimer != null) {
            pingSendingTimer.cancel();
        }
        pingSendingTimer = new PingSendingTimer();
        handler.postDelayed(pingSendingTimer, 4000);
    }

    /**
     * Any close, local or remote, stops the timers and reports disconnection; unlike onError it
     * does not try the next URL.
     */
    public void onClose(int code, String message) {
        Log.e(TAG, "Web socket connection closed with code " + code + ", reason " + message);
        close();
        clientDelegate.onDisconnected();
    }

    /**
     * Each error advances to the next URL, so repeated errors walk the whole list before giving
     * up.
     */
    public void onError(Exception e) {
        Log.e(TAG, "Web socket connection failed with error ", e);
        retryWithNextIndex();
    }

    private static String LEAVE_TABLE_MESSAGE = "{\"actionName\":\"LeaveTable\"}";
    private static String READY_MESSAGE = "{\"actionName\":\"PlayerReady\"}";
    private static String STARTED_TYPING = "{\"actionName\":\"StartedTyping\"}";
    private static String STOPPED_TYPING = "{\"actionName\":\"StoppedTyping\"}";
    /**
     * Values are inserted with String.format: playCard with card string x and no challenge id
     * sends {"card":"x","actionName":"PlayCard"}.
     */
    private static String PLAY_CARD_MESSAGE = "{\"card\":\"%1$s\",\"actionName\":\"PlayCard\"}";
    private static String BID_MESSAGE = "{\"bid\":\"%1$s\",\"actionName\":\"Bid\"}";
    /**
     * Position is formatted as text, so updatePreference with position 2 sends "position":"2".
     */
    private static String PREFERENCE_UPDATE_MESSAGE = "{\"preference\":\"%1$s\", \"position\":\"%2$s\", \"actionName\":\"PreferenceUpdate\"}";

    /**
     * Every send restarts the ping sending timer, so keepalives go out only after 4 seconds with
     * nothing else sent.
     */
    private void sendMessage(String message) {
        if (webSocket != null) {
            Log.d(TAG, "Sending "+message);
            webSocket.send(message);
            reschedulePingSendingTimer();
        } else {
            Log.d(TAG, "Unable to send "+message+" since ws is null");
        }
    }

    public void joinServer() {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "JoinServer");
        JSONUtil.put(action, "storeName", "PlayStore");
        JSONUtil.put(action, "appVersion", "6.2.0");
        JSONUtil.put(action, "socketToken", socketToken);
        // An id with prefix c_ is sent as a challenge id with the prefix removed, so c_42 becomes
        // challengeId 42; any other id goes as invitationId.
        if (invitationId != null) {
            if (invitationId.startsWith("c_")) {
                JSONUtil.put(action, "challengeId", invitationId.substring(2));
            } else {
                JSONUtil.put(action, "invitationId", invitationId);
            }
        }
        // The action passes through SRFirebaseMessagingService.addFireBaseDeviceToken before
        // sending, so any field it adds goes out with JoinServer.
        SRFirebaseMessagingService.addFireBaseDeviceToken(action);
        sendMessage(action.toString());
    }

    public void sendDeviceId(String deviceToken) {
        // Sent only while the socket is open; otherwise the token is dropped, not queued.
        if (webSocket.getReadyState() == WebSocket.READYSTATE.OPEN) {
            JSONObject action = new JSONObject();
            JSONUtil.put(action, "actionName", "UpdateFirebaseDeviceToken");
            JSONUtil.put(action, "deviceToken", deviceToken);
            sendMessage(action.toString());
        }
    }

    /**
     * As in sendReady, playCard and sendBid, a null challengeId sends the plain table action, and
     * otherwise the Challenge-prefixed action carries the id.
     */
    public void leaveTable(String challengeId) {
        if (challengeId == null ) {
            sendMessage(LEAVE_TABLE_MESSAGE);
        } else { // challenge variant
            JSONObject action = new JSONObject();
            JSONUtil.put(action, "actionName", "ChallengeLeaveTable");
            JSONUtil.put(action, "challengeId", challengeId);
            sendMessage(action.toString());
        }
    }



    private void sendChallengeMenuAction() {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "ChallengeMenu");
        JSONUtil.put(action, "socketToken", socketToken);
        sendMessage(action.toString());
    }

    private void joinTable() {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "JoinTable");
        JSONUtil.put(action, "socketToken", socketToken);
        // The stored object is nested under the key changeSettingsAction, and only when one is
        // set.
        if (changeSettingAction != null) {
            JSONUtil.put(action, "changeSettingsAction", changeSettingAction);
        }
        sendMessage(action.toString());
    }

    public void sendReady(String challengeId) {
        if (challengeId == null) {
            sendMessage(READY_MESSAGE);
        } else {
            JSONObject action = new JSONObject();
            JSONUtil.put(action, "actionName", "ChallengePlayerReady");
            JSONUtil.put(action, "challengeId", challengeId);
            sendMessage(action.toString());
        }
    }

    public void playCard(String cardString, String challengeId) {
        if (challengeId == null) {
            sendMessage(String.format(PLAY_CARD_MESSAGE, cardString));
        } else {
            JSONObject action = new JSONObject();
            JSONUtil.put(action, "actionName", "ChallengePlayCard");
            JSONUtil.put(action, "challengeId", challengeId);
            JSONUtil.put(action, "card", cardString);
            sendMessage(action.toString());
        }
    }

    public void sendBid(int bidVal, String challengeId) {
        if (challengeId == null) {
            // The plain form sends the bid as quoted text, so 3 gives "bid":"3"; the challenge
            // form passes the int itself to JSONUtil.put.
            sendMessage(String.format(BID_MESSAGE, String.valueOf(bidVal)));
        } else {
            JSONObject action = new JSONObject();
            JSONUtil.put(action, "actionName", "ChallengeBid");
            JSONUtil.put(action, "challengeId", challengeId);
            JSONUtil.put(action, "bid", bidVal);
            sendMessage(action.toString());
        }
    }

    public void updatePreference(String preference, int position) {
        sendMessage(String.format(PREFERENCE_UPDATE_MESSAGE, preference, String.valueOf(position)));
    }

    /**
     * Sends the stored object unchanged as the whole message; with none stored, nothing is sent.
     */
    public void changeSettings() {
        if (changeSettingAction != null) {
            sendMessage(changeSettingAction.toString());
        }
    }

    public void startPrivateTable() {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "StartPrivateTable");
        JSONUtil.put(action, "socketToken", socketToken);
        // The friend id goes out under the key friendLoginSystemId.
        JSONUtil.put(action, "friendLoginSystemId", friendUserId);
        sendMessage(action.toString());
    }

    public void partnerInvited(String invitationId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "PartnerInvited");
        JSONUtil.put(action, "invitationId", invitationId);
        sendMessage(action.toString());
    }

    public void finish() {
    }

    public void sendChat(String chatMessage) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "Chat");
        JSONUtil.put(action, "message", chatMessage);
        sendMessage(action.toString());
    }

    public void createChallenge(String friendSystemLoginId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "CreateChallenge");
        JSONUtil.put(action, "opponentLoginSystemId", friendSystemLoginId);
        sendMessage(action.toString());
    }

    public void commitChallenge(String challengeId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "CommitChallenge");
        JSONUtil.put(action, "challengeId", challengeId);
        sendMessage(action.toString());
    }

    public void closeChallenge(String challengeId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "CloseChallenge");
        JSONUtil.put(action, "challengeId", challengeId);
        sendMessage(action.toString());
    }

    public void openChallenge(String challengeId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "OpenChallenge");
        JSONUtil.put(action, "challengeId", challengeId);
        sendMessage(action.toString());
    }

    public void ignoreChallenge(String challengeId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "IgnoreChallenge");
        JSONUtil.put(action, "challengeId", challengeId);
        sendMessage(action.toString());
    }

    public void resignChallenge(String challengeId) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", "ResignChallenge");
        JSONUtil.put(action, "challengeId", challengeId);
        sendMessage(action.toString());
    }

    public void sendStartedTyping() {
        sendMessage(STARTED_TYPING);
    }

    public void sendStoppedTyping() {
        sendMessage(STOPPED_TYPING);
    }

    /**
     * Queued by reschedulePingSendingTimer; a cancelled instance stays in the handler queue and is
     * ignored when run.
     */
    private class PingSendingTimer implements Runnable {
        private boolean canceled;

        @Override
        public void run() {
            if (!canceled) {
                sendMessage("p");
            }
        }

        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Runs 8 seconds after the last incoming message unless replaced; reaching run while not
     * cancelled means nothing arrived in that time, so the session is closed and reported
     * disconnected.
     */
    private class PingReceivingTimer implements Runnable {
        private boolean canceled;

        @Override
        public void run() {
            if (!canceled) {
                Log.d(TAG, "No pong received. Closing");
                close();
                clientDelegate.onDisconnected();
            }
        }

        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Set by the public connect methods and read in onOpen to pick the first message sent after
     * connecting.
     */
    private enum StartingAction {
        JoinServer,
        JoinTable,
        ChangeSetting,
        StartPrivateTable,
        ChallengeMenu

    }
}
