/*
 * Shows the user's coin balance and offers a one-year coin purchase in a card built from the
 * subscription box layout. setUpDescription reads three flags and the coin count from the stored
 * JSON object and picks the header, the body text and whether the purchase button stays visible.
 * The button hands control to the activity's purchase flow.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class SubscriptionBox extends Box {
	private final ImageButton subscriptionBoxButton;
	private final TextView description;
	private final TextView subscriptionBoxHeader;
	private JSONObject e;
	private String coinsLeft = "90";


	public SubscriptionBox(SRActivity activity, final JSONObject e) {
		super(activity, R.layout.subscription_box);

		this.e = e;

		subscriptionBoxButton = (ImageButton) view.findViewById(R.id.subscriptionBoxButton);
		description = (TextView) view.findViewById(R.id.subscriptionBoxBody);
		subscriptionBoxHeader = (TextView) view.findViewById(R.id.subscriptionBoxHeader);

		subscriptionBoxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.purchaseOneYearSubscription();
			}
		});
		ViewHelper.attach(subscriptionBoxButton);

		// This price text appears only in the ending-soon message; since the method is public, it
		// can be called again later with another price string.
		setUpDescription("$0.99");
	}

	public void setUpDescription(String priceText) {
		// Flags that are missing read as false, and a missing coin count reads as an empty string.
		// The expired flag is checked first, then the trial flag, and only after that the
		// ending-soon flag, so an expired account gets the no-coins text whatever the other flags
		// say.
		boolean subscriptionExpired = e.optBoolean("subscriptionExpired");
		coinsLeft = e.optString("coinsLeft");
		boolean trial = e.optBoolean("trial");
		String text;
		if (subscriptionExpired) {
			subscriptionBoxHeader.setText("No coins left");
			text = "You have no coins left. Please purchase coins to continue playing Online. \n\nEach coin lets you play unlimited number of games for one day.\n\nTap on Purchase to buy 365 coins.";
		}
		else {
			if (trial) {
				subscriptionBoxHeader.setText("Free coins");
				text = "You have " + coinsLeft + " of your free coins left. Each coin lets you play unlimited games for one day. Tap on Purchase to buy 365 coins.";

			} else {
				boolean endingSoon = e.optBoolean("endingSoon");
				if (endingSoon) {
					subscriptionBoxHeader.setText("Low on coins!");
					text = "You have only " + coinsLeft + " coins left. Tap on Purchase to buy 365 coins for " + priceText + ".\n\nEach coin lets you play unlimited games for one day.";
				} else {
					subscriptionBoxHeader.setText("Coins");
					text = "You have " + coinsLeft + " coins left. Each coin lets you play unlimited games for one day. When you are about to run out of coins, you will be allowed to purchase more.";
					// The purchase button is hidden only for the ordinary balance case, which has
					// nothing to buy yet.
					subscriptionBoxButton.setVisibility(View.GONE);
				}
			}
		}
		description.setText(text);
	}
}
