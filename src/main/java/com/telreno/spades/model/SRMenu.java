/*
 * Builds the menu as a vertical stack of boxes inside the main_menu_container layout, driven by
 * JSON events from the activity. processEvent routes each event by its eventName. Most handlers
 * wrap the event in a new Box and append it, so boxes appear in the order their events arrive. The
 * ratings and leaderboard boxes are created once and then updated in place by their pending and
 * result events. Their latest events are kept so the box's more button can open a details dialog.
 * clear empties the stack and forgets those two boxes, so the events that follow build fresh ones.
 */
package com.telreno.spades.model;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.view.Box;
import com.telreno.spades.view.ChallengeBox;
import com.telreno.spades.view.FollowButtonBox;
import com.telreno.spades.view.LikeButtonBox;
import com.telreno.spades.view.LogoutBox;
import com.telreno.spades.view.OfflinePlayBox;
import com.telreno.spades.view.OfflineResumeBox;
import com.telreno.spades.view.OfflineSettingsBox;
import com.telreno.spades.view.OfflineStatsBox;
import com.telreno.spades.view.OnlinePlayBox;
import com.telreno.spades.view.SettingsBox;
import com.telreno.spades.view.SubscriptionBox;
import com.telreno.spades.view.ViewHelper;
import com.telreno.spades.view.WeeklyChartBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRMenu {

	private final SRActivity activity;
	private LinearLayout menuView;
	private LayoutInflater inflater;
	/**
	 * Null until the first ratings event after a clear; once set, the view is already a child of
	 * menuView.
	 */
	private ViewGroup ratingsBox;
	private ViewGroup leaderBoardBox;
	/**
	 * Latest Ratings event, read when the more button is clicked rather than captured when the
	 * listener was made.
	 */
	private JSONObject ratingEvent;
	private JSONObject leaderBoardEvent;

	public SRMenu(SRActivity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		menuView = activity.findViewById(R.id.main_menu_container);
		ImageView backBtn = activity.findViewById(R.id.navigationBackBtn);
		ViewHelper.attach(backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.goBack();
			}
		});
	}

	/**
	 * The box and event fields must be reset along with the views; a stale non-null ratingsBox
	 * would make createRatingsBox skip inflation and update a view that is no longer on screen.
	 */
	public void clear() {
		menuView.removeAllViews();
		menuView.requestLayout();
		activity.closeAllDialogs();
		// we need to remove our boxes
		ratingsBox = null;
		leaderBoardBox = null;
		this.ratingEvent = null;
		this.leaderBoardEvent = null;
	}

	/**
	 * A missing eventName reads as an empty string and ends in the logging branch, like any
	 * unknown name.
	 */
	public void processEvent(JSONObject e) {
		String eventName = e.optString("eventName");
		if ("MainMenu".equals(eventName)) {
			onMainMenu(e);
		} else if ("OfflineMainScreen".equals(eventName)) {
			onOfflineMainScreen(e);
		} else if ("OfflineResumeBox".equals(eventName)) {
			onOfflineResumeBox(e);
		} else if ("OfflineStats".equals(eventName)) {
			onOfflineStats(e);
		} else if ("PlayBox".equals(eventName)) {
			onPlayBox(e);
		} else if ("OfflinePlayBox".equals(eventName)) {
			onOfflinePlayBox(e);
		} else if ("Ratings".equals(eventName)) {
			onRatings(e);
		} else if ("RatingsPending".equals(eventName)) {
			onRatingsPending(e);
		} else if ("LeaderboardPending".equals(eventName)) {
			onLeaderboardPending(e);
		} else if ("Leaderboard".equals(eventName)) {
			onLeaderboard(e);
		} else if ("MainScreen".equals(eventName)) {
			onMainScreen(e);
		} else if ("Subscription".equals(eventName)) {
			onSubscription(e);
		} else if ("WeeklyChart".equals(eventName)) {
			onWeeklyChart(e);
		} else if ("ChallengeMenuSummary".equals(eventName)) {
			onChallengeMenuSummary(e);
		} else {
			Log.e(SRMenu.class.getName(), "Menu ignoring event " + eventName);
		}
	}

	private void onChallengeMenuSummary(JSONObject e) {
		ChallengeBox box = new ChallengeBox(activity, e);
		addBox(box);
	}

	private void onOfflinePlayBox(JSONObject e) {
		OfflinePlayBox box = new OfflinePlayBox(activity, e);
		addBox(box);
	}

	private void onPlayBox(JSONObject e) {
		OnlinePlayBox box = new OnlinePlayBox(activity, e);
		addBox(box);
	}

	private void onOfflineStats(JSONObject e) {
		OfflineStatsBox box = new OfflineStatsBox(activity, e);
		addBox(box);

	}

	private void onSubscription(JSONObject e) {
		SubscriptionBox subscriptionBox = new SubscriptionBox(activity, e);
		activity.checkPendingPurchases(subscriptionBox);
		addBox(subscriptionBox);
	}

	private void onWeeklyChart(JSONObject e) {
		WeeklyChartBox weeklyChartBox = new WeeklyChartBox(activity, e);
		addBox(weeklyChartBox);
	}

	private void onOfflineResumeBox(JSONObject e) {
		OfflineResumeBox box = new OfflineResumeBox(activity, e);
		addBox(box);
	}

	/**
	 * The like box is added before the settings box, so it sits above it in the stack.
	 */
	private void onOfflineMainScreen(JSONObject e) {
		addLikeBox();

		OfflineSettingsBox box = new OfflineSettingsBox(activity, e);
		addBox(box);
	}

	private void onMainScreen(JSONObject e) {
		addLikeBox();

		SettingsBox box = new SettingsBox(activity, e);
		addBox(box);

		LogoutBox logoutBox = new LogoutBox(activity, e);
		addBox(logoutBox);
	}

	/**
	 * Online, the login system decides: Facebook gets a like button after the SDK is initialised,
	 * Twitter gets a follow button, and any other system adds nothing. Offline always gets the
	 * Facebook like button.
	 */
	private void addLikeBox() {
		if (activity.getMode() == Interaction.Mode.Online) {
			if (activity.getLoginSystem() == Interaction.LoginSystem.Facebook) {
				FacebookSdk.sdkInitialize(activity);
				addBox(new LikeButtonBox(activity));
			} else if (activity.getLoginSystem() == Interaction.LoginSystem.Twitter) {
				addBox(new FollowButtonBox(activity));
			}
		} else {
			FacebookSdk.sdkInitialize(activity);
			addBox(new LikeButtonBox(activity));
		}
	}

	/**
	 * Wipes the menu so that the events that follow rebuild it from scratch.
	 */
	public void onMainMenu(JSONObject e) {
		clear();
		activity.closeAllDialogs();
	}

	/**
	 * Each box fills the width and wraps its height, with 20 px side and 5 px vertical margins,
	 * the same as the ratings and leaderboard boxes.
	 */
	private void addBox(Box box) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 5, 20, 5);
		menuView.addView(box.getView(), layoutParams);
	}

	/**
	 * Shows a loading message and hides the body and the more button, so no details dialog can be
	 * opened until results arrive.
	 */
	public void onRatingsPending(JSONObject e) {
		createRatingsBox();
		TextView ratingBoxError = this.ratingsBox.findViewById(R.id.ratingBoxError);
		View ratingsBoxBody = this.ratingsBox.findViewById(R.id.ratingsBoxBody);
		ratingBoxError.setVisibility(View.VISIBLE);
		ratingBoxError.setText("Loading Ratings ...");
		ratingsBoxBody.setVisibility(View.GONE);
		ImageButton moreButton = this.ratingsBox.findViewById(R.id.moreButton);
		moreButton.setVisibility(View.GONE);
	}

	/**
	 * The click listener reads ratingEvent when clicked, so one listener serves every later
	 * Ratings event.
	 */
	private void createRatingsBox() {
		if (this.ratingsBox == null) {
			this.ratingsBox = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.ratings_box, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(20, 5, 20, 5);
			menuView.addView(this.ratingsBox, layoutParams);
			ImageButton moreButton = this.ratingsBox.findViewById(R.id.moreButton);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showRatingsDetailsDialog(ratingEvent);
				}
			});
			ViewHelper.attach(moreButton);
		}
	}

	/**
	 * The event is stored before anything else, so the more button shows this result even on the
	 * error path.
	 */
	public void onRatings(JSONObject e) {
		this.ratingEvent = e;
		createRatingsBox();
		TextView ratingBoxError = this.ratingsBox.findViewById(R.id.ratingBoxError);
		TextView ratingsBoxRatingIcon = this.ratingsBox.findViewById(R.id.ratingsBoxRatingIcon);
		TextView ratingsBoxRank = this.ratingsBox.findViewById(R.id.ratingsBoxRank);
		TextView ratingsBoxPoints = this.ratingsBox.findViewById(R.id.ratingsBoxPoints);
		View ratingsBoxBody = this.ratingsBox.findViewById(R.id.ratingsBoxBody);

		// An error hides the body and the more button and returns early, so none of the fields
		// below are touched.
		if (e.has("ratingsError")) {
			ratingBoxError.setVisibility(View.VISIBLE);
			ratingBoxError.setText(e.optString("ratingsError"));
			ratingsBoxBody.setVisibility(View.GONE);
			ImageButton moreButton = this.ratingsBox.findViewById(R.id.moreButton);
			moreButton.setVisibility(View.GONE);
			return;
		}
		// The more button comes back only when a rating is present; a result without one leaves it
		// in its earlier state.
		if (e.has("rating")) {
			ImageButton moreButton = this.ratingsBox.findViewById(R.id.moreButton);
			moreButton.setVisibility(View.VISIBLE);
			String rating = e.optString("rating");
			ratingsBoxRatingIcon.setText(rating);
			// Any rating other than these two gets the beginner icon; for example, "Expert" shows
			// the beginner drawable with the text "Expert".
			if ("Advanced".equals(rating)) {
				ratingsBoxRatingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.advanced, 0, 0);
			} else if ("Intermediate".equals(rating)) {
				ratingsBoxRatingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.intermediate, 0, 0);
			} else {
				ratingsBoxRatingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beginner, 0, 0);
			}
		}
		// Absent points or rank keys leave the text from an earlier event in place.
		if (e.has("points")) {
			String points = e.optString("points");
			ratingsBoxPoints.setText(points);
		}
		if (e.has("rank")) {
			String rank = e.optString("rank");
			ratingsBoxRank.setText(rank);
		}
		ratingBoxError.setVisibility(View.GONE);
		ratingsBoxBody.setVisibility(View.VISIBLE);
	}

	/**
	 * Built lazily like the ratings box; its listener reads leaderBoardEvent when the button is
	 * clicked.
	 */
	private void createLeaderBoardBox() {
		if (this.leaderBoardBox == null) {
			this.leaderBoardBox = (LinearLayout) inflater.inflate(R.layout.leader_board_box, null);
			android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(20, 5, 20, 5);
			menuView.addView(this.leaderBoardBox, layoutParams);
			ImageButton moreBtn = this.leaderBoardBox.findViewById(R.id.moreButton);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showLeaderBoardDetails(leaderBoardEvent);
				}
			});
			ViewHelper.attach(moreBtn);
		}
	}

	/**
	 * The error text view is shown with whatever text it already holds, since nothing sets it
	 * here.
	 */
	public void onLeaderboardPending(JSONObject e) {
		createLeaderBoardBox();
		ImageButton moreBtn = this.leaderBoardBox.findViewById(R.id.moreButton);
		TextView leaderBoardBoxErrorText = this.leaderBoardBox.findViewById(R.id.leaderBoardBoxErrorText);
		TextView aroundYouLabel = this.leaderBoardBox.findViewById(R.id.aroundYouLabel);
		TableLayout leaderBoardBoxBody = this.leaderBoardBox.findViewById(R.id.leaderBoardBoxBody);
		leaderBoardBoxErrorText.setVisibility(View.VISIBLE);
		leaderBoardBoxBody.setVisibility(View.GONE);
		aroundYouLabel.setVisibility(View.GONE);
		moreBtn.setVisibility(View.GONE);
	}

	/**
	 * Without an aroundUser key only the stored event changes, and the box keeps its earlier (for
	 * example, pending) state.
	 */
	public void onLeaderboard(JSONObject e) {
		this.leaderBoardEvent = e;
		createLeaderBoardBox();
		TextView leaderBoardBoxErrorText = this.leaderBoardBox.findViewById(R.id.leaderBoardBoxErrorText);
		TextView aroundYouLabel = this.leaderBoardBox.findViewById(R.id.aroundYouLabel);
		TableLayout leaderBoardBoxBody = this.leaderBoardBox.findViewById(R.id.leaderBoardBoxBody);
		ImageButton moreBtn = this.leaderBoardBox.findViewById(R.id.moreButton);
		if (e.has("aroundUser")) {
			leaderBoardBoxErrorText.setVisibility(View.GONE);
			JSONArray aroundUsers = e.optJSONArray("aroundUser");

			// lets clear any existing rows below the header.
			{
				// Child 0 is the header row; with 4 children, rows 1 to 3 are removed and the
				// header stays.
				int childCount = leaderBoardBoxBody.getChildCount();
				if (childCount > 1)
					leaderBoardBoxBody.removeViews(1, childCount - 1);
			}

			// refresh the user data.
			if (aroundUsers.length() > 0) {
				for (int i = 0; i < aroundUsers.length(); ++i) {
					JSONObject aroundUser = aroundUsers.optJSONObject(i);
					LayoutInflater inflater = activity.getLayoutInflater();
					// Passing true appends the inflated row to the table, so after the header and
					// i earlier rows it sits at index i + 1.
					inflater.inflate(R.layout.leader_board_box_row, leaderBoardBoxBody, true);
					TableRow row = (TableRow) leaderBoardBoxBody.getChildAt(i + 1);
					TextView nameCell = row.findViewById(R.id.leaderBoardBoxNameCell);
					if (aroundUser.has("name")) {
						String name = aroundUser.optString("name");
						nameCell.setText(name);
					}

					TextView pointsCell = row.findViewById(R.id.leaderBoardBoxPointsCell);
					if (aroundUser.has("points")) {
						String point = aroundUser.optString("points");
						pointsCell.setText(point);
					}

					TextView rankCell = row.findViewById(R.id.leaderBoardBoxRankCell);
					rankCell.setSingleLine(true);
					if (aroundUser.has("rank")) {
						String rank = aroundUser.optString("rank");
						rankCell.setText(rank);
					}
					ImageView profileCell = row.findViewById(R.id.leaderBoardProfileCell);

					// Without a URL the cell keeps the image from the row layout; with one, the
					// placeholder shows while Glide loads the picture.
					if (aroundUser.has("profileImageUrl")) {
						String url = aroundUser.optString("profileImageUrl");
						Glide.with(activity)
								.load(url)
								.centerCrop()
								.placeholder(R.drawable.red_profile_icon)
								.crossFade()
								.into(profileCell);
					}
				}
			}
			// The table is shown even for an empty array, in which case only the header row is
			// visible.
			leaderBoardBoxBody.setVisibility(View.VISIBLE);
			aroundYouLabel.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.VISIBLE);
			leaderBoardBoxBody.requestLayout();
			leaderBoardBox.requestLayout();
		}

	}
}
