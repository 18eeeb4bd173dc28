/*
 * Callbacks a client connection raises on connect, on disconnect, for each incoming JSON message
 * and when no game server is available.
 */
package com.telreno.spades.service;

import org.json.JSONObject;

public interface SRClientDelegate {

    void onNoGameServerAvailable();

    void onJsonReceived(JSONObject json);

    void onConnected();

    void onDisconnected();
}
