// A table of the stand-in game server: four seats, players in some and the project's robots in the
// rest, played out by the offline engine (OfflineGameState, Robot) the way OfflineInteraction
// drives it, with every event sent to the players seated.
package standin;

import com.telreno.spades.robot.Robot;
import com.telreno.spades.service.offline.Card;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.offline.OfflineGameState;
import com.telreno.spades.service.offline.OfflineSettings;
import com.telreno.spades.service.offline.RobotData;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

class Table {
    final GameServer server;
    final GameServer.Challenge challenge;
    final OfflineSettings settings = new OfflineSettings();
    final OfflineGameState game = new OfflineGameState();
    final GameServer.Session[] players = new GameServer.Session[4];
    final boolean[] seated = new boolean[4];
    final Set<Integer> ready = new HashSet<>();
    String state = "WAITING";
    String invitationId;

    Table(GameServer server, GameServer.Challenge challenge) {
        this.server = server;
        this.challenge = challenge;
        if (challenge != null) {
            settings.setGameOverLimit(RobotData.GameOverLimit.FourDeals);
        }
        game.setUp(settings, settings.getDeckType());
    }

    /**
     * Sends each player seated the table, then seats robots in the empty seats.
     */
    void open() {
        state = "WAITING";
        ready.clear();
        for (int i = 0; i < 4; i++) {
            seated[i] |= players[i] != null;
        }
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].send(gameState(i));
            }
        }
        for (int i = 0; i < 4; i++) {
            if (!seated[i]) {
                seated[i] = true;
                for (GameServer.Session each : players) {
                    if (each != null) {
                        JSONObject joined = player(i, each.user);
                        JSONUtil.put(joined, "eventName", "PlayerJoined");
                        each.send(joined);
                    }
                }
            }
        }
    }

    void leave(GameServer.Session session) {
        players[session.seat] = null;
        JSONObject replaced = event("PlayerState");
        JSONUtil.put(replaced, "position", session.seat);
        JSONUtil.put(replaced, "state", "REPLACED_BY_BOT");
        fire(replaced);
        if ("PLAYING".equals(state) && game.getTurnOf() == session.seat && hasPlayers()) {
            move();
        }
    }

    boolean hasPlayers() {
        for (GameServer.Session each : players) {
            if (each != null) {
                return true;
            }
        }
        return false;
    }

    void ready(int seat) {
        if (!"PLAYING".equals(state)) {
            ready.add(seat);
            JSONObject playerState = event("PlayerState");
            JSONUtil.put(playerState, "position", seat);
            JSONUtil.put(playerState, "state", "READY");
            fire(playerState);
            for (int i = 0; i < 4; i++) {
                if (players[i] != null && !ready.contains(i)) {
                    return;
                }
            }
            deal();
        }
    }

    private void deal() {
        if (game.getScoreSummary().isGameOver()) {
            game.setUp(settings, settings.getDeckType());
        }
        game.dealCards();
        state = "PLAYING";
        ready.clear();
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                JSONObject dealt = event("CardsDealt");
                JSONUtil.putArray(dealt, "cards", Card.toCardCodes(game.getPlayers().get(i).getCards()));
                players[i].send(dealt);
            }
        }
        move();
    }

    void bid(int seat, int bid) {
        if ("PLAYING".equals(state) && game.getTurnOf() == seat && game.playerHasToBid()) {
            game.setBid(bid);
            game.updateTimestamp();
            fire(game.playerBidsEvent());
            next();
        }
    }

    void play(int seat, String card) {
        if ("PLAYING".equals(state) && game.getTurnOf() == seat && !game.playerHasToBid()) {
            game.setCard(Card.fromString(card));
            game.updateTimestamp();
            fire(game.playerPlaysEvent());
            next();
        }
    }

    private void next() {
        game.moveTurnOf();
        if (!game.endOfRound() && players[game.getTurnOf()] == null) {
            fire(turn());
        }
        move();
    }

    /**
     * OfflineInteraction.moveGame for any seat a player holds: robots act until a player must act
     * or the deal ends.
     */
    private void move() {
        while (true) {
            if (game.endOfRound()) {
                game.clearCardsAndSetTrickDetails();
                for (int i = 0; i < 4; i++) {
                    game.populatePlayerExpectedWins(i);
                    game.evaluateConfidence(i);
                }
                fire(game.trickWinEvent());
                if (game.isEndOfDeal()) {
                    game.calculateScore();
                    scored();
                    return;
                }
                fire(turn());
                if (players[game.getTurnOf()] != null) {
                    return;
                }
            } else if (players[game.getTurnOf()] != null) {
                fire(turn());
                return;
            } else {
                if (game.playerHasToBid()) {
                    game.setBid(Robot.bid(game));
                    fire(game.playerBidsEvent());
                } else {
                    game.setCard(Robot.play(game));
                    fire(game.playerPlaysEvent());
                }
                game.moveTurnOf();
                if (!game.endOfRound() && players[game.getTurnOf()] == null) {
                    fire(turn());
                }
            }
        }
    }

    /**
     * The engine gives the allowed bids and cards to seat 0 only; a player in another seat gets
     * them from the same engine.
     */
    @SuppressWarnings("unchecked")
    private JSONObject turn() {
        JSONObject turn = game.playerTurnEvent();
        if (game.getTurnOf() != 0 && players[game.getTurnOf()] != null) {
            try {
                Method bidsAllowed = OfflineGameState.class.getDeclaredMethod("bidsAllowed");
                bidsAllowed.setAccessible(true);
                JSONUtil.putArray(turn, "bidsAllowed", (List<Integer>) bidsAllowed.invoke(game));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            JSONUtil.putArray(turn, "cardsAllowed", Card.toCardCodes(game.cardsAllowed()));
        }
        return turn;
    }

    private void scored() {
        state = "WATCHING_SCORE";
        JSONObject scoreSummary = game.scoreSummaryEvent();
        if (challenge != null) {
            int deals = game.getScoreSummary().getRoundNumber();
            JSONObject summary = scoreSummary.optJSONObject("scoreSummary");
            JSONUtil.put(summary, "challengeId", challenge.id);
            JSONUtil.put(summary, "numberOfDeals", GameServer.DEALS);
            JSONUtil.put(summary, "gameOver", deals >= GameServer.DEALS);
            JSONObject teams = summary.optJSONArray("teamScores").optJSONObject(0);
            JSONObject robots = summary.optJSONArray("teamScores").optJSONObject(1);
            challenge.scored(players[0].user, deals, teams.optInt("finalScore") - robots.optInt("finalScore"));
        } else if (game.getScoreSummary().isGameOver()) {
            for (int i = 0; i < 4; i++) {
                if (players[i] != null) {
                    boolean won = game.getScoreSummary().getWinningTeam() == i % 2;
                    players[i].user.played++;
                    players[i].user.won += won ? 1 : 0;
                    players[i].user.points += won ? 10 : -10;
                    JSONObject recent = new JSONObject();
                    JSONUtil.put(recent, "gameDate", new SimpleDateFormat("MMM dd").format(new Date()));
                    JSONUtil.put(recent, "points", won ? 10 : -10);
                    players[i].user.recentGames.put(recent);
                }
            }
        }
        fire(scoreSummary);
    }

    JSONObject gameState(int seat) {
        JSONObject gameState = game.gameStateEvent();
        JSONObject seats = new JSONObject();
        for (int i = 0; i < 4; i++) {
            if (seated[i]) {
                JSONUtil.put(seats, String.valueOf(i), player(i, players[seat].user));
            }
        }
        JSONUtil.put(gameState, "players", seats);
        JSONUtil.put(gameState, "clientPosition", seat);
        JSONUtil.put(gameState, "state", state);
        JSONUtil.put(gameState, "chatEnabled", players[seat].user.chatEnabled && !players[seat].user.privacyOn);
        if (challenge != null) {
            JSONUtil.put(gameState, "challengeId", challenge.id);
            JSONUtil.put(gameState.optJSONObject("scoreSummary"), "challengeId", challenge.id);
            JSONUtil.put(gameState.optJSONObject("scoreSummary"), "numberOfDeals", GameServer.DEALS);
        }
        return gameState;
    }

    /**
     * A seat as the viewer sees it, with the viewer's preference for whoever sits there.
     */
    JSONObject player(int seat, User viewer) {
        User user = user(seat);
        JSONObject player = new JSONObject();
        JSONUtil.put(player, "position", seat);
        JSONUtil.put(player, "name", user.name);
        JSONUtil.put(player, "state", ready.contains(seat) ? "READY" : "JOINED");
        JSONUtil.put(player, "ratingEnabled", true);
        JSONUtil.put(player, "points", user.points);
        JSONUtil.put(player, "ranking", server.rank(user));
        JSONUtil.put(player, "preference", viewer.preferences.getOrDefault(user.name, "Neutral"));
        return player;
    }

    User user(int seat) {
        return players[seat] != null ? players[seat].user : server.robots[seat];
    }

    void fire(JSONObject event) {
        for (GameServer.Session each : players) {
            if (each != null) {
                each.send(event);
            }
        }
    }

    static JSONObject event(String name) {
        JSONObject event = new JSONObject();
        JSONUtil.put(event, "eventName", name);
        return event;
    }
}
