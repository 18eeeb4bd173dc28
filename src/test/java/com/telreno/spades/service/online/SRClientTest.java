/*
 * The tests drive SRClient.connectAndJoinServer with lists of WebSocket URLs and record the
 * delegate's callbacks, in order, in calls. Before each test, StandIns.login is asked for a valid
 * socket token. closedServer supplies a URL with nothing listening on it, so the tests can check
 * that such a server is skipped, that a list with no live server ends in onNoGameServerAvailable,
 * and how closes are reported. The last test checks WebSocketDelegate on its own.
 */
package com.telreno.spades.service.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telreno.spades.Screen;
import com.telreno.spades.service.SRClientDelegate;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** SRClient's connection rules against the stand-in game server, with WebSocketDelegate's close and error rules beneath them. */
@RunWith(RobolectricTestRunner.class)
public class SRClientTest {
    /**
     * Callbacks arrive on the client's threads while the test reads the list, so the list is
     * synchronized.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private String token;

    private final SRClientDelegate delegate = new SRClientDelegate() {
        @Override
        public void onNoGameServerAvailable() {
            calls.add("noGameServer");
        }

        @Override
        public void onJsonReceived(JSONObject json) {
            // Events are recorded by their eventName, which is where entries such as "MainScreen"
            // and "MainMenu" come from.
            calls.add(json.optString("eventName"));
        }

        @Override
        public void onConnected() {
            calls.add("connected");
        }

        @Override
        public void onDisconnected() {
            calls.add("disconnected");
        }
    };

    @Before
    public void logIn() throws Exception {
        StandIns.start();
        token = StandIns.login.answer(new JSONObject().put("actionName", "Login").put("data", "Gclient-test")).optString("socketToken");
    }

    private static String closedServer() throws Exception {
        // Port 0 picks a free loopback port. The socket closes when the try ends, so the URL
        // points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return OnlineInteraction.wsUrl("127.0.0.1", String.valueOf(socket.getLocalPort()));
        }
    }

    private static String gameServer() {
        return OnlineInteraction.wsUrl("127.0.0.1", String.valueOf(StandIns.game.getPort()));
    }

    @Test
    public void aServerNotAnsweringIsSkippedForTheNextOne() throws Exception {
        new SRClient(delegate).connectAndJoinServer(Arrays.asList(closedServer(), gameServer()), token, null);
        assertTrue(calls.toString(), Screen.waitFor(() -> calls.contains("MainScreen")));
        // The first recorded callback is "connected", so the failed first server reported nothing.
        assertEquals("connected", calls.get(0));
    }

    @Test
    public void whenNoServerAnswersThereIsNoGameServer() throws Exception {
        new SRClient(delegate).connectAndJoinServer(Arrays.asList(closedServer(), closedServer()), token, null);
        assertTrue(Screen.waitFor(() -> calls.contains("noGameServer")));
        // Exactly one callback is recorded: neither failed server reports connected or
        // disconnected.
        assertEquals(Collections.singletonList("noGameServer"), calls);
    }

    @Test
    public void theServerClosingTheSocketIsADisconnection() throws Exception {
        // The socket opens, but with a token the server does not know, the server closes it, which
        // is seen as connected followed by disconnected.
        new SRClient(delegate).connectAndJoinServer(Collections.singletonList(gameServer()), "unknown-token", null);
        assertTrue(Screen.waitFor(() -> calls.contains("disconnected")));
        assertEquals(Arrays.asList("connected", "disconnected"), calls);
    }

    @Test
    public void closingTheClientRaisesNoDisconnection() throws Exception {
        SRClient client = new SRClient(delegate);
        client.connectAndJoinServer(Collections.singletonList(gameServer()), token, null);
        // Waiting for MainMenu makes sure the client has fully joined before it is closed.
        assertTrue(Screen.waitFor(() -> calls.contains("MainMenu")));
        client.close();
        // Half a second of real time plus an idle gives any late onDisconnected a chance to arrive
        // before the check.
        Thread.sleep(500);
        Screen.idle();
        assertTrue(calls.toString(), !calls.contains("disconnected"));
    }

    @Test
    public void theDelegateDropsOpenAndMessagesAfterClose() {
        // The overrides record what WebSocketDelegate passes on to the client.
        WebSocketDelegate webSocket = new WebSocketDelegate(new SRClient(delegate) {
            @Override
            public void onOpen() {
                calls.add("open");
            }

            @Override
            public void onTextMessage(String message) {
                calls.add(message);
            }
        });
        // Once the delegate is closed, onOpen and onTextMessage must not reach the client.
        webSocket.close();
        webSocket.onOpen();
        webSocket.onTextMessage("p");
        assertEquals(Collections.emptyList(), calls);
    }
}
