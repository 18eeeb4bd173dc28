/*
 * Shows a card announcing the latest weekly chart, with a button that passes the same JSON object
 * to the activity's chart screen. setUpDescription reads the report date from the nested
 * weeklyChart object, reformats it and builds the body text.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.util.DateUtils;

import org.json.JSONObject;

public class WeeklyChartBox extends Box {
	private final ImageButton weeklyChartBoxButton;
	private final TextView description;
	private final TextView weeklyChartBoxHeader;
	private JSONObject e;


	public WeeklyChartBox(SRActivity activity, final JSONObject e) {
		super(activity, R.layout.weekly_chart_box);

		this.e = e;

		weeklyChartBoxButton = (ImageButton) view.findViewById(R.id.weeklyChartBoxButton);
		description = (TextView) view.findViewById(R.id.weeklyChartBoxBody);
		weeklyChartBoxHeader = (TextView) view.findViewById(R.id.weeklyChartBoxHeader);

		weeklyChartBoxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showWeeklyChart(e);
			}
		});
		ViewHelper.attach(weeklyChartBoxButton);

		setUpDescription();
	}

	public void setUpDescription() {
		// The JSON must contain a weeklyChart object, because optJSONObject returns null when the
		// key is missing and the chained call would then throw. The raw date is reformatted by
		// DateUtils using the yyyyMMdd and MMM dd, yyyy patterns.
		String reportDateString = DateUtils.format(e.optJSONObject("weeklyChart").optString("reportDate"), "yyyyMMdd", "MMM dd, yyyy");

		String text = "Weekly chart for week ending on " + reportDateString + ".";
		text = text + "\n\nWeekly charts are created every Sunday morning and a link is posted to our Facebook page.";

		text = text + "\n\nTap on Weekly Chart to see if you feature anywhere in it!";

		description.setText(text);
	}
}
