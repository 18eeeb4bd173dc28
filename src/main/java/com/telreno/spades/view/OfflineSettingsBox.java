/*
 * Builds the premium settings box on Box's default layout, with a fixed header, fixed text and a
 * settings image. Its button hands the same event object to the activity's settings details
 * dialog.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class OfflineSettingsBox extends Box {
	private final ImageButton moreBtn;
	private final TextView description;

	public OfflineSettingsBox(final SRActivity activity, final JSONObject e) {
		super(activity);
		((TextView)view.findViewById(R.id.playBoxHeader)).setText("Premium Settings");
		this.moreBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
		moreBtn.setImageResource(R.drawable.settings_btn);
		this.description = (TextView) view.findViewById(R.id.playBoxBody);
		this.description.setText("Tap on Settings to see the premium options avilable for Offline games.");
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// e is read when the button is tapped, and the anonymous listener can capture it
				// only because it is final.
				activity.showSettingsDetailsDialog(e);
			}
		});
		ViewHelper.attach(moreBtn);
	}
}
