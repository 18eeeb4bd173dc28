/*
 * Builds the statistics box on Box's default layout, with a fixed header, fixed text and a stats
 * image. Tapping the button passes the event object to the activity's stat details dialog.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class OfflineStatsBox extends Box {
	private final ImageButton moreBtn;
	private final TextView description;

	public OfflineStatsBox(final SRActivity activity, final JSONObject e) {
		super(activity);
		((TextView)view.findViewById(R.id.playBoxHeader)).setText("Statistics");
		this.moreBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
		moreBtn.setImageResource(R.drawable.stats_btn);
		this.description = (TextView) view.findViewById(R.id.playBoxBody);
		// The text is fixed. The event's contents are used only by the details dialog.
		this.description.setText("View statistics for your offline games against Robots");
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showStatDetailsDialog(e);
			}
		});
		ViewHelper.attach(moreBtn);
	}
}
