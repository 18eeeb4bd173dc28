/*
 * Builds the Settings card on the base box layout by filling its shared header, button and body
 * views, and a tap on the button passes the JSON object given to the constructor on to the
 * activity's settings details dialog.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class SettingsBox extends Box {
	private final ImageButton moreBtn;
	private final TextView description;


	public SettingsBox(SRActivity activity, final JSONObject e) {
		super(activity);

		((TextView)view.findViewById(R.id.playBoxHeader)).setText("Settings");
		moreBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
		moreBtn.setImageResource(R.drawable.settings_btn);
		description = (TextView) view.findViewById(R.id.playBoxBody);
		description.setText("Change your Online Settings. These settings are linked to your login account.");

		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showSettingsDetailsDialog(e);
			}
		});
		// Adds press-darkening feedback; the click listener above still fires because that touch
		// listener never consumes the event.
		ViewHelper.attach(moreBtn);
	}
}
