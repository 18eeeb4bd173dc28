/*
 * Builds a weekly chart card with Facebook share and like controls that both point at the chart
 * link from the JSON object's weeklyChart entry. setUpDescription then builds the body text from
 * the report date, adding a personal line when the user appears in the chart.
 */
package com.telreno.spades.view;

import android.net.Uri;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class WeeklyChartLikeBox extends Box {
	private final TextView description;
	private final TextView weeklyChartBoxHeader;
	private JSONObject e;


	public WeeklyChartLikeBox(SRActivity activity, final JSONObject e) {
		super(activity, R.layout.weekly_chart_like_box);

		this.e = e;

		description = (TextView) view.findViewById(R.id.weeklyChartBoxBody);
		weeklyChartBoxHeader = (TextView) view.findViewById(R.id.weeklyChartBoxHeader);

		// The JSON must include a weeklyChart object, or this chained call throws. The same URL
		// serves as both the shared link and the like target.
		String shareLikeUrl = e.optJSONObject("weeklyChart").optString("shareLikeUrl");

		ShareButton shareButton = (ShareButton)view.findViewById(R.id.share_view);
		ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareLikeUrl)).build();

		shareButton.setShareContent(content);

		LikeView likeButton = (LikeView) view.findViewById(R.id.like_view);
		likeButton.setLikeViewStyle(LikeView.Style.BOX_COUNT);
		likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		likeButton.setObjectIdAndType(shareLikeUrl, LikeView.ObjectType.PAGE);

		setUpDescription();
	}

	public void setUpDescription() {
		String featuresIn = e.optString("featuresIn");

		// Unlike the other weekly chart card, this date is shown exactly as stored, with no
		// reformatting.
		String reportDateString = e.optJSONObject("weeklyChart").optString("reportDate");

		boolean promptOpenCharts = false;

		String text = "Weekly chart for week ending on " + reportDateString + ".";
		text = text + "\n\nWeekly charts are created every Sunday morning and a link is posted to our Facebook page.";

		if (promptOpenCharts){
			text = text + "\n\nTap on Weekly Chart to see if you feature anywhere in it!";
		}
		else if (featuresIn != null && featuresIn.length() > 0) {
			text = text + "\n\nYou feature in " + featuresIn + "! Share this chart with your friends.";
		}

		description.setText(text);
	}
}
