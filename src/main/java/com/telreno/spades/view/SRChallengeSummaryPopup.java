/*
 * Shows a full-screen summary dialog for one Spades challenge, built from a JSON object with "you"
 * and "opponent" player objects, action names and point figures. The inner view turns the action
 * and accept statuses into one explanatory message, creates its child views once, then sizes them
 * in onMeasure and places them in onLayout from fractions of the screen. Each action button gets
 * its image and listener from two enum maps, and every listener passes the stored challengeId to
 * the owning SRActivity. The maps must be filled before the views are built, which the inner
 * constructor's call order ensures.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import java.util.EnumMap;

import org.json.JSONObject;

public class SRChallengeSummaryPopup extends Dialog {

	public static enum StatusType {
		ACCEPTED, IGNORED, ABANDONED, RESIGNED, WAITING
	}

	public static enum ActionType {
		IGNORE, ACCEPT, PLAY, RESIGN, NUDGE, OK
	}

	public static enum Result {
		WAITING, YOU_WON, YOU_LOST, TIE
	}
	
	private static final String TAG = SRChallengeSummaryPopup.class
			.getSimpleName();
	private final ChallengeSummaryView content;
	private final SRActivity activity;

	protected String challengeId;

	/**
	 * Reads challengeId before building the content view, because every button listener passes
	 * that field to the activity.
	 */
	public SRChallengeSummaryPopup(SRActivity activity, JSONObject challenge) {
		super(activity, R.style.FullscreenTheme);
		this.activity = activity;
		challengeId = challenge.optString("challengeId");
		content = new ChallengeSummaryView(activity, challenge);
		setContentView(content);
	}

	public String getChallengeId() {
		return challengeId;
	}

	/**
	 * Hand-laid-out content: it inflates nothing except the navigation bar, and sizes every child
	 * relative to the size its parent gives it.
	 */
	class ChallengeSummaryView extends ViewGroup {

		private ImageView bottomPlayerPanel;
		/**
		 * Starts in dp and is replaced by its pixel value in initViews before any measuring.
		 */
		private int navBarHeight = 80;
		private ViewGroup navBar;
		private TextView opponentName;
		private TextView myName;
		private TextView opponentScore;
		private TextView myScore;
		private ImageView opponentImage;
		private ImageView myImage;
		private TextView messageLbl;
		private ImageButton action1Btn;
		private ImageButton action2Btn;
		/**
		 * Button size starts in dp; the constructor converts both values to pixels after the views
		 * are built but before the first measure pass.
		 */
		private int buttonW = 140;
		private int buttonH = 40;
		/**
		 * Only five of the six ActionType values get an entry here and in actionToListener; the
		 * lookups in initViews use these maps as filled by initAction.
		 */
		private EnumMap<ActionType, Integer> actionToButtonImages = new EnumMap<ActionType, Integer>(
				ActionType.class);
		private EnumMap<ActionType, OnClickListener> actionToListener = new EnumMap<ActionType, OnClickListener>(
				ActionType.class);

		/**
		 * initAction must run before initViews, which looks up button images and listeners by
		 * action. The listener fields are instance initializers, so they already exist when the
		 * constructor body runs initAction.
		 */
		public ChallengeSummaryView(Context context, JSONObject challenge) {
			super(context);
			initAction();
			initViews(context, challenge);
			buttonW = (int) ViewHelper.convertDpToPixel(context, buttonW);
			buttonH = (int) ViewHelper.convertDpToPixel(context, buttonH);
		}

		/**
		 * Requires "you" and "opponent" objects, and acceptStatus and action1 strings that match
		 * enum names exactly, because Enum.valueOf throws IllegalArgumentException for any other
		 * string, including an empty one.
		 */
		private void initViews(Context context, JSONObject challenge) {
			JSONObject you = challenge.optJSONObject("you");
			String profileImageUrl1 = you.optString("profileUrl");
			String name1 = you.optString("name");
			String score1 = you.optString("score");
			StatusType yourAcceptStatus = StatusType.valueOf(you.optString(
					"acceptStatus"));
			JSONObject opponent = challenge.optJSONObject("opponent");
			String profileImageUrl2 = opponent.optString("profileUrl");
			String name2 = opponent.optString("name");
			String score2 = opponent.optString("score");
			StatusType opponentAcceptStatus = StatusType.valueOf(opponent
					.optString("acceptStatus"));
			ActionType action1 = ActionType.valueOf(challenge
					.optString("action1"));
			int numberOfDeals = challenge.optInt("numberOfDeals");
			int pointsChange = challenge.optInt("pointsChange");
			String message = null;
			// Chooses the message text from action1. IGNORE means the user was challenged, PLAY
			// means the user issued the challenge, and OK covers finished or closed challenges.
			switch (action1) {
			case IGNORE:
				message = "You have been challenged by "
						+ name2
						+ ". Play "
						+ numberOfDeals
						+ " deals of Spades with the same cards as your challenger, compare scores and improve your rating by scoring higher!";
				break;
			case PLAY:
				message = "You have challenged "
						+ name2
						+ ". Play "
						+ numberOfDeals
						+ " deals of Spades with the same cards as your challengee, compare scores and improve your rating by scoring higher!";
				break;
			case OK:
				// The first matching branch wins, so your own ignore outranks the opponent's,
				// ignores outrank abandons, and abandons outrank resigns; only when nobody
				// ignored, abandoned, resigned or is waiting does the result decide the text.
				if (yourAcceptStatus == StatusType.IGNORED) {
					message = "You ignored this challenge";
				} else if (opponentAcceptStatus == StatusType.IGNORED) {
					message = "Your opponent has ignored this challenge.";
				} else if (yourAcceptStatus == StatusType.ABANDONED) {
					// Math.abs prints the loss without a sign, whatever sign pointsChange has.
					message = "You abandoned this challenge. You lost " + Math.abs(pointsChange) + " points. Challenges are abandoned after seven days of inactivity.";
				} else if (opponentAcceptStatus == StatusType.ABANDONED) {
					message = "Your opponent abandoned this challenge. You won " + pointsChange + " points. Challenges are abandoned after seven days of inactivity.";
				} else if (opponentAcceptStatus == StatusType.RESIGNED) {
					message = "Your opponent resigned in this challenge. You won " + pointsChange + " points from this challenge.";
				} else if (yourAcceptStatus == StatusType.RESIGNED) {
					message = "You resigned in this challenge. You lost " + Math.abs(pointsChange) + " points from this challenge";
				} else if (opponentAcceptStatus == StatusType.WAITING) {
					message = "Waiting for your opponent to accept this challenge. Please request them to accept this challenge. Challenges get deleted after seven days of inactivity.";
				} else {
					// With no "result" key the value stays WAITING, which no case names, so the
					// default branch prints the waiting-for-deals text.
					Result result = Result.WAITING;
					if (challenge.has("result")) {
						result = Result.valueOf(challenge.optString("result"));
					}
					switch (result) {
					case YOU_WON:
						message = "Congratulations! You won this challenge against " + name2 + ". You gained " + (pointsChange) + " points from this challenge";
						break;
					case YOU_LOST:
						message = "Sorry. You lost this challenge to " + name2 + ". You lost " + Math.abs(pointsChange) + " points from this challenge.";
						break;
					case TIE:
						String pointsMessage;
						// For a tie the sign of pointsChange picks the wording: for example, +12
						// gives "You won 12 points", -12 gives "You lost 12 points", and 0 gives
						// the no-change sentence.
						if (pointsChange > 0) {
							pointsMessage = "You won " + pointsChange + " points as your points were below your opponent before the challenge and you were expected to lose.";
						} else if (pointsChange < 0) {
							pointsMessage = "You lost " +  Math.abs(pointsChange) + " points as your points were above your opponent before the challenge and you were expected to win.";
						}
						else{
							pointsMessage = "You did not win or lose any points.";
						}
						message = "You and " + name2 + " scored the same points after " + numberOfDeals + " deals. " + pointsMessage;
						break;
					default:
						message = "Waiting for your opponent to finish their deals. Your score is not visible to them until they finish their " + numberOfDeals + " deals. Please ask them to finish this challenge. Challenges are deleted after seven days of inactivity.";
						break;
					}
				}
				break;
			case NUDGE:
				// A WAITING opponent has not accepted yet; any other status means they accepted
				// but have not finished.
				if (opponentAcceptStatus == StatusType.WAITING) {
					message = "Your opponent has not responded to this challenge yet. Tap on Nudge to remind them.";
				} else {
					message = "Your opponent has not finished this challenge yet. Tap on Nudge to remind them.";
				}
				break;
			case RESIGN:
				message = "Tap on Play to resume setting a score on your Challenge";
				break;
			default:
				break;
			}

			// Create background rect.
			bottomPlayerPanel = ViewHelper.createImageView(context,
					R.drawable.bottom_panel);
			addView(bottomPlayerPanel);

			// Create navigation bar based on layout
			navBarHeight = (int) ViewHelper.convertDpToPixel(activity, 80);
			navBar = (ViewGroup) activity.getLayoutInflater().inflate(
					R.layout.navigation_bar_layout, null);
			addView(navBar);
			// Replace the navigation title
			TextView txtView = ((TextView) navBar
					.findViewById(R.id.navigationBarTxt));
			txtView.setText("Challenge");
			// Setup the back button.
			ImageButton backBtn = (ImageButton) navBar
					.findViewById(R.id.navigationBackBtn);
			ViewHelper.attach(backBtn);
			// The back button shares okTapped, so it both dismisses the popup and reports the
			// challenge as closed.
			backBtn.setOnClickListener(okTapped); // Clicking back is like Ok.

			opponentName = new TextView(context);
			opponentName.setTextAppearance(context,
					R.style.ChallengeSummaryLabel);
			addView(opponentName);

			vs = new TextView(context);
			vs.setTextAppearance(context, R.style.ChallengeSummaryVs);
			vs.setText("VS");
			addView(vs);

			myName = new TextView(context);
			myName.setTextAppearance(context, R.style.ChallengeSummaryLabel);
			addView(myName);

			opponentScore = new TextView(context);
			opponentScore.setTextAppearance(context,
					R.style.ChallengeSummaryLabel);
			addView(opponentScore);

			myScore = new TextView(context);
			myScore.setTextAppearance(context, R.style.ChallengeSummaryLabel);
			addView(myScore);

			opponentImage = new ImageView(context);
			opponentImage.setImageResource(R.drawable.green_profile_icon);
			addView(opponentImage);

			myImage = new ImageView(context);
			myImage.setImageResource(R.drawable.red_profile_icon);
			addView(myImage);

			// The first button always exists; its image and listener come from the maps that
			// initAction filled.
			action1Btn = ViewHelper.createImageButton(context,
					actionToButtonImages.get(action1));
			action1Btn.setOnClickListener(actionToListener.get(action1));
			addView(action1Btn);

			// A second button exists only when the JSON has action2; onMeasure and onLayout check
			// action2Btn for null and otherwise center a single button.
			if (challenge.has("action2")) {
				ActionType action2 = ActionType.valueOf(challenge
						.optString("action2"));
				action2Btn = ViewHelper.createImageButton(context,
						actionToButtonImages.get(action2));
				action2Btn.setOnClickListener(actionToListener.get(action2));
				addView(action2Btn);
			}

			// Each profile icon is already set as a placeholder, so an image whose URL never loads
			// still shows an icon.
			setupImage(myImage, R.drawable.red_profile_icon, profileImageUrl1);
			myName.setText(name1);
			myScore.setText(score1);

			setupImage(opponentImage, R.drawable.green_profile_icon,
					profileImageUrl2);
			opponentName.setText(name2);
			opponentScore.setText(score2);

			messageLbl = new TextView(context, null, 0,
					R.style.ChallengeSummaryLabel);
			messageLbl.setText(message);
			addView(messageLbl);
		}

		/**
		 * Glide loads the URL asynchronously, center-crops it, and cross-fades it in over the
		 * placeholder; a null URL leaves the existing image as it is.
		 */
		private void setupImage(ImageView imageView, int placeHolder, String url) {
			if (url != null) {
				Glide.with(activity).load(url).centerCrop()
						.placeholder(placeHolder).crossFade().into(imageView);
			}
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int sw = MeasureSpec.getSize(widthMeasureSpec);
			int sh = MeasureSpec.getSize(heightMeasureSpec);
			int bottomPlayerPanelW = sw;
			// The bottom panel takes 35% of the height and holds the message and the buttons.
			int bottomPlayerPanelH = (int) (sh * 0.35);
			// Create challenger rects.
			float challengerRectHeightRatio = 0.6f;
			// Each challenger rect is half the screen wide and takes 60% of
			// the height minus the navigation bar.
			int challengeRectHeight = (int) (sh * challengerRectHeightRatio - navBarHeight);
			int challengeRectWidth = sw / 2;
			// The image is the larger of 70% of the rect width and 40% of
			// its height.
			int imageWidth = (int) Math.max(challengeRectWidth * 0.7,
					challengeRectHeight * 0.4);
			int imageWidthMS = MeasureSpec.makeMeasureSpec(imageWidth,
					MeasureSpec.AT_MOST);
			int nameHeight = (challengeRectHeight - imageWidth) / 2;
			int nameWidth = challengeRectWidth - 10;
			int textHMs = MeasureSpec.makeMeasureSpec(nameHeight,
					MeasureSpec.AT_MOST);
			int textWMs = MeasureSpec.makeMeasureSpec(nameWidth,
					MeasureSpec.AT_MOST);
			myName.measure(textWMs, textHMs);
			opponentName.measure(textWMs, textHMs);
			myScore.measure(textWMs, textHMs);
			opponentScore.measure(textWMs, textHMs);
			opponentImage.measure(imageWidthMS, imageWidthMS);
			myImage.measure(imageWidthMS, imageWidthMS);
			// VS gets one third of the width left over after both images, so it fits in the gap
			// between them.
			int vsWidth = (sw - imageWidth * 2) / 3;
			int vsWidthMs = MeasureSpec.makeMeasureSpec(vsWidth,
					MeasureSpec.AT_MOST);
			vs.measure(vsWidthMs, textHMs);
			// Only the panel's height is EXACTLY; onLayout reads this measured height to place the
			// panel, buttons and message.
			bottomPlayerPanel.measure(
					MeasureSpec.makeMeasureSpec(bottomPlayerPanelW,
							MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(bottomPlayerPanelH,
							MeasureSpec.EXACTLY));
			navBar.measure(
					MeasureSpec.makeMeasureSpec(bottomPlayerPanelW,
							MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(navBarHeight,
							MeasureSpec.AT_MOST));
			int btnHMs = MeasureSpec.makeMeasureSpec(buttonH,
					MeasureSpec.AT_MOST);
			int btnWMs = MeasureSpec
					.makeMeasureSpec(buttonW, MeasureSpec.AT_MOST);
			action1Btn.measure(btnWMs, btnHMs);
			if (action2Btn != null) {
				action2Btn.measure(btnWMs, btnHMs);
			}

			// Measure message
			int messageWMs = MeasureSpec.makeMeasureSpec(sw - 20,
					MeasureSpec.AT_MOST);
			int messageHMs = MeasureSpec.makeMeasureSpec(
					bottomPlayerPanelH / 2, MeasureSpec.AT_MOST);
			messageLbl.measure(messageWMs, messageHMs);
			setMeasuredDimension(sw, sh);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int height = b - t;
			int w = r - l;
			// Set bottomPlayer
			int bottomPanelH = bottomPlayerPanel.getMeasuredHeight();
			int bottomPlayerPanelT = b - bottomPanelH;
			int bottomPlayerPanelB = b;
			bottomPlayerPanel.layout(l, bottomPlayerPanelT, r,
					bottomPlayerPanelB);

			// Set images
			int imgH = opponentImage.getMeasuredHeight();
			int spacing = (w - imgH * 2) / 3;
			// Centers each image in its half of the width; with w=1080 and imgH=378 the left image
			// starts at (540-378)/2 = 81 px and the right one at 540+81 = 621.
			int imgL = l + (w / 2 - imgH) / 2;
			int imgT = navBarHeight + t + 10;
			int imgR = imgL + imgH;
			int imgB = imgT + imgH;
			myImage.layout(imgL, imgT, imgR, imgB);
			imgL = w / 2 + l + (w / 2 - imgH) / 2;
			imgR = imgL + imgH;
			opponentImage.layout(imgL, imgT, imgR, imgB);

			// Set player info
			// Nav bar
			navBar.layout(l, t, r, t + navBar.getMeasuredHeight());
			// VS label
			int nameW = vs.getMeasuredWidth();
			int nameL = w / 2 - nameW / 2;
			int nameT = imgB + 10;
			int nameR = nameL + nameW;
			int nameB = nameT + vs.getMeasuredHeight();
			vs.layout(nameL, nameT, nameR, nameB);
			// Names
			nameW = myName.getMeasuredWidth();
			nameL = l + (w / 2 - nameW) / 2;
			nameT = nameB + 10;
			nameR = nameL + nameW;
			nameB = nameT + myName.getMeasuredHeight();
			myName.layout(nameL, nameT, nameR, nameB);
			nameW = opponentName.getMeasuredWidth();
			nameL = w / 2 + l + (w / 2 - nameW) / 2;
			// The right-hand name is clamped to the right edge, so a name measured wider than its
			// half cannot extend past the view.
			nameR = Math.min(nameL + nameW, r);
			nameB = nameT + opponentName.getMeasuredHeight();
			opponentName.layout(nameL, nameT, nameR, nameB);

			// Points
			nameW = myScore.getMeasuredWidth();
			nameL = l + (w / 2 - nameW) / 2;
			nameT = nameB + 10;
			nameR = nameL + nameW;
			nameB = nameT + myScore.getMeasuredHeight();
			myScore.layout(nameL, nameT, nameR, nameB);
			nameW = opponentScore.getMeasuredWidth();
			nameL = w / 2 + l + (w / 2 - nameW) / 2;
			nameR = Math.min(nameL + nameW, r);
			nameB = nameT + opponentScore.getMeasuredHeight();
			opponentScore.layout(nameL, nameT, nameR, nameB);

			// Lay out buttons
			int btnW = action1Btn.getMeasuredWidth();
			int btnH = action1Btn.getMeasuredHeight();
			// With two buttons the first ends 10 px left of center and the second starts 20 px
			// after it, so the pair sits symmetrically around the center; the tops sit at 4/6 of
			// the panel height.
			int btnL = w / 2 + l - 10 - btnW;
			int btnT = bottomPlayerPanelT + bottomPanelH * 4 / 6;
			int btnR = btnL + btnW;
			int btnB = btnT + btnH;
			if (action2Btn == null) {
				//Show a centered button
				btnL = w / 2 + l - btnW / 2;
				btnR = btnL + btnW;
			}
			action1Btn.layout(btnL, btnT, btnR, btnB);
			if (action2Btn != null) {
				btnL = btnR + 20;
				btnR = btnL + btnW;
				action2Btn.layout(btnL, btnT, btnR, btnB);
			}
			// Message label, centered horizontally in the bottom panel.
			int lblW = messageLbl.getMeasuredWidth();
			int lblH = messageLbl.getMeasuredHeight();
			// The right edge sits where a centered label would end, while the left edge is moved
			// 10 px inward, so the label's laid-out width is 10 px less than its measured width.
			int lblL = w / 2 + l + 10 - lblW / 2;
			int lblT = bottomPlayerPanelT + bottomPanelH / 6;
			int lblR = lblL + lblW - 10;
			int lblB = lblT + lblH;
			messageLbl.layout(lblL, lblT, lblR, lblB);
		}

		/**
		 * Set in initViews and used in both measure and layout, like the other child views.
		 */
		private TextView vs;

		// Button listeners
		private OnClickListener acceptTapped = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openChallenge(challengeId);
			}
		};

		/**
		 * Dismisses this dialog before telling the activity to close the challenge.
		 */
		private OnClickListener okTapped = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				activity.closeChallenge(challengeId);

			}
		};

		private OnClickListener playTapped = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openChallenge(challengeId);

			}
		};

		/**
		 * Ignoring asks for confirmation first; only the yes button calls ignoreChallenge, and
		 * both buttons dismiss the confirmation dialog.
		 */
		private OnClickListener ignoreTapped = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final GenericDialog dialog = new GenericDialog(activity,
						"Are you sure you want to Ignore this challenge?");
				dialog.addBtn(R.drawable.yes_btn,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								activity.ignoreChallenge(challengeId);
							}
						});
				dialog.addBtn(R.drawable.no_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				activity.showDialog(dialog);

			}
		};

		/**
		 * Resigning uses the same two-button confirmation; only yes calls resignChallenge.
		 */
		private OnClickListener resignTapped = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final GenericDialog dialog = new GenericDialog(activity,
						"Are you sure you want to Resign? Your challenger might be doing worse than you...");
				dialog.addBtn(R.drawable.yes_btn,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								activity.resignChallenge(challengeId);
							}
						});
				dialog.addBtn(R.drawable.no_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				activity.showDialog(dialog);
			}
		};

		/**
		 * Pairs each action with a button image and a listener. The lookups for action1 and
		 * action2 in initViews depend on these entries.
		 */
		public void initAction() {
			actionToButtonImages.put(ActionType.IGNORE, R.drawable.ignore_btn);
			actionToButtonImages.put(ActionType.ACCEPT, R.drawable.accept_btn);
			actionToButtonImages.put(ActionType.PLAY, R.drawable.play_btn);
			actionToButtonImages.put(ActionType.RESIGN, R.drawable.resign_btn);
			actionToButtonImages.put(ActionType.OK, R.drawable.ok_btn);

			actionToListener.put(ActionType.IGNORE, ignoreTapped);
			actionToListener.put(ActionType.ACCEPT, acceptTapped);
			actionToListener.put(ActionType.PLAY, playTapped);
			actionToListener.put(ActionType.RESIGN, resignTapped);
			actionToListener.put(ActionType.OK, okTapped);
		}
	}
}
