// Stand-in for the offline tracker (ws://127.0.0.1:8081/offlinetracker, Java-WebSocket's own
// server): keeps the sockets of the apps that play offline (PlayingOffline), and when an online
// table waits for players (OfflineInvite) tells each of them how many play offline.
package standin;

import com.telreno.spades.service.offline.JSONUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class TrackerServer extends WebSocketServer {
    private final Set<WebSocket> offline = new HashSet<>();

    TrackerServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8081));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/offlinetracker".equals(handshake.getResourceDescriptor())) {
            conn.close();
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        offline.remove(conn);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        String action = JSONUtil.parse(message).optString("actionName");
        if ("PlayingOffline".equals(action)) {
            offline.add(conn);
        } else if ("OfflineInvite".equals(action)) {
            JSONObject invite = new JSONObject();
            JSONUtil.put(invite, "eventName", "OfflineInvite");
            JSONUtil.put(invite, "count", offline.size());
            for (WebSocket each : offline) {
                each.send(invite.toString());
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
