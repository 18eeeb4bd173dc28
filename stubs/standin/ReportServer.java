// Stand-in for the weekly report web server (plain HTTP on loopback, the JDK's own server):
// GET /weeklyreport?date=yyyyMMdd answers the weekly chart of that date, built from the game
// server's players by points, in the flat shape a report link gets (no "weeklyChart" wrapper).
// Any other path is 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telreno.spades.service.offline.JSONUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServer {
    private final HttpServer server;

    ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/weeklyreport", this::report);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void report(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String date = query != null && query.startsWith("date=") ? query.substring(5)
                : new SimpleDateFormat("yyyyMMdd").format(new Date());
        JSONArray rows = new JSONArray();
        List<User> ranked = StandIns.game.ranked();
        for (int i = 0; i < ranked.size() && i < 10; i++) {
            JSONObject metrics = new JSONObject();
            JSONUtil.put(metrics, "Points", ranked.get(i).points);
            JSONUtil.put(metrics, "Games", ranked.get(i).played);
            JSONObject row = new JSONObject();
            JSONUtil.put(row, "name", ranked.get(i).name);
            JSONUtil.put(row, "metrics", metrics);
            rows.put(row);
        }
        JSONObject report = new JSONObject();
        JSONUtil.put(report, "reportDate", date);
        JSONUtil.put(report, "reportType", "weeklyChart");
        JSONUtil.put(report, "shareLikeUrl", "http://127.0.0.1:" + port() + "/weeklyreport?date=" + date);
        JSONUtil.put(report, "topPlayers", rows);
        byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
