/*
 * Tracks total wins, the current win streak and whether feedback was given, to decide when to ask
 * the player for feedback. load() reads a JSON string stored through FileUtils, updateWins()
 * changes the counters and saves them back, and canAskForFeedback() compares them with
 * build-dependent thresholds.
 */
package com.telreno.spades.util;

import android.content.Context;
import android.util.Log;

import com.telreno.spades.BuildConfig;
import com.telreno.spades.service.offline.JSONUtil;

import org.json.JSONObject;

public class SRFeedbackData {

	private static final String TAG = SRFeedbackData.class.getSimpleName();

	private static String fileName = "feedbackdata";   
	private static int WINS_REQUIRED = 10;
	private static int CONSEQUTIVE_WINS_REQUIRED = 3;

	private Context context;
	private int wins;
	private int consequtiveWins; // consequtive wins
	private boolean feedbackGiven;

	public static SRFeedbackData load(Context context) {
		SRFeedbackData data = new SRFeedbackData();
		data.context = context;
		String feedbackJson = (String) FileUtils.readFromFile(context, fileName);
		// A missing file gives null, leaving both counters at zero and feedbackGiven false.
		if (feedbackJson != null) {
			JSONObject json = JSONUtil.parse(feedbackJson);
			data.wins = json.optInt("wins");
			if (json.has("consequtiveWins")) {
				data.consequtiveWins = json.optInt("consequtiveWins");				
			} else {
				data.consequtiveWins = 0;
			}
			data.feedbackGiven = json.optBoolean("feedbackGiven");
			Log.d(TAG, "Loaded FeedbackData: " + feedbackJson); 
		}
		return data;
	}

	public void save() {
		JSONObject json = new JSONObject();
		JSONUtil.put(json, "wins", wins);
		JSONUtil.put(json, "consequtiveWins", consequtiveWins);
		JSONUtil.put(json, "feedbackGiven", feedbackGiven);
		FileUtils.saveToFile(context, fileName, json.toString());
	}

	public boolean canAskForFeedback() {
		// User has consequtivel Wined more than 3 times
		// User has won at least 10 times
		String env = BuildConfig.BUILD_TYPE;
		int winRequired = WINS_REQUIRED;
		int consequitiveWinRequired = CONSEQUTIVE_WINS_REQUIRED;
		// Non-release builds lower the thresholds: local and dev need 1 win, uat needs 2, and each
		// uses a streak threshold of 1; any other build type keeps 10 and 3.
		if ("local".equals(env)) {
			winRequired = 1;
			consequitiveWinRequired = 1;
		}
		if ("dev".equals(env)) {
			winRequired = 1;
			consequitiveWinRequired = 1;
		}
		if ("uat".equals(env)) {
			winRequired = 2;
			consequitiveWinRequired = 1;
		}

		// The streak must exceed its threshold, so a threshold of 3 needs four wins in a row, plus
		// at least 10 wins in total.
		return !feedbackGiven && wins >= winRequired && consequtiveWins > consequitiveWinRequired;
	}

	public void updateWins(boolean userWon) {
		if(userWon) {
			wins++;
			consequtiveWins++;
		} else {
			// A loss resets only the streak; total wins are kept.
			consequtiveWins = 0;
		}
		save();
	}

	public boolean isFeedbackGiven() {
		return feedbackGiven;
	}

	/**
	 * Changes only the in-memory value; it is written on the next save() or updateWins().
	 */
	public void setFeedbackGiven(boolean feedbackGiven) {
		this.feedbackGiven = feedbackGiven;
	}


}
