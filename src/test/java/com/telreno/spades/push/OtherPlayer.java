/*
 * A second player's client: the constructor logs in at StandIns.login to get a socket token and
 * then opens a blocking WebSocket to the game server's /spadesreflex path. act sends JSON actions
 * that carry that token. onMessage queues every parsed incoming message except "p", and await
 * takes events from the queue in order, discarding those whose name does not match. An event that
 * one await discards is therefore gone for any later await.
 */
package com.telreno.spades.push;

import com.telreno.spades.service.offline.JSONUtil;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import standin.StandIns;

/** Another player's app on another device: logs in at the login stand-in and acts on the game server. */
class OtherPlayer extends WebSocketClient {
    /**
     * onMessage fills the queue on the socket's thread while await reads it on the test thread, so
     * a blocking queue is used.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final String socketToken;

    OtherPlayer(String loginData) throws InterruptedException {
        super(URI.create("ws://127.0.0.1:" + StandIns.game.getPort() + "/spadesreflex"), new Draft_17());
        JSONObject login = new JSONObject();
        JSONUtil.put(login, "actionName", "Login");
        JSONUtil.put(login, "data", loginData);
        // optString returns an empty token when the login answer has no socketToken.
        socketToken = StandIns.login.answer(login).optString("socketToken");
        // The handshake completes before the constructor returns, so act can send straight away.
        connectBlocking();
    }

    /** Sends the action with one field and answers the first event of the expected name. */
    JSONObject act(String actionName, String key, String value, String expectedEvent) throws InterruptedException {
        act(actionName, key, value);
        return await(expectedEvent);
    }

    void act(String actionName, String key, String value) {
        JSONObject action = new JSONObject();
        JSONUtil.put(action, "actionName", actionName);
        JSONUtil.put(action, "socketToken", socketToken);
        // For example, act("UpdateFirebaseDeviceToken", "deviceToken", "x") sends actionName,
        // socketToken and deviceToken.
        JSONUtil.put(action, key, value);
        send(action.toString());
    }

    /** The next event of that name the game server sent this player. */
    JSONObject await(String eventName) throws InterruptedException {
        // Each poll waits up to 10 s. The loop ends only after 10 s with no event at all, so a
        // steady stream of other events can keep it waiting longer.
        for (JSONObject event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
            if (eventName.equals(event.optString("eventName"))) return event;
        }
        throw new AssertionError("no " + eventName);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        // Messages equal to "p" are never queued; every other message is parsed as JSON.
        if (!"p".equals(message)) events.add(JSONUtil.parse(message));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
