/*
 * Runs a card game on the device against robot seats and reports each change to the UI as JSON
 * events through fireEvent. User actions such as sendReady, sendBid and playCard update the shared
 * OfflineGameState, fire the matching events and save the state, then call moveGame. moveGame lets
 * Robot bid or play for every seat other than 0, recursing until seat 0 must act or the deal ends.
 * Game state, overall stats, solo stats and settings are kept in files under the keys GameState,
 * Stats, SoloStats and PremiumOptions. Operations that need a server either throw or do nothing.
 */
package com.telreno.spades.service.offline;

import android.support.annotation.NonNull;

import com.telreno.spades.SRActivity;
import com.telreno.spades.robot.Robot;
import com.telreno.spades.service.AbstractInteraction;
import com.telreno.spades.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineInteraction extends AbstractInteraction {
	private static Logger LOG = LoggerFactory.getLogger(OfflineInteraction.class);

	private OfflineGameState gameState;
	private OfflineStats stats;
	private OfflineSoloStats soloStats;

	/**
	 * Loads any saved game early, so gameState is set for calls made before start.
	 */
	public OfflineInteraction(SRActivity activity) {
		super(activity);
		loadGameState();
	}

	/**
	 * Reloads state and both stat sets from files, then shows the menu.
	 */
	@Override
	public void start() {
		loadGameState();
		loadStats();
		loadSoloStats();
		sendMainMenu();
	}

	/**
	 * Fires events in a fixed order: MainMenu; OfflineResumeBox, only when the game has a score
	 * summary that is not over; OfflinePlayBox, which flags that case; the merged stats; and last
	 * OfflineMainScreen.
	 */
	private void sendMainMenu() {
		JSONObject mainMenuEvent = new JSONObject();
		JSONUtil.put(mainMenuEvent, "eventName", "MainMenu");
		fireEvent(mainMenuEvent);
		boolean gameInProgress = false;
		if (gameState != null && gameState.getScoreSummary() != null && !gameState.getScoreSummary().isGameOver()) {
			gameInProgress = true;
			JSONObject resumeBoxEvent = new JSONObject();
			JSONUtil.put(resumeBoxEvent, "eventName", "OfflineResumeBox");
			JSONUtil.put(resumeBoxEvent, "winningTeam", gameState.getScoreSummary().getWinningTeam());
			JSONUtil.put(resumeBoxEvent, "margin", gameState.getScoreSummary().getMargin());
			JSONUtil.put(resumeBoxEvent, "lastMoveTime", gameState.getScoreSummary().getLastMoveTime());
			fireEvent(resumeBoxEvent);
		}
		JSONObject playBoxEvent = new JSONObject();
		JSONUtil.put(playBoxEvent, "eventName", "OfflinePlayBox");
		JSONUtil.put(playBoxEvent, "gameInProgress", gameInProgress);
		fireEvent(playBoxEvent);
		JSONObject statsEvent = null;
		if (stats != null) {
			statsEvent = stats.offlineStatsEvent();
		}
		// When both stat sets exist, the solo "stats" array is nested under "soloStats" in the
		// overall event, so one event carries both. When only solo stats exist, the solo event is
		// sent alone.
		if (soloStats != null) {
			JSONObject soloStatsEvent = soloStats.offlineStatsEvent();
			if (statsEvent != null) {
				JSONUtil.put(statsEvent, "soloStats", soloStatsEvent.optJSONArray("stats"));
			} else {
				statsEvent = soloStatsEvent;
			}
		}
		if (statsEvent != null) {
			fireEvent(statsEvent);
		}

		fireEvent(mainScreenEvent());
	}

	/**
	 * Each list comes from its own turns() call, so the three lists hold equal but separate
	 * arrays.
	 */
	private void fireChallengeMenu() {
		JSONObject challengeMenuEvent = new JSONObject();
		JSONUtil.put(challengeMenuEvent, "eventName", "ChallengeMenu");
		JSONUtil.put(challengeMenuEvent, "yourTurns", turns());
		JSONUtil.put(challengeMenuEvent, "theirTurns", turns());
		JSONUtil.put(challengeMenuEvent, "finishedChallenges", turns());
		fireEvent(challengeMenuEvent);
	}

	/**
	 * Builds ten entries numbered 0 to 9. In entry i the opponent's score is i and the player's is
	 * i + 1, so entry 3 gives 3 versus 4.
	 */
	@NonNull private JSONArray turns() {
		JSONArray yourTurns = new JSONArray();
		for (int i = 0; i < 10; i++) {
			JSONObject yourTurn = new JSONObject();
			JSONUtil.put(yourTurn, "inProgress", true);
			JSONUtil.put(yourTurn, "action1", "IGNORE");
			JSONUtil.put(yourTurn, "action2", "ACCEPT");
			JSONUtil.put(yourTurn, "numberOfDeals", 4);
			JSONUtil.put(yourTurn, "pointsChange", 0);
			JSONObject opponent = new JSONObject();
			JSONUtil.put(opponent, "name", "Sample Opponent " + i);
			JSONUtil.put(opponent, "profileUrl", "http://profiles.example/opponent/picture?type\\u003dsquare\\u0026width\\u003d400\\u0026height\\u003d400");
			JSONUtil.put(opponent, "scoreSet", false);
			JSONUtil.put(opponent, "acceptStatus", "WAITING");
			JSONUtil.put(opponent, "score", i);
			JSONObject you = new JSONObject();
			JSONUtil.put(you, "score", i + 1);
			JSONUtil.put(you, "name", "Sample Player " + i);
			JSONUtil.put(you, "profileUrl", "http://profiles.example/player/picture?type\\u003dsquare\\u0026width\\u003d400\\u0026height\\u003d400");
			JSONUtil.put(you, "scoreSet", false);
			JSONUtil.put(you, "acceptStatus", "ACCEPTED");
			JSONUtil.put(yourTurn, "opponent", opponent);
			JSONUtil.put(yourTurn, "you", you);
			JSONUtil.put(yourTurns, yourTurn);
		}
		return yourTurns;
	}

	private JSONObject mainScreenEvent() {
		JSONObject event = new JSONObject();
		JSONUtil.put(event, "eventName", "OfflineMainScreen");
		JSONUtil.put(event, "socialUrl", "http://www.social.example/cardgame");
		JSONUtil.put(event, "soundOn", settings.isSoundOn());
		return event;
	}

	/**
	 * Casts whatever was stored under GameState; gameState may end up null, and sendMainMenu
	 * checks for that.
	 */
	private void loadGameState() {
		gameState = (OfflineGameState) FileUtils.readFromFile(activity, "GameState");
	}

	private void saveGameState() {
		FileUtils.saveToFile(activity, "GameState", gameState);
	}

	private void saveStats() {
		FileUtils.saveToFile(activity, "Stats", stats);
	}

	private void saveSoloStats() {
		FileUtils.saveToFile(activity, "SoloStats", soloStats);
	}

	/**
	 * Replaces the inherited settings field before saving, so getSettings and mainScreenEvent then
	 * see the new values.
	 */
	public void saveSettings(OfflineSettings settings) {
		this.settings = settings;
		FileUtils.saveToFile(activity, "PremiumOptions", settings);
	}

	public void saveSettings() {
		FileUtils.saveToFile(activity, "PremiumOptions", settings);
	}

	/**
	 * When there is no stored file, a fresh OfflineStats is created and saved at once;
	 * loadSoloStats does the same for solo stats.
	 */
	private void loadStats() {
		stats = (OfflineStats) FileUtils.readFromFile(activity, "Stats");
		if (stats == null) {
			stats = new OfflineStats();
			saveStats();
		}
	}

	private void loadSoloStats() {
		soloStats = (OfflineSoloStats) FileUtils.readFromFile(activity, "SoloStats");
		if (soloStats == null) {
			soloStats = new OfflineSoloStats();
			saveSoloStats();
		}
	}

	/**
	 * This override and joinTable, startPrivateTable and joinServer throw RuntimeException
	 * offline.
	 */
	@Override public void updatePreference(String preference, int position) {
		throw new RuntimeException("Offline has no update preference");
	}

	/**
	 * Deals, fires and saves, then moveGame lets the robot seats act until seat 0 must move.
	 */
	@Override public void sendReady(String challengeId) {
		gameState.dealCards();
		fireEvent(gameState.cardsDealtEvent());
		saveGameState();
		moveGame();
	}

	/**
	 * The state is saved after the turn advances but before the robots move. No turn event is
	 * fired here at the end of a round, because moveGame handles that case.
	 */
	@Override public void sendBid(int bid, String challengeId) {
		LOG.debug("Biding :" + bid);
		gameState.setBid(bid);
		gameState.updateTimestamp();
		fireEvent(gameState.playerBidsEvent());
		gameState.moveTurnOf();
		saveGameState();
		if (!gameState.endOfRound()) {
			fireEvent(gameState.playerTurnEvent());
		}
		moveGame();
	}

	@Override public void joinTable() {
		throw new RuntimeException("Offline does not support join table");
	}

	/**
	 * With a fixed deck type the game starts at once. With AlwaysAsk this only fires
	 * PromptGameType, which carries the last chosen type.
	 */
	@Override public void startNewGame() {
		OfflineSettings settings = getSettings();
		if (settings.getDeckType() != RobotData.DeckType.AlwaysAsk) {
			startNewGameWithDeckType(settings.getDeckType());
		} else {
			JSONObject event = new JSONObject();
			JSONUtil.put(event, "eventName", "PromptGameType");
			JSONUtil.put(event, "ChosenDeckType", settings.getChosenDeckType());
			fireEvent(event);
		}
	}

	/**
	 * Fires the gameState, cardsDealt and playerTurn events in that order, then saves; moveGame
	 * then plays the robot seats if the opening turn is theirs.
	 */
	@Override public void startNewGameWithDeckType(RobotData.DeckType deckType) {
		gameState = new OfflineGameState();
		setupNewGame(getSettings(), deckType);
		fireEvent(gameState.gameStateEvent());
		gameState.dealCards();
		fireEvent(gameState.cardsDealtEvent());
		fireEvent(gameState.playerTurnEvent());
		saveGameState();
		moveGame();
	}

	/**
	 * A streak of 1 or less maps to Intermediate and a streak above 1 to Advanced: 2 gives
	 * Advanced and -3 gives Intermediate. Beginner is never returned.
	 */
	private DifficultyLevel getDifficultyLevelFromWinLossStreak(int winLossStreak) {
		return winLossStreak <= 0 ? DifficultyLevel.Intermediate
				: winLossStreak == 1 ? DifficultyLevel.Intermediate
						: winLossStreak > 1 ? DifficultyLevel.Advanced : DifficultyLevel.Intermediate;
	}

	/**
	 * At the end of a round this closes the trick, recomputes each of the four seats' expected
	 * wins and confidence, and fires the trick event. At the end of a deal it also scores, and on
	 * game over it updates and saves both stat sets and the state. Outside round ends, seat 0 gets
	 * only a turn event and the method returns to wait for the user, while any other seat bids or
	 * plays through Robot and the method recurses.
	 */
	private void moveGame() {
		if (gameState.endOfRound()) {
			gameState.clearCardsAndSetTrickDetails();
			for (int i = 0; i < 4; i++) {
				gameState.populatePlayerExpectedWins(i);
				gameState.evaluateConfidence(i);
			}
			fireEvent(gameState.trickWinEvent());
			// When a deal ends nothing recurses; control waits until sendReady deals again.
			if (gameState.isEndOfDeal()) {
				gameState.calculateScore();
				fireEvent(gameState.scoreSummaryEvent());
				if (gameState.getScoreSummary().isGameOver()) {
					if (stats == null) {
						stats = new OfflineStats();
					}
					stats.updateStats(gameState);
					saveStats();
					if (soloStats == null) {
						soloStats = new OfflineSoloStats();
					}
					soloStats.updateStats(gameState);
					saveSoloStats();
					saveGameState();
				}
			} else {
				fireEvent(gameState.playerTurnEvent());
				// Seat 0's turn event was just fired, so recursion is needed only for robot seats.
				if (gameState.getTurnOf() != 0) {
					moveGame();
				}
			}
		} else {
			if (gameState.getTurnOf() == 0) {
				fireEvent(gameState.playerTurnEvent());
			} else {
				boolean robotHasToBid = gameState.playerHasToBid();
				if (robotHasToBid) {
					int bid = Robot.bid(gameState);
					gameState.setBid(bid);
					fireEvent(gameState.playerBidsEvent());
				} else {
					Card card = Robot.play(gameState);
					// Read before setCard, so the log names the seat that just played.
					int turnOf = gameState.getTurnOf();
					gameState.setCard(card);
					LOG.debug("Game state after " + Position.values()[turnOf] + " played " + card + " - " + gameState);
					fireEvent(gameState.playerPlaysEvent());
				}
				gameState.moveTurnOf();
				// Seat 0 is excluded because the recursive call's turnOf == 0 branch fires that
				// event, so it is not sent twice.
				if (!gameState.endOfRound() && gameState.getTurnOf() != 0) {
					fireEvent(gameState.playerTurnEvent());
				}
				moveGame();
			}
		}
	}

	private void setupNewGame(OfflineSettings settings, RobotData.DeckType deckType) {
		gameState.setUp(settings, deckType);
	}

	/**
	 * gameState stays in memory, so the menu shows the resume box while that game is unfinished.
	 */
	@Override public void leaveTable(String challengeId) {
		sendMainMenu();
	}

	/**
	 * Persists under PremiumOptions, the same file that saveSettings(OfflineSettings) writes.
	 */
	@Override public void changeSettings(boolean sound, boolean anonymous, boolean chatOn) {
		settings.setSoundOn(sound);
		saveSettings();
	}

	/**
	 * Reloads the saved state from file, fires it, and lets the robots continue if the turn is
	 * theirs. Any exception, including one from a null state, is only logged at debug level.
	 */
	@Override public void resumeGame() {
		try {
			loadGameState();
			fireEvent(gameState.gameStateEvent());
			moveGame();
		} catch (Exception e) {
			LOG.debug("Error while resuming.", e);
		}
	}

	@Override public void nextGame(String challengeId) {
		startNewGame();
	}

	/**
	 * The code is parsed by Card.fromString, so "H10" is the ten of hearts. The same
	 * save-then-advance order as sendBid follows.
	 */
	@Override public void playCard(String card, String challengeId) {
		Card cardObject = Card.fromString(card);
		LOG.debug("Playing card:" + card);
		gameState.setCard(cardObject);
		gameState.updateTimestamp();
		fireEvent(gameState.playerPlaysEvent());
		gameState.moveTurnOf();
		saveGameState();
		if (!gameState.endOfRound()) {
			fireEvent(gameState.playerTurnEvent());
		}
		moveGame();
	}

	@Override public void finish() {
	}

	@Override public void startPrivateTable(String ids) {
		throw new RuntimeException("Offline has no PrivateTable");
	}

	@Override public void joinServer() {
		throw new RuntimeException("Offline has no Server");
	}

	/**
	 * The display name comes from the player at that seat, so position must index into
	 * getPlayers().
	 */
	public void sendChat(int position, String chat) {
		JSONObject chatEvent = new JSONObject();
		JSONUtil.put(chatEvent, "eventName", "Chat");
		JSONUtil.put(chatEvent, "position", position);
		JSONUtil.put(chatEvent, "message", chat);
		JSONUtil.put(chatEvent, "name", gameState.getPlayers().get(position).getName());
		fireEvent(chatEvent);
	}

	/**
	 * Chat typed by the user is attributed to seat 0.
	 */
	@Override public void sendChat(String chat) {
		sendChat(0, chat);
	}

	/**
	 * This and the other empty overrides below make those calls have no effect offline.
	 */
	@Override public void sendStartedTyping() {
	}

	@Override public void sendStoppedTyping() {
	}

	@Override public void createChallenge(String friendSystemLoginId) {
	}

	@Override public void commitChallenge(String challengeId) {
	}

	@Override public void openChallenge(String challengeId) {
	}

	@Override public void closeChallenge(String challengeId) {
	}

	@Override public void ignoreChallenge(String challengeId) {
	}

	@Override public void resignChallenge(String challengeId) {
	}

	@Override public void sendDeviceId(String deviceToken) {
	}

	public OfflineSettings getSettings() {
		return settings;
	}

	@Override public void startWithChallengeMenu() {
	}

	@Override public void sendJoinServer() {

	}

	@Override public void partnerInvited(String inviteId) {
	}
}
