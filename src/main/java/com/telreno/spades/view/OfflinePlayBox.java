/*
 * Builds the offline start box from play_box. It shows a fixed prompt and a play button that
 * starts a new game, telling the activity whether the event reported a game in progress.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class OfflinePlayBox extends Box {

	private final ImageButton playBtn;
	private final TextView description;
	private final boolean gameInProgress;

	public OfflinePlayBox(final SRActivity activity, JSONObject e) {

		super(activity, R.layout.play_box);
		this.playBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
		this.description = (TextView) view.findViewById(R.id.playBoxBody);

		// This is false when the key is absent or its value is not true, so only an explicit true
		// flag reaches startNewGame.
		gameInProgress = (e.has("gameInProgress") && e
				.optBoolean("gameInProgress"));

		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startNewGame(gameInProgress);
			}
		});

		String message = "Start a new Spades game...";
		description.setText(message);
		ViewHelper.attach(playBtn);
	}
}
