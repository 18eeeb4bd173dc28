// Stand-ins for the hosts this machine lacks: starts the login server, the game server, the
// offline tracker, the weekly report server and the Twitter REST stand-in, all on loopback, and
// points the app and twitter4j at them through system properties.
package standin;

import java.net.URI;

public class StandIns {
    public static LoginServer login;
    public static GameServer game;
    public static TrackerServer tracker;
    public static TwitterServer twitter;
    public static ReportServer report;

    /**
     * Starts whichever stand-in is not running. The login server listens on the port of
     * spades.loginUrl, which is set to https://127.0.0.1:8443 when missing.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("spades.loginUrl") == null) {
            System.setProperty("spades.loginUrl", "https://127.0.0.1:8443");
        }
        if (game == null) {
            game = new GameServer();
            game.start();
        }
        if (login == null) {
            login = new LoginServer(URI.create(System.getProperty("spades.loginUrl")).getPort());
        }
        if (tracker == null) {
            tracker = new TrackerServer();
            tracker.start();
        }
        if (report == null) {
            report = new ReportServer();
        }
        if (twitter == null) {
            twitter = new TwitterServer();
            System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + twitter.port() + "/1.1/");
        }
    }
}
