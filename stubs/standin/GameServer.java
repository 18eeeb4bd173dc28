// Stand-in for the game server (ws://127.0.0.1:<port>/spadesreflex, Java-WebSocket's own server):
// answers each action the app sends: the main menu and its boxes, tables
// played out by the offline engine (see Table), chat, preferences, settings, partner invitations
// and challenges, all kept in memory.
package standin;

import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.offline.Position;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends WebSocketServer {
    /**
     * Deals each side of a challenge plays; a side with deals >= DEALS is done, and the count is
     * sent to the app as numberOfDeals.
     */
    static final int DEALS = 4;

    /** A JoinServer from an older app version is answered with PromptUpdate. */
    public String minAppVersion = "6.2.0";
    /** How long an invited partner has to join before the inviter is told PartnerDidNotJoin. */
    public long partnerWaitMillis = 30000;
    /**
     * Filled by the constructor, one per Position value, named after it; they are ranked alongside
     * the logged-in users.
     */
    final User[] robots = new User[4];
    /**
     * One Session per open socket on /spadesreflex, logged in or not; its size is what PlayBox
     * reports as playersOnline. Every handler that touches it holds this server's monitor, and so
     * does the timer task below.
     */
    private final Map<WebSocket, Session> sessions = new HashMap<>();
    /**
     * Kept in creation order, so the challenge menu lists challenges oldest first; challenges are
     * never removed.
     */
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    /**
     * Private tables still waiting for the partner, by invitation id; an entry leaves when the
     * partner joins or when the countdown fires, whichever comes first, so only one of the two
     * acts.
     */
    private final Map<String, Table> invitations = new HashMap<>();
    /**
     * A daemon timer, so it does not keep the process alive; shared by the partner countdowns and
     * shutDown.
     */
    private final Timer timer = new Timer(true);

    GameServer() throws IOException {
        // Binds to the loopback address only, on a port that freePort has just found free.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort()));
        for (int i = 0; i < 4; i++) {
            robots[i] = new User(Position.values()[i] + " Robot", null);
        }
    }

    /**
     * Opening a socket on port 0 makes the system pick a free port; the socket is closed again
     * before the server binds that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tells every app connected that the server is about to close, with the reason, and stops two
     * seconds later; the login server lists no game server until StandIns.start() starts a new one.
     */
    public synchronized void shutDown(String reason) {
        JSONObject aboutToClose = Table.event("AboutToClose");
        JSONUtil.put(aboutToClose, "reason", reason);
        for (Session each : sessions.values()) {
            each.send(aboutToClose);
        }
        StandIns.game = null;
        // The delay lets AboutToClose reach the apps before stop() closes every socket, which runs
        // onClose and takes each seated session off its table.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    stop();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                // Cancelled last, from its own thread, so any partner countdowns still pending
                // never fire.
                timer.cancel();
            }
        }, 2000);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Any other path is closed without a Session.
        if ("/spadesreflex".equals(handshake.getResourceDescriptor())) {
            sessions.put(conn, new Session(conn));
        } else {
            conn.close();
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // A seated session leaves its table so the table sees the seat empty.
        Session session = sessions.remove(conn);
        if (session != null && session.table != null) {
            leave(session);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Session session = sessions.get(conn);
        // Keep-alive ping, answered before parsing and before the login check, so it works without
        // a token.
        if ("p".equals(message)) {
            conn.send("p");
            return;
        }
        JSONObject action = JSONUtil.parse(message);
        if (action.has("socketToken")) {
            session.user = StandIns.login.token(action.optString("socketToken"));
        }
        // A session with no user is closed, so an app must log in on its first action.
        if (session.user == null) {
            conn.close();
            return;
        }
        User user = session.user;
        // Any action may carry a new device token.
        if (action.has("firebaseDeviceToken")) {
            user.deviceToken = action.optString("firebaseDeviceToken");
        }
        Table table = session.table;
        // Null when the action has no known challengeId; the challenge cases below work on this
        // lookup.
        Challenge challenge = challenges.get(action.optString("challengeId"));
        switch (action.optString("actionName")) {
            case "JoinServer":
                joinServer(session, action);
                break;
            case "JoinTable":
                if (action.has("changeSettingsAction")) {
                    changeSettings(user, action.optJSONObject("changeSettingsAction"));
                }
                // Always a fresh public table with this player in seat 0; there is no matching
                // with other waiting players.
                sit(session, new Table(this, null), 0);
                break;
            case "ChangeSettings":
                changeSettings(user, action);
                session.send(Table.event("SettingsUpdated"));
                break;
            case "PlayerReady":
            case "ChallengePlayerReady":
                // Challenge tables are Tables too, so both variants of each game action go to the
                // session's table at its seat.
                table.ready(session.seat);
                break;
            case "Bid":
            case "ChallengeBid":
                table.bid(session.seat, action.optInt("bid"));
                break;
            case "PlayCard":
            case "ChallengePlayCard":
                table.play(session.seat, action.optString("card"));
                break;
            case "LeaveTable":
                leave(session);
                mainMenu(session);
                break;
            case "ChallengeLeaveTable":
                leave(session);
                // Leaving a challenge table returns to that challenge's summary instead of the
                // main menu.
                session.send(summary(challenge, user));
                break;
            case "Chat":
                JSONObject chat = Table.event("Chat");
                JSONUtil.put(chat, "position", session.seat);
                JSONUtil.put(chat, "name", user.name);
                JSONUtil.put(chat, "message", action.optString("message"));
                // Chat carries the sender's seat and name and goes to the whole table, while
                // typing notices below skip the sender.
                table.fire(chat);
                break;
            case "StartedTyping":
            case "StoppedTyping":
                JSONObject typing = Table.event(action.optString("actionName"));
                JSONUtil.put(typing, "position", session.seat);
                // Empty seats are null and are skipped, as is the sender.
                for (Session each : table.players) {
                    if (each != null && each != session) {
                        each.send(typing);
                    }
                }
                break;
            case "PreferenceUpdate":
                int position = action.optInt("position");
                // Stored under the name of the player at that seat, and echoed only to the sender.
                user.preferences.put(table.user(position).name, action.optString("preference"));
                JSONObject preference = Table.event("PreferenceUpdate");
                JSONUtil.put(preference, "otherPlayerPosition", position);
                JSONUtil.put(preference, "preference", action.optString("preference"));
                session.send(preference);
                break;
            case "StartPrivateTable":
                startPrivateTable(session, action.optString("friendLoginSystemId"));
                break;
            case "PartnerInvited":
                partnerInvited(action.optString("invitationId"));
                break;
            case "ChallengeMenu":
            case "CloseChallenge":
                // Only a finished challenge can be closed; closing drops it from
                // finishedChallenges. Both actions answer with the refreshed menu.
                if (challenge != null && challenge.finished()) {
                    challenge.side(user).closed = true;
                }
                session.send(challengeMenu(user));
                break;
            case "CreateChallenge":
                createChallenge(session, action.optString("opponentLoginSystemId"));
                break;
            case "OpenChallenge":
                // Opening a challenge that is still WAITING accepts it.
                Side side = challenge.side(user);
                if ("WAITING".equals(side.status)) {
                    side.status = "ACCEPTED";
                }
                if (challenge.finished() || side.deals >= DEALS) {
                    session.send(summary(challenge, user));
                } else {
                    // Made on the first open and kept on the side, so reopening resumes the same
                    // table and deal count.
                    if (side.table == null) {
                        side.table = new Table(this, challenge);
                    }
                    sit(session, side.table, 0);
                }
                break;
            case "UpdateFirebaseDeviceToken":
                user.deviceToken = action.optString("deviceToken");
                break;
            case "ResignChallenge":
            case "IgnoreChallenge":
                // The action name decides the status; finish() then settles the points, and
                // resigning costs that side 10.
                challenge.side(user).status = action.optString("actionName").startsWith("Resign") ? "RESIGNED" : "IGNORED";
                challenge.finish();
                session.send(summary(challenge, user));
                break;
        }
    }

    /** The Firebase device token last sent by the player with this login-system id. */
    public synchronized String deviceToken(String loginSystemId) {
        // Linear search over the logged-in users; null when none matches or that user never sent a
        // token.
        for (User each : StandIns.login.users()) {
            if (each.loginSystemId.equals(loginSystemId)) {
                return each.deviceToken;
            }
        }
        return null;
    }

    private void joinServer(Session session, JSONObject action) {
        // Versions compare as strings, character by character: "6.1.9" is older than "6.2.0" and
        // gets PromptUpdate, while "6.2.0" and "6.3.0" pass.
        if (action.optString("appVersion").compareTo(minAppVersion) < 0) {
            session.send(Table.event("PromptUpdate"));
        } else if (action.has("invitationId")) {
            // Removing the invitation means a second join with the same id gets InvitationExpired,
            // and the countdown later finds nothing and stays silent.
            Table table = invitations.remove(action.optString("invitationId"));
            if (table == null) {
                session.send(Table.event("InvitationExpired"));
            } else {
                // The partner takes seat 2 while the inviter holds seat 0; sit then opens the
                // table for both.
                sit(session, table, 2);
            }
        } else if (challenges.containsKey(action.optString("challengeId"))) {
            // A known challenge id goes straight to that challenge's summary; an unknown one falls
            // through to the main menu.
            session.send(summary(challenges.get(action.optString("challengeId")), session.user));
        } else {
            mainMenu(session);
        }
    }

    /**
     * The session is filled in and seated before table.open() runs; whoever was in that seat is
     * overwritten.
     */
    private void sit(Session session, Table table, int seat) {
        session.table = table;
        session.seat = seat;
        table.players[seat] = session;
        table.open();
    }

    /**
     * Does nothing for a session that is not seated.
     */
    private void leave(Session session) {
        if (session.table != null) {
            session.table.leave(session);
            session.table = null;
        }
    }

    private void changeSettings(User user, JSONObject action) {
        // JoinTable passes its nested changeSettingsAction and ChangeSettings passes the action
        // itself; both carry clientSettings, and a flag that is absent reads as false.
        JSONObject settings = action.optJSONObject("clientSettings");
        user.soundOn = settings.optBoolean("soundOn");
        user.privacyOn = settings.optBoolean("anonymousOn");
        user.chatEnabled = settings.optBoolean("chatEnabled");
    }

    /**
     * The private table holds the inviter until the partner joins with the invitation id; after
     * the countdown that PartnerInvited starts, the inviter is told the partner did not join.
     */
    private void startPrivateTable(Session session, String friendLoginSystemId) {
        // Unlike sit, this never calls table.open(); the table opens when the partner is seated
        // through JoinServer.
        Table table = new Table(this, null);
        table.invitationId = UUID.randomUUID().toString();
        table.players[0] = session;
        session.table = table;
        session.seat = 0;
        invitations.put(table.invitationId, table);
        JSONObject started = Table.event("PrivateTableStarted");
        JSONUtil.put(started, "invitationId", table.invitationId);
        JSONUtil.put(started, "partnerLoginSystemId", friendLoginSystemId);
        // Always 30, whatever partnerWaitMillis holds.
        JSONUtil.put(started, "startAt", 30);
        session.send(started);
    }

    private void partnerInvited(final String invitationId) {
        // The countdown starts at PartnerInvited, not when the table is made.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it takes the same monitor as the synchronized
                // handlers before touching invitations.
                synchronized (GameServer.this) {
                    Table table = invitations.remove(invitationId);
                    if (table != null && table.players[0] != null) {
                        table.players[0].send(Table.event("PartnerDidNotJoin"));
                    }
                }
            }
        }, partnerWaitMillis);
    }

    private void mainMenu(Session session) {
        User user = session.user;
        session.send(Table.event("MainMenu"));

        JSONObject playBox = Table.event("PlayBox");
        JSONUtil.put(playBox, "roguePlayer", false);
        // Counts every open session, including ones not yet logged in.
        JSONUtil.put(playBox, "playersOnline", sessions.size());
        JSONUtil.put(playBox, "averageWaitingTime", 0);
        session.send(playBox);

        JSONObject challengeBox = Table.event("ChallengeMenuSummary");
        // Builds the whole challenge menu just to count the user's turns.
        JSONUtil.put(challengeBox, "yourTurnCount", challengeMenu(user).optJSONArray("yourTurns").length());
        session.send(challengeBox);

        JSONObject ratings = Table.event("Ratings");
        // 1100 or more is Advanced, 1020 to 1099 Intermediate, anything lower Beginner; 1050
        // points gives Intermediate.
        JSONUtil.put(ratings, "rating", user.points >= 1100 ? "Advanced" : user.points >= 1020 ? "Intermediate" : "Beginner");
        JSONUtil.put(ratings, "points", user.points);
        JSONUtil.put(ratings, "rank", rank(user));
        JSONUtil.put(ratings, "totalPlayers", ranked().size());
        JSONArray stats = new JSONArray();
        stats.put(stat("Games played", user.played));
        stats.put(stat("Games won", user.won));
        JSONUtil.put(ratings, "stats", stats);
        JSONUtil.put(ratings, "recentGames", user.recentGames);
        session.send(ratings);

        List<User> ranked = ranked();
        // Ranks are 1-based; 0 means the user is not in the list.
        int rank = rank(user);
        JSONArray aroundUser = new JSONArray();
        JSONArray topPlayers = new JSONArray();
        JSONArray chart = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject row = new JSONObject();
            JSONUtil.put(row, "name", ranked.get(i).name);
            JSONUtil.put(row, "points", ranked.get(i).points);
            JSONUtil.put(row, "rank", i + 1);
            // Up to five rows, two places either side: rank 1 gives ranks 1 to 3, rank 7 gives 5
            // to 9; with rank 0, ranks 1 and 2 are included.
            if (Math.abs(i + 1 - rank) <= 2) {
                aroundUser.put(row);
            }
            // The top ten fill both the leaderboard and the weekly chart, whose only metric is
            // Points.
            if (i < 10) {
                topPlayers.put(row);
                JSONObject metrics = new JSONObject();
                JSONUtil.put(metrics, "Points", ranked.get(i).points);
                JSONObject chartRow = new JSONObject();
                JSONUtil.put(chartRow, "name", ranked.get(i).name);
                JSONUtil.put(chartRow, "metrics", metrics);
                chart.put(chartRow);
            }
        }
        JSONObject leaderboard = Table.event("Leaderboard");
        JSONUtil.put(leaderboard, "aroundUser", aroundUser);
        JSONUtil.put(leaderboard, "topPlayers", topPlayers);
        session.send(leaderboard);

        JSONObject subscription = Table.event("Subscription");
        JSONUtil.put(subscription, "trial", user.trial);
        JSONUtil.put(subscription, "coinsLeft", user.coins);
        // With 5 coins endingSoon is true but not expired; at 0 both are true.
        JSONUtil.put(subscription, "subscriptionExpired", user.coins <= 0);
        JSONUtil.put(subscription, "endingSoon", user.coins < 10);
        session.send(subscription);

        // Today's date in the server's default time zone, sent both in the event and inside the
        // chart.
        String reportDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        JSONObject weeklyChart = new JSONObject();
        JSONUtil.put(weeklyChart, "reportDate", reportDate);
        JSONUtil.put(weeklyChart, "reportType", "weeklyChart");
        JSONUtil.put(weeklyChart, "topPlayers", chart);
        JSONObject weeklyChartEvent = Table.event("WeeklyChart");
        JSONUtil.put(weeklyChartEvent, "weeklyChart", weeklyChart);
        JSONUtil.put(weeklyChartEvent, "reportDate", reportDate);
        session.send(weeklyChartEvent);

        JSONObject mainScreen = Table.event("MainScreen");
        JSONUtil.put(mainScreen, "soundOn", user.soundOn);
        JSONUtil.put(mainScreen, "chatEnabled", user.chatEnabled);
        JSONUtil.put(mainScreen, "privacyOn", user.privacyOn);
        session.send(mainScreen);
    }

    private static JSONObject stat(String name, int value) {
        JSONObject stat = new JSONObject();
        JSONUtil.put(stat, "name", name);
        JSONUtil.put(stat, "value", value);
        return stat;
    }

    /**
     * Everyone who logged in and the robots, most points first.
     */
    List<User> ranked() {
        List<User> ranked = new ArrayList<>(StandIns.login.users());
        for (User robot : robots) {
            ranked.add(robot);
        }
        // Most points first; the sort is stable, so ties keep users in login order and then robots
        // in Position order.
        ranked.sort((a, b) -> b.points - a.points);
        return ranked;
    }

    int rank(User user) {
        // indexOf gives -1 for a user not listed, so rank returns 0.
        return ranked().indexOf(user) + 1;
    }

    private void createChallenge(Session session, String opponentLoginSystemId) {
        // Only one open challenge per creator and opponent id in this direction; the existing one
        // is returned as ChallengeExists. A challenge the other way round is separate.
        for (Challenge each : challenges.values()) {
            if (!each.finished() && each.creator.user == session.user && each.opponentId.equals(opponentLoginSystemId)) {
                JSONObject exists = Table.event("ChallengeExists");
                JSONUtil.put(exists, "challengeSummary", entry(each, session.user));
                session.send(exists);
                return;
            }
        }
        // The creator starts ACCEPTED; the opponent side stays WAITING with no user until the
        // opponent shows up.
        Challenge challenge = new Challenge(session.user, opponentLoginSystemId);
        challenges.put(challenge.id, challenge);
        JSONObject created = Table.event("ChallengeCreated");
        JSONUtil.put(created, "challengeId", challenge.id);
        JSONUtil.put(created, "opponentLoginSystemId", opponentLoginSystemId);
        session.send(created);
    }

    private JSONObject challengeMenu(User user) {
        JSONArray yourTurns = new JSONArray();
        JSONArray theirTurns = new JSONArray();
        JSONArray finished = new JSONArray();
        for (Challenge each : challenges.values()) {
            // Matching on opponentId finds challenges sent to this user before they have ever
            // opened one.
            if (each.creator.user == user || each.opponent.user == user || each.opponentId.equals(user.loginSystemId)) {
                Side side = each.side(user);
                if (each.finished()) {
                    if (!side.closed) {
                        finished.put(entry(each, user));
                    }
                } else if ("WAITING".equals(side.status) || side.deals < DEALS) {
                    yourTurns.put(entry(each, user));
                } else {
                    theirTurns.put(entry(each, user));
                }
            }
        }
        JSONObject menu = Table.event("ChallengeMenu");
        JSONUtil.put(menu, "yourTurns", yourTurns);
        JSONUtil.put(menu, "theirTurns", theirTurns);
        JSONUtil.put(menu, "finishedChallenges", finished);
        return menu;
    }

    private JSONObject summary(Challenge challenge, User user) {
        JSONObject summary = Table.event("ChallengeSummary");
        JSONUtil.put(summary, "challengeSummary", entry(challenge, user));
        return summary;
    }

    /**
     * One challenge as the user sees it: the opponent's score shows once the user's deals are
     * done, and the actions follow the user's turn (Play first until the challenger first opens
     * it, Resign first once started).
     */
    private JSONObject entry(Challenge challenge, User user) {
        Side side = challenge.side(user);
        Side other = challenge.other(side);
        JSONObject you = new JSONObject();
        JSONUtil.put(you, "name", user.name);
        JSONUtil.put(you, "score", side.score);
        JSONUtil.put(you, "acceptStatus", side.status);
        JSONObject opponent = new JSONObject();
        // Until an opponent user is bound, the opponent's login-system id stands in for the name.
        JSONUtil.put(opponent, "name", other.user != null ? other.user.name : challenge.opponentId);
        // With 3 of 4 deals played the user sees 0 for the opponent; at 4 the real score shows.
        JSONUtil.put(opponent, "score", side.deals >= DEALS ? other.score : 0);
        JSONUtil.put(opponent, "acceptStatus", other.status);
        JSONObject entry = new JSONObject();
        JSONUtil.put(entry, "challengeId", challenge.id);
        JSONUtil.put(entry, "you", you);
        JSONUtil.put(entry, "opponent", opponent);
        JSONUtil.put(entry, "numberOfDeals", DEALS);
        JSONUtil.put(entry, "pointsChange", side.pointsChange);
        // The result compares scores only, including challenges ended by resigning or ignoring.
        if (challenge.finished()) {
            JSONUtil.put(entry, "action1", "OK");
            JSONUtil.put(entry, "result", side.score > other.score ? "YOU_WON" : side.score < other.score ? "YOU_LOST" : "TIE");
        } else if ("WAITING".equals(side.status)) {
            JSONUtil.put(entry, "action1", "IGNORE");
            JSONUtil.put(entry, "action2", "ACCEPT");
        } else if (side.deals < DEALS) {
            // The opponent counts as started once they accept; the creator only after the first
            // open makes the side's table.
            boolean started = side != challenge.creator || side.table != null;
            JSONUtil.put(entry, "action1", started ? "RESIGN" : "PLAY");
            JSONUtil.put(entry, "action2", started ? "PLAY" : "RESIGN");
        } else {
            JSONUtil.put(entry, "action1", "OK");
            JSONUtil.put(entry, "result", "WAITING");
        }
        return entry;
    }

    /**
     * One socket of an app, and the player and table it holds.
     */
    static class Session {
        /**
         * user, table and seat change as actions arrive; seat means something only while table is
         * set.
         */
        final WebSocket socket;
        User user;
        Table table;
        int seat;

        Session(WebSocket socket) {
            this.socket = socket;
        }

        void send(JSONObject event) {
            // Events for a closed socket are dropped, as Java-WebSocket's send would throw on a
            // closed connection.
            if (socket.isOpen()) {
                socket.send(event.toString());
            }
        }
    }

    /**
     * One side of a challenge: its player (the opponent's is known once they show up), status,
     * deals played, score (team minus robots) and table.
     */
    static class Side {
        User user;
        /**
         * WAITING, ACCEPTED, RESIGNED or IGNORED, as set in this file.
         */
        String status;
        int deals;
        int score;
        /**
         * Set once, by Challenge.finish, for both sides.
         */
        int pointsChange;
        boolean closed;
        Table table;

        Side(User user, String status) {
            this.user = user;
            this.status = status;
        }
    }

    /**
     * Both sides play DEALS deals against robots; the higher score wins 10 points from the other,
     * and a side that resigns loses them.
     */
    static class Challenge {
        /**
         * The first 8 characters of a random UUID.
         */
        final String id = UUID.randomUUID().toString().substring(0, 8);
        final Side creator;
        /**
         * No user until someone other than the creator asks for their side.
         */
        final Side opponent = new Side(null, "WAITING");
        final String opponentId;

        Challenge(User creator, String opponentId) {
            this.creator = new Side(creator, "ACCEPTED");
            this.opponentId = opponentId;
        }

        /**
         * Compares by identity; any user who is not the creator is bound to the opponent side, so
         * the last such user to ask becomes opponent.user.
         */
        Side side(User user) {
            if (user == creator.user) {
                return creator;
            }
            opponent.user = user;
            return opponent;
        }

        Side other(Side side) {
            return side == creator ? opponent : creator;
        }

        /**
         * Over when the opponent ignores it, either side resigns, or both sides have played DEALS
         * deals.
         */
        boolean finished() {
            return "IGNORED".equals(opponent.status) || "RESIGNED".equals(creator.status)
                    || "RESIGNED".equals(opponent.status) || (creator.deals >= DEALS && opponent.deals >= DEALS);
        }

        /**
         * Overwrites the side's deal count and score rather than adding, then settles the points
         * if that ended the challenge.
         */
        void scored(User user, int deals, int score) {
            Side side = side(user);
            side.deals = deals;
            side.score = score;
            finish();
        }

        void finish() {
            // A zero pointsChange means not yet settled; an ignored challenge moves no points, and
            // a tie settles at 0.
            if (finished() && creator.pointsChange == 0 && !"IGNORED".equals(opponent.status)) {
                // Creator 250 and opponent 180 gives signum 1, so +10 for the creator and -10 for
                // the opponent; a creator who resigned gets -10.
                int change = "RESIGNED".equals(creator.status) ? -10 : "RESIGNED".equals(opponent.status) ? 10
                        : Integer.signum(creator.score - opponent.score) * 10;
                creator.pointsChange = change;
                opponent.pointsChange = -change;
                creator.user.points += change;
                // An opponent who never showed up has no user, so only the creator's points
                // change.
                if (opponent.user != null) {
                    opponent.user.points -= change;
                }
            }
        }
    }
}
