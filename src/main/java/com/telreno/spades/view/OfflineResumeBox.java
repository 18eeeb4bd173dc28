/*
 * Builds the resume box on play_box with a resume image. Its message says when the last game was
 * played and who was ahead, using the event's winningTeam, margin and lastMoveTime. Tapping the
 * button resumes the game through the activity.
 */
package com.telreno.spades.view;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OfflineResumeBox extends Box {
	private final TextView header;
	private final ImageButton playBtn;
	private final TextView description;

	public OfflineResumeBox(final SRActivity activity, JSONObject event) {
		super(activity, R.layout.play_box);

		this.header = (TextView) view.findViewById(R.id.playBoxHeader);
		this.playBtn =  (ImageButton) view.findViewById(R.id.playBoxButton);
		playBtn.setImageResource(R.drawable.resume_btn);
		this.description = (TextView) view.findViewById(R.id.playBoxBody);

		header.setText("Resume");
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.resumeGame();
			}
		});

		// Missing keys read as 0. An absent winningTeam therefore gives the "You were winning"
		// text, and an absent lastMoveTime counts as the epoch.
		int winningTeam = event.optInt("winningTeam");
		int margin = event.optInt("margin");
		long lastMoveTime = event.optLong("lastMoveTime");
		
		Date lastTime = new Date(lastMoveTime);
		String winMessage = "";
		// Any team value other than 0 or 1 leaves winMessage empty.
		if (winningTeam == 0) {
			winMessage = "\n\nYou were winning by " + margin + " points";
		} else if (winningTeam == 1) {
			winMessage = "\n\nYour opponents were winning by " + margin
					+ " points";
		}

		String message = "";
		long interval = System.currentTimeMillis() - lastMoveTime;
		DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(activity);

		// This check comes first, so a move made 3 minutes ago reads "just playing" even if
		// midnight fell in between.
		if (interval < 5 * DateUtils.MINUTE_IN_MILLIS) {
			message = "Resume the game you were just playing..." + winMessage;
		} else if (DateUtils.isToday(lastMoveTime)) {
			message = "Resume the game you played today at " + timeFormat.format(lastTime)
					+ winMessage;
		} else if (DateUtils.isToday(lastMoveTime + DateUtils.DAY_IN_MILLIS)) {
			message = "Resume the game you played yesterday at " + timeFormat.format(lastTime)
					+ winMessage;
		} else {
			// Only this branch also uses the device's date format setting.
			DateFormat dateFormat = android.text.format.DateFormat
					.getMediumDateFormat(activity);

			message = "Resume the game you played on "
					+ dateFormat.format(lastTime) + " at " + timeFormat.format(lastTime)
					+ winMessage;
		}
		description.setText(message);
		ViewHelper.attach(playBtn);
	}

}
