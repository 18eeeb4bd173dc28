// Stand-in for Twitter's REST API (http://127.0.0.1:<port>/1.1/; StandIns points twitter4j here
// through twitter4j.restBaseURL): friendships/create answers the followed user, whose
// followers_count is the number of accounts that followed it here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telreno.spades.service.offline.JSONUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Unlike Twitter, which checks the OAuth signature and answers with the account's own id and its
 * full follower count, this stub reads only the oauth_token as the follower, derives the id from
 * the screen name's hash, and counts only the follows made through it.
 */
public class TwitterServer {
    private final Map<String, Set<String>> followers = new HashMap<>();
    private final HttpServer server;

    TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1.1/friendships/create.json", this::follow);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /**
     * The followed account is the screen_name parameter; the follower is the oauth_token of the
     * request's OAuth header.
     */
    private synchronized void follow(HttpExchange exchange) throws IOException {
        String params = new String(exchange.getRequestBody().readAllBytes()) + "&" + exchange.getRequestURI().getRawQuery();
        String screenName = "";
        for (String pair : params.split("&")) {
            if (pair.startsWith("screen_name=")) {
                screenName = URLDecoder.decode(pair.substring(12), StandardCharsets.UTF_8);
            }
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String follower = authorization.replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1");
        Set<String> set = followers.computeIfAbsent(screenName, name -> new HashSet<>());
        set.add(follower);
        JSONObject user = new JSONObject();
        JSONUtil.put(user, "id", Math.abs(screenName.hashCode()));
        JSONUtil.put(user, "id_str", String.valueOf(Math.abs(screenName.hashCode())));
        JSONUtil.put(user, "name", screenName);
        JSONUtil.put(user, "screen_name", screenName);
        JSONUtil.put(user, "followers_count", set.size());
        byte[] body = user.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
