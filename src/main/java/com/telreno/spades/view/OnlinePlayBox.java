/*
 * Builds the online play box from the event's roguePlayer, playersOnline and averageWaitingTime
 * values. A blocked player loses the play button, and other players see the counts. Play joins a
 * table. The partner button queries a friend and is kept only for Facebook login; otherwise it is
 * removed from the layout.
 */
package com.telreno.spades.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.Interaction;

import org.json.JSONObject;

public class OnlinePlayBox extends Box {
	/**
	 * Uses the activity field from Box. Field initializers run after the Box constructor, so the
	 * field is set before any click.
	 */
	private final View.OnClickListener playBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.joinTable();
		}
	};

	private final View.OnClickListener invitePartnerBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.queryFriend();
		}
	};

	private final ImageButton playBtn;
	private final ImageButton invitePartnerBtn;
	private final TextView description;

	public OnlinePlayBox(SRActivity activity, JSONObject e) {
		super(activity, R.layout.online_play_box);

		this.playBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
		this.invitePartnerBtn = (ImageButton) view
				.findViewById(R.id.invitePartnerButton);
		this.description = (TextView) view.findViewById(R.id.playBoxBody);

		if (e.has("roguePlayer")) {
			// The value is parsed from a string, so only "true" in any letter case blocks play. If
			// roguePlayer is absent, the text and the button keep their layout state.
			if (Boolean.valueOf(e.optString("roguePlayer"))) {
				playBtn.setVisibility(View.GONE);
				description
						.setText("You quit the game in progress too many times. You will be able to play once the Game is over.");

			} else {
				// When keys are missing, the defaults are 0 players and 60 seconds, giving
				// "Average waiting time - 60 Seconds."
				String playersOnline = "0";
				if (e.has("playersOnline")) {
					playersOnline = e.optString("playersOnline");
				}
				String averageWaitingTime = "60";
				if (e.has("averageWaitingTime")) {
					averageWaitingTime = e.optString("averageWaitingTime");
				}
				String msg = playersOnline
						+ " players are playing online now. "
						+ "Average waiting time - " + averageWaitingTime
						+ " Seconds. ";

				if (activity.getLoginSystem() == Interaction.LoginSystem.Facebook) {
					msg = msg
							+ "\n\nTap on partner to choose a friend to play as your partner in an Online game.";
				}

				description.setText(msg);
				playBtn.setVisibility(View.VISIBLE);
			}
		}

		playBtn.setOnClickListener(playBtnListener);
		if (activity.getLoginSystem() == Interaction.LoginSystem.Facebook)
			invitePartnerBtn.setOnClickListener(invitePartnerBtnListener);
		else {
			if (view instanceof ViewGroup)
				((ViewGroup) view).removeView(invitePartnerBtn);
		}

		ViewHelper.attach(playBtn);
		ViewHelper.attach(invitePartnerBtn);

	}

}
