/*
 * Online game session that logs in, connects to a game server over WebSocket, forwards the
 * player's actions to the server client and passes server events back to the activity. start hands
 * this instance to the login helper; tokenResponseWithSocketToken creates the client, builds one
 * ws URL per game server and stores the URLs and socket token that every later reconnect reuses.
 * Connect methods create a client when none exists or close the existing one first, while send
 * methods call the current client directly and need one to exist. finish closes and clears the
 * client, which also happens when a SettingsUpdated event arrives.
 */
package com.telreno.spades.service.online;

import android.util.Log;

import com.telreno.spades.SRActivity;
import com.telreno.spades.service.AbstractInteraction;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.service.SRClientDelegate;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.offline.RobotData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineInteraction extends AbstractInteraction implements SRClientDelegate {

    private static final String TAG = OnlineInteraction.class.getSimpleName();
    /**
     * Null until a connect method or the token response creates it, and again after finish.
     */
    private SRClient srClient;
    private String socketToken;
    private List<String> urls;
    private Interaction.LoginSystem loginSystem;
    private String loginData;
    /**
     * Last settings action built by changeSettings; joinTable passes it along, and it stays null
     * until changeSettings runs.
     */
    private JSONObject changeSettingAction;

    public OnlineInteraction(SRActivity activity, Interaction.LoginSystem loginSystem, String loginData) {
        super(activity);
        this.loginSystem = loginSystem;
        this.loginData = loginData;
    }

    @Override
    public void start() {
        SRLoginHelper loginHelper = new SRLoginHelper(activity);
        loginHelper.reflexLogin(loginSystem, loginData, this);
    }

    /**
     * Reads the token and server list from the login response, builds the URLs in server order,
     * stores both on the fields and connects with the activity's incoming invitation id. The local
     * socketToken shadows the field until it is copied at the end.
     */
    public void tokenResponseWithSocketToken(JSONObject response) {
        srClient = new SRClient(this);

        String socketToken = response.optString("socketToken");
        JSONArray jsonGameServers = response.optJSONArray("gameServers");
        Log.d(TAG, "Socket token " + socketToken + " and game servers " + jsonGameServers + " obtained");

        List<String> urls = new ArrayList<String>(jsonGameServers.length());
        for (int i = 0; i < jsonGameServers.length(); i++) {
            JSONObject gameServer = jsonGameServers.optJSONObject(i);
            String url = wsUrl(gameServer.optString("publicIp"), gameServer.optString("publicPort"));
            urls.add(url);
        }

        this.urls = urls;
        this.socketToken = socketToken;

        srClient.connectAndJoinServer(urls, socketToken, activity.getIncomingInvitationId());
    }

    public static String wsUrl(String ip, String publicPort) {
        return "ws://" + ip + ":" + publicPort + "/spadesreflex";
    }

    /**
     * New game, deck-type and resume requests do nothing in this class.
     */
    @Override
    public void startNewGame() {
    }

    @Override
    public void startNewGameWithDeckType(RobotData.DeckType deckType) {

    }

    @Override
    public void resumeGame() {

    }

    @Override
    public void leaveTable(String challengeId) {
        // With no client, it reconnects to the server instead of sending a leave request.
        if (srClient == null) {
            joinServer();
        } else {
            srClient.leaveTable(challengeId);
        }
    }

    /**
     * Reuses the same client object after closing its connection, then reconnects with the stored
     * URLs and token.
     */
    @Override
    public void joinServer() {
        if (srClient == null) {
            srClient = new SRClient(this);
        } else {
            srClient.close();
        }
        srClient.connectAndJoinServer(urls, socketToken, activity.getIncomingInvitationId());
    }

    /**
     * Sends a join request on the current connection, so srClient must already be set.
     */
    @Override
    public void sendJoinServer() {
        srClient.joinServer();
    }

    /**
     * Reconnects and joins a table with the last settings action, which is null if changeSettings
     * has not run.
     */
    @Override
    public void joinTable() {
        if (srClient == null) {
            srClient = new SRClient(this);
        } else {
            srClient.close();
        }
        srClient.joinTable(urls, socketToken, changeSettingAction);
    }

    @Override
    public void sendReady(String challengeId) {
        srClient.sendReady(challengeId);
    }

    /**
     * Moving to the next game is sent as a ready message.
     */
    @Override
    public void nextGame(String challengeId) {
        sendReady(challengeId);
    }

    @Override
    public void playCard(String card, String challengeId) {
        srClient.playCard(card, challengeId);
    }

    @Override
    public void sendBid(int bid, String challengeId) {
        srClient.sendBid(bid, challengeId);
    }

    @Override
    public void updatePreference(String preference, int position) {
        srClient.updatePreference(preference, position);
    }

    /**
     * Builds and stores a ChangeSettings action holding the token and the three flags. It is sent
     * at once, on a new client, only when no client exists; otherwise it is only kept for the next
     * joinTable.
     */
    @Override
    public void changeSettings(boolean sound, boolean anonymous, boolean chatOn) {
        changeSettingAction = new JSONObject();
        JSONUtil.put(changeSettingAction, "actionName", "ChangeSettings");
        JSONUtil.put(changeSettingAction, "socketToken", socketToken);
        JSONObject clientSettings = new JSONObject();
        JSONUtil.put(clientSettings, "soundOn", sound);
        JSONUtil.put(clientSettings, "anonymousOn", anonymous);
        JSONUtil.put(clientSettings, "chatEnabled", chatOn);
        JSONUtil.put(changeSettingAction, "clientSettings", clientSettings);

        if (srClient == null) {
            srClient = new SRClient(this);
            srClient.changeSettings(urls, socketToken, changeSettingAction);
        }
    }

    /**
     * Clearing srClient makes the next connect method create a new client.
     */
    @Override
    public void finish() {
        if (srClient != null) {
            srClient.close();
            srClient = null;
        }
    }

    /**
     * These delegate callbacks pass straight to the activity.
     */
    @Override
    public void onNoGameServerAvailable() {
        activity.onNoGameServerAvailable();
    }

    @Override
    public void onConnected() {
        activity.onConnected();
    }

    /**
     * On SettingsUpdated the client is closed and cleared before the event is fired, so the next
     * connect starts a new client; every other event is fired unchanged.
     */
    @Override
    public void onJsonReceived(JSONObject json) {
        String eventName = json.optString("eventName");
        if ("SettingsUpdated".equals(eventName)) {
            finish();
            fireEvent(json);
        } else {
            fireEvent(json);
        }
    }

    @Override
    public void onDisconnected() {
        activity.onDisconnected();
    }

    /**
     * Same reconnect pattern as joinServer, but opens a private table for the given friend.
     */
    @Override
    public void startPrivateTable(String friendUserId) {
        if (srClient == null) {
            srClient = new SRClient(this);
        } else {
            srClient.close();
        }
        srClient.startPrivateTable(urls, socketToken, friendUserId);
    }

    /**
     * Chat, typing and challenge calls use the current client and need one created by an earlier
     * connect.
     */
    @Override
    public void sendChat(String chat) {
        srClient.sendChat(chat);
    }

    @Override
    public void sendStartedTyping() {
        srClient.sendStartedTyping();
    }

    @Override
    public void sendStoppedTyping() {
        srClient.sendStoppedTyping();
    }

    @Override
    public void createChallenge(String friendSystemLoginId) {
        srClient.createChallenge(friendSystemLoginId);
    }

    @Override
    public void commitChallenge(String challengeId) {
        srClient.commitChallenge(challengeId);
    }

    @Override
    public void closeChallenge(String challengeId) {
        srClient.closeChallenge(challengeId);
    }

    @Override
    public void openChallenge(String challengeId) {
        srClient.openChallenge(challengeId);
    }

    @Override
    public void ignoreChallenge(String challengeId) {
        srClient.ignoreChallenge(challengeId);
    }

    @Override
    public void resignChallenge(String challengeId) {
        srClient.resignChallenge(challengeId);
    }

    @Override
    public void startWithChallengeMenu() {
        if (srClient == null) {
            srClient = new SRClient(this);
        } else {
            srClient.close();
        }
        // Unlike joinServer, no invitation id is passed when opening the challenge menu.
        srClient.connectAndChallengeMenu(urls, socketToken);
    }

    @Override
    public void sendDeviceId(String deviceToken) {
        srClient.sendDeviceId(deviceToken);
    }

    @Override
    public void partnerInvited(String inviteId) {
        srClient.partnerInvited(inviteId);
    }
}
