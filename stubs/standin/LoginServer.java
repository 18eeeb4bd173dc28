// Stand-in for the login server (HTTPS POST on loopback, with a self-signed certificate that
// keytool makes at start and the JVM is told to trust): Login answers a socket token and the game
// servers that are up; Subscribe adds the bought days as coins and answers SubscriptionUpdate.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telreno.spades.service.offline.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginServer {
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();

    LoginServer(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = answer(JSONUtil.parse(new String(exchange.getRequestBody().readAllBytes())));
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The answer to one posted action, or null for an action it does not know.
     */
    public synchronized JSONObject answer(JSONObject action) {
        JSONObject answer = new JSONObject();
        if ("Login".equals(action.optString("actionName"))) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user(action.optString("data")));
            JSONArray gameServers = new JSONArray();
            if (StandIns.game != null) {
                JSONObject gameServer = new JSONObject();
                JSONUtil.put(gameServer, "publicIp", "127.0.0.1");
                JSONUtil.put(gameServer, "publicPort", StandIns.game.getPort());
                gameServers.put(gameServer);
            }
            JSONUtil.put(answer, "socketToken", token);
            JSONUtil.put(answer, "gameServers", gameServers);
        } else if ("Subscribe".equals(action.optString("actionName"))) {
            User user = user(action.optString("loginData"));
            user.coins += action.optInt("numberOfDays");
            user.trial = false;
            JSONUtil.put(answer, "eventName", "SubscriptionUpdate");
            JSONUtil.put(answer, "coinsLeft", user.coins);
        } else {
            return null;
        }
        return answer;
    }

    synchronized User token(String token) {
        return tokens.get(token);
    }

    synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /**
     * The player of the login data: "F" or "G" and a token, or "T" and the Twitter keys, whose
     * user_id and screen_name are taken as the id and the name.
     */
    private User user(String data) {
        User user = users.get(data);
        if (user == null) {
            String id = data.substring(1);
            String name = "Player " + (users.size() + 1);
            if (data.startsWith("T")) {
                for (String pair : id.split("&")) {
                    if (pair.startsWith("user_id=")) {
                        id = pair.substring(8);
                    } else if (pair.startsWith("screen_name=")) {
                        name = pair.substring(12);
                    }
                }
            }
            user = new User(name, id);
            users.put(data, user);
        }
        return user;
    }

    private static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        // The app checks the server's certificate against the platform's trusted ones: here the
        // JVM's trust store, which this store becomes.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
