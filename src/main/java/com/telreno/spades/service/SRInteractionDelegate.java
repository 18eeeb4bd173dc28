/*
 * Callbacks for connection state, each incoming JSON message, a server-down notice with its
 * message, and no game server or no login server being available.
 */
package com.telreno.spades.service;

import org.json.JSONObject;

public interface SRInteractionDelegate {

    void onConnected();

    void onDisconnected();

    void onJsonReceived(JSONObject json);

    void onServerDown(JSONObject message);

    void onNoGameServerAvailable();

    void noLoginServerUp();
}
