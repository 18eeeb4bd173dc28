/*
 * Shows a dialog about another player, built from a JSON object: a profile picture, name, points,
 * rank and a rating badge. When the player's side is not South, it also shows three thumbs buttons
 * that send a preference for that player's position through the activity's interaction object. The
 * dialog's content is the inner PlayerRatingsPopup. The popup builds its children once in its
 * constructor, then sizes and places them by hand in onMeasure and onLayout, using fractions of
 * the available width. The popup reads the dialog's activity, player and side fields, so those
 * must be set before it is constructed. updatePreference replays the instruction label's animation
 * and re-reads the preference from the shared JSON object, so the label and button states follow
 * it.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Side;
import com.telreno.spades.Team;

import org.json.JSONObject;

/**
 * Suppresses the deprecation warnings from the TextView.setTextAppearance(Context, int) calls used
 * to style the labels.
 */
@SuppressWarnings("deprecation")
public class PlayerRatingsDialog extends Dialog
{
	
	/**
	 * Serves as the context for every child view and supplies the interaction object that the
	 * thumbs listeners report to.
	 */
	private final SRActivity activity;
	/**
	 * The keys read are name, points, ranking, position, preference and profileUrl; a missing key
	 * yields empty text or 0 through the opt getters.
	 */
	private final JSONObject player;
	
	/**
	 * Non-static, so its field initializers and constructor can read the dialog's activity, player
	 * and side; it draws nothing itself and only positions its children.
	 */
	class PlayerRatingsPopup extends ViewGroup
	{

		/**
		 * Each thumbs listener sends a fixed preference word with the player's position (0 if the
		 * JSON lacks it); the label is not changed here but later, through the dialog's
		 * updatePreference.
		 */
		private View.OnClickListener thumbsUpOnClick = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				activity.getInteraction().updatePreference("Prefers", player.optInt("position"));
			}
		};
		
		private View.OnClickListener thumbsNeutralOnClick = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				activity.getInteraction().updatePreference("Neutral", player.optInt("position"));
			}
		};
		
		private View.OnClickListener thumbsDownOnClick = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				activity.getInteraction().updatePreference("Avoids", player.optInt("position"));
			}
		};
		
		/**
		 * Field initializers run right after super(activity) in the constructor, so this too
		 * relies on activity being set before the popup is created.
		 */
		private ImageView bgImage = new ImageView(activity);
		private ImageView profileImageView;
		private ImageView ratingView;
		private ImageView thumbsUp;
		private ImageView thumbsNeutral;
		private ImageView thumbsDown;
		private ImageView okBtn;
		private TextView bottomLabel;
		private TextView name;
		private TextView points;
		private TextView rank;
		private TextView rankLabel;
		private TextView pointsLabel;
		
		/**
		 * The listener is attached to the OK button; the dialog passes one that cancels it.
		 */
		public PlayerRatingsPopup(View.OnClickListener listener) 
		{
			super(activity);
			bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
			bgImage.setImageResource(R.drawable.last_round_popup_bg);
			this.addView(bgImage);
			
			profileImageView = new ImageView(activity);
			profileImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(profileImageView);
			
			name = new TextView(activity);
			name.setTextAppearance(activity, R.style.Instruction);
			name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.addView(name);
			
			pointsLabel = new TextView(activity);
			pointsLabel.setText("Points :");
			pointsLabel.setTextAppearance(activity, R.style.PlayerProfileLabel);
			pointsLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.addView(pointsLabel);
			
			points = new TextView(activity);
			points.setTextAppearance(activity, R.style.Instruction);
			points.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.addView(points);
			
			rankLabel = new TextView(activity);
			rankLabel.setText("Rank   :");
			rankLabel.setTextAppearance(activity, R.style.PlayerProfileLabel);
			rankLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.addView(rankLabel);
			
			rank = new TextView(activity);
			rank.setTextAppearance(activity, R.style.Instruction);
			rank.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.addView(rank);
			
			ratingView = new ImageView(activity);
			ratingView.setImageResource(R.drawable.beginner);
			ratingView.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(ratingView);
			
			// The thumbs buttons and bottomLabel are created only for non-South sides; onMeasure
			// and onLayout repeat this test before touching them.
			if (side != Side.South)
			{
				thumbsUp = new ImageView(activity);
				thumbsUp.setImageResource(R.drawable.thumbs_up);
				thumbsUp.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbsUp.setOnClickListener(thumbsUpOnClick);
				ViewHelper.attach(thumbsUp);
				this.addView(thumbsUp);
				
				thumbsNeutral = new ImageView(activity);
				thumbsNeutral.setImageResource(R.drawable.thumbs_neutral);
				thumbsNeutral.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbsNeutral.setOnClickListener(thumbsNeutralOnClick);
				ViewHelper.attach(thumbsNeutral);
				this.addView(thumbsNeutral);
				
				thumbsDown = new ImageView(activity);
				thumbsDown.setImageResource(R.drawable.thumbs_down);
				thumbsDown.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbsDown.setOnClickListener(thumbsDownOnClick);
				ViewHelper.attach(thumbsDown);
				this.addView(thumbsDown);
				bottomLabel = new TextView(activity);
				bottomLabel.setTextAppearance(activity, R.style.PlayerRatingPopupInstruction);
				bottomLabel.setGravity(Gravity.CENTER);
				this.addView(bottomLabel);
				
				// Must run after all three thumbs and bottomLabel exist, because it enables or
				// tints each of them according to the current preference.
				setInstructionText();
			}
			
			okBtn = new ImageView(activity);
			okBtn.setImageResource(R.drawable.ok_btn);
			okBtn.setOnClickListener(listener);
			ViewHelper.attach(okBtn);
			this.addView(okBtn);
			
			// The smiley is green by default and red for a Red-team side; it is the fallback image
			// and also Glide's placeholder while the URL loads.
			int defaultProfileR = R.drawable.smiley_happy_green;
			if(side.getTeam() == Team.Red)
			{
				defaultProfileR = R.drawable.smiley_happy_red;
			}
			if (player.has("profileUrl"))
			{
				String profileUrl = player.optString("profileUrl");
			    // Glide loads asynchronously: it shows the placeholder first, then cross-fades the
			    // downloaded image in, scaled with fitCenter.
			    Glide.with(activity)
			         .load(profileUrl)
			         .fitCenter()
			         .placeholder(defaultProfileR)
			         .crossFade()
			         .into(profileImageView);
			}
			else
			{
				profileImageView.setImageResource(defaultProfileR);
			}
			
			// optString returns an empty string for a missing key, so absent values appear as
			// blank text.
			name.setText(player.optString("name"));
			points.setText(player.optString("points"));
			rank.setText(player.optString("ranking"));
		}
		
		private void animateInstructionText()
		{
			// Scales the label up to 120% around its bottom-centre (pivot 0.5 across, 1.0 down)
			// over 100 ms; when that ends, the text is swapped and a mirror animation shrinks it
			// back, about 200 ms in all.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
			scaleAnimation.setDuration(100);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() 
			{
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					// Re-reads the preference from the player JSON at this moment, so it reflects
					// any change made to that object during the first half.
					setInstructionText();
					
					ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
					scaleAnimation.setDuration(100);
					bottomLabel.startAnimation(scaleAnimation);
				}
			});
			bottomLabel.startAnimation(scaleAnimation);
		}
		
		private void setInstructionText()
		{
			// Each recognised preference highlights its verb in the label, then disables and tints
			// the matching button while re-enabling and clearing the other two; any other value
			// leaves the label and buttons unchanged.
			String preference = player.optString("preference");
			if(preference != null)
			{
				SpannableStringBuilder sb;
				TextAppearanceSpan span;
				if("Prefers".equals(preference))
				{
					sb= new SpannableStringBuilder("You prefer this player. Your preference is not shown to this user.");
				    span = new TextAppearanceSpan(getContext(), R.style.PlayerRatingPopupPrefer);
				    // Span 4 to 10 (end exclusive) covers "prefer"; the offsets are tied to this
				    // exact sentence and must move if the wording changes.
				    sb.setSpan(span, 4, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				    bottomLabel.setText(sb);
				    thumbsUp.setEnabled(false);
					ViewHelper.applyColorFilter(thumbsUp);
				    thumbsDown.setEnabled(true);
				    thumbsDown.clearColorFilter();
				    thumbsNeutral.setEnabled(true);
				    thumbsNeutral.clearColorFilter();
				}
				else if("Avoids".equals(preference))
				{
					sb= new SpannableStringBuilder("You avoid this player. Your preference is not shown to this user.");
					span = new TextAppearanceSpan(getContext(), R.style.PlayerRatingPopupAvoid);
				    // Span 4 to 9 covers "avoid" in this sentence.
				    sb.setSpan(span, 4, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				    bottomLabel.setText(sb);
				    thumbsUp.setEnabled(true);
				    thumbsUp.clearColorFilter();
				    thumbsDown.setEnabled(false);
				    ViewHelper.applyColorFilter(thumbsDown);
				    thumbsNeutral.setEnabled(true);
				    thumbsNeutral.clearColorFilter();
				}
				else if("Neutral".equals(preference))
				{
					sb= new SpannableStringBuilder("You are neutral to this player. Your preference is not shown to this user.");
					span = new TextAppearanceSpan(getContext(), R.style.PlayerRatingPopupNeutral);
				    // Span 8 to 15 covers "neutral" in this sentence.
				    sb.setSpan(span, 8, 15, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				    bottomLabel.setText(sb);
				    thumbsUp.setEnabled(true);
				    thumbsUp.clearColorFilter();
				    thumbsDown.setEnabled(true);
				    thumbsDown.clearColorFilter();
				    thumbsNeutral.setEnabled(false);
				    ViewHelper.applyColorFilter(thumbsNeutral);
				}
				
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			// Children are measured explicitly from sw. Worked example with sw = 1000: background
			// 750 wide, margin 75, profile 225 square, name 337 by 112, labels 168 by 45, values
			// 134 by 45, rating badge 180 square, thumbs 132 wide, OK button at most 350 wide.
			int sw = MeasureSpec.getSize(widthMeasureSpec);
			int sh = MeasureSpec.getSize(heightMeasureSpec);
			
			Drawable bgDrawable = bgImage.getDrawable();
			// Height follows the background drawable's aspect ratio, so the box scales with the
			// width.
			float ratio = (float)bgDrawable.getIntrinsicHeight() / bgDrawable.getIntrinsicWidth();
			int bgImageW = (int)(sw * 0.75f);
			int bgImageH = (int)(bgImageW * ratio);
			int margin = (int)(bgImageW * 0.1);
			bgImage.measure(MeasureSpec.makeMeasureSpec(bgImageW, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(bgImageH, MeasureSpec.EXACTLY));
			
			int profileImageW = (int)(bgImageW * 0.3);
			profileImageView.measure(MeasureSpec.makeMeasureSpec(profileImageW, MeasureSpec.EXACTLY), 
									 MeasureSpec.makeMeasureSpec(profileImageW, MeasureSpec.EXACTLY));
			
			// The name fills the width right of the profile image: a full margin on the left, half
			// a margin between image and name, and about one margin on the right, 2.5 margins in
			// all.
			int nameW  = (int)(bgImageW - margin*2.5 - profileImageW);
			int nameH =  (int)(0.5 * profileImageW); 
			name.measure(MeasureSpec.makeMeasureSpec(nameW, MeasureSpec.EXACTLY), 
					 	 MeasureSpec.makeMeasureSpec(nameH, MeasureSpec.EXACTLY));
			
			
			int pointsLabelW  = (int)(nameW * 0.5);
			int pointsLabelH =  (int)(0.2 * profileImageW); 
			pointsLabel.measure(MeasureSpec.makeMeasureSpec(pointsLabelW, MeasureSpec.EXACTLY), 
					 	        MeasureSpec.makeMeasureSpec(pointsLabelH, MeasureSpec.EXACTLY));
			
			rankLabel.measure(MeasureSpec.makeMeasureSpec(pointsLabelW, MeasureSpec.EXACTLY), 
	 	            		  MeasureSpec.makeMeasureSpec(pointsLabelH, MeasureSpec.EXACTLY));
			
			// Each label and its value together take 90% of the name width.
			int pointsW  = (int)(nameW * 0.4);
			points.measure(MeasureSpec.makeMeasureSpec(pointsW, MeasureSpec.EXACTLY), 
 	            		   MeasureSpec.makeMeasureSpec(pointsLabelH, MeasureSpec.EXACTLY));
			
			rank.measure(MeasureSpec.makeMeasureSpec(pointsW, MeasureSpec.EXACTLY), 
                         MeasureSpec.makeMeasureSpec(pointsLabelH, MeasureSpec.EXACTLY));
			
			
			int widthAfterMargin = bgImageW - margin*2;
			int ratingViewW = (int)(0.3 * widthAfterMargin);
			int ratingViewMs = MeasureSpec.makeMeasureSpec(ratingViewW, MeasureSpec.EXACTLY);
			ratingView.measure(ratingViewMs, ratingViewMs);
			
			if (side != Side.South)
			{
				int thumbsW = (int)(0.22 * widthAfterMargin);
				Drawable thumbsD = thumbsDown.getDrawable();
				// All three thumbs share one size, taken from the thumbs-down drawable's aspect
				// ratio.
				float thumbsRatio = (float)thumbsD.getIntrinsicHeight() / thumbsD.getIntrinsicWidth();
				int thumbsH = (int)(thumbsW * thumbsRatio);
				int thumbsDownWMs = MeasureSpec.makeMeasureSpec(thumbsW, MeasureSpec.EXACTLY);
				int thumbsDownHMs = MeasureSpec.makeMeasureSpec(thumbsH, MeasureSpec.EXACTLY);
				thumbsDown.measure(thumbsDownWMs, thumbsDownHMs);
				thumbsUp.measure(thumbsDownWMs, thumbsDownHMs);
				thumbsNeutral.measure(thumbsDownWMs, thumbsDownHMs);
				
				// AT_MOST on the height lets the label wrap its text up to the background's
				// height.
				bottomLabel.measure(MeasureSpec.makeMeasureSpec(bgImageW - margin * 2, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(bgImageH, MeasureSpec.AT_MOST));
			}
			
			Drawable btnDrawable = okBtn.getDrawable();
			float okBtnRatio = (float)btnDrawable.getIntrinsicHeight() / btnDrawable.getIntrinsicWidth();
			// Sized from the full width rather than the background width, and with AT_MOST so the
			// ImageView may come out smaller.
			int okBtnW = (int)(sw * 0.35);
			int okBtnH = (int)(okBtnW * okBtnRatio);
			okBtn.measure(MeasureSpec.makeMeasureSpec(okBtnW, MeasureSpec.AT_MOST), 
						  MeasureSpec.makeMeasureSpec(okBtnH, MeasureSpec.AT_MOST));
			
			// The default measure sets this view's own size from the incoming specs without
			// re-measuring children, so the child sizes above stand.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			int h = b - t;
			int w = r - l;
			
			// The margin is recomputed from the background's measured width so that it matches the
			// value used in onMeasure.
			int margin = (int)(bgImage.getMeasuredWidth() * 0.1);
			int widthAfterMargin = bgImage.getMeasuredWidth() - margin*2;
			int spacing = (int)(0.06 * widthAfterMargin);
			
			// Centres the background within the given bounds.
			int bgImageL = l + (w - bgImage.getMeasuredWidth())/2;
			int bgImageR = bgImageL + bgImage.getMeasuredWidth();
			int bgImageT = t + (h - bgImage.getMeasuredHeight())/2;
			int bgImageB = bgImageT + bgImage.getMeasuredHeight();
			bgImage.layout(bgImageL, bgImageT, bgImageR, bgImageB);
			
			int profileImageL = bgImageL + margin;
			int profileImageT = bgImageT + margin;
			int profileImageR = profileImageL + profileImageView.getMeasuredWidth();
			int profileImageB = profileImageT + profileImageView.getMeasuredHeight();
			
			profileImageView.layout(profileImageL, profileImageT, profileImageR, profileImageB);
			
			// Centres the rating badge horizontally under the profile image, half a margin below
			// it.
			int ratingViewL = profileImageL + (profileImageView.getMeasuredWidth() - ratingView.getMeasuredWidth())/2;
			int ratingViewT = profileImageB + (int)(0.5 * margin);
			int ratingViewR = ratingViewL + ratingView.getMeasuredWidth();
			int ratingViewB = ratingViewT + ratingView.getMeasuredHeight();
			ratingView.layout(ratingViewL, ratingViewT, ratingViewR, ratingViewB);
			
			int nameL = profileImageR + margin/2;
			int nameT = profileImageT;
			int nameR = nameL + name.getMeasuredWidth();
			int nameB = nameT + name.getMeasuredHeight();
			name.layout(nameL, nameT, nameR, nameB);
			
			int pointsLabelL = nameL;
			int pointsLabelT = nameB;
			int pointsLabelR = pointsLabelL + pointsLabel.getMeasuredWidth();
			int pointsLabelB = pointsLabelT + pointsLabel.getMeasuredHeight();
			pointsLabel.layout(pointsLabelL,  pointsLabelT, pointsLabelR, pointsLabelB);
			
			int rankLabelL = pointsLabelL;
			int rankLabelT = pointsLabelB;
			int rankLabelR = pointsLabelR;
			int rankLabelB = rankLabelT + rankLabel.getMeasuredHeight();
			rankLabel.layout(rankLabelL,  rankLabelT, rankLabelR, rankLabelB);
			
			
			// Each value starts where its label ends and shares that label's row.
			int pointsL = pointsLabelR;
			int pointsT = pointsLabelT;
			int pointsR = pointsL + points.getMeasuredWidth();
			int pointsB = pointsLabelB;
			points.layout(pointsL,  pointsT, pointsR, pointsB);
			
			int rankL = pointsL;
			int rankT = rankLabelT;
			int rankR = rankL + rank.getMeasuredWidth();
			int rankB = rankLabelB;
			rank.layout(rankL,  rankT, rankR, rankB);
			
			if (side != Side.South)
			{
				int thumbsH = thumbsDown.getMeasuredHeight();
				int thumbsW = thumbsDown.getMeasuredWidth();
				// Centres the three buttons between the badge's right edge and the background's
				// right edge, leaving the 2 px gaps out of the centring; left to right they are
				// up, down, neutral.
				int thumbsL = ratingViewR + (bgImageR - ratingViewR - thumbsW*3)/2;
				int thumbsR = thumbsL + thumbsW;
				int thumbsT = ratingViewT + (ratingView.getMeasuredHeight() - thumbsH)/2;
				int thumbsB = thumbsT + thumbsH;
				thumbsUp.layout(thumbsL, thumbsT, thumbsR, thumbsB);
				
				thumbsL = thumbsR + 2;
				thumbsR = thumbsL + thumbsW;
				thumbsDown.layout(thumbsL, thumbsT, thumbsR, thumbsB);
				
				thumbsL = thumbsR + 2;
				thumbsR = thumbsL + thumbsW;
				thumbsNeutral.layout(thumbsL, thumbsT, thumbsR, thumbsB);

				int bottomLabelL = bgImageL + (bgImageR - bgImageL - bottomLabel.getMeasuredWidth())/2;
				int bottomLabelR = bottomLabelL + bottomLabel.getMeasuredWidth();
				// Places the label one margin below whichever of the badge or the thumbs row
				// reaches lower.
				int bottomLabelT = Math.max(ratingViewB, thumbsB) + margin;
				int bottomLabelB = bottomLabelT + bottomLabel.getMeasuredHeight();
				bottomLabel.layout(bottomLabelL, bottomLabelT, bottomLabelR, bottomLabelB);
			}
			
			// Centres the OK button horizontally on this view, with its bottom one margin above
			// the background's bottom edge, so it sits over the background.
			int btnL = l + (w - okBtn.getMeasuredWidth())/2;
			int btnR = btnL + okBtn.getMeasuredWidth();
			int btnT = bgImageB  - okBtn.getMeasuredHeight() - margin;
			int btnB = btnT + okBtn.getMeasuredHeight();
			okBtn.layout(btnL, btnT, btnR, btnB);
		}
		
	}
	
	private final PlayerRatingsPopup ratingsPopup;
	/**
	 * Assigned in the constructor before the popup is built, because the popup reads it.
	 */
	private final Side side;
	
	/**
	 * playerSide decides whether the thumbs controls appear and which team colour the default
	 * picture uses.
	 */
	public PlayerRatingsDialog(SRActivity activity, JSONObject player, Side playerSide) 
	{
		super(activity, R.style.SpadesDialog);
		this.activity = activity;
		this.player = player;
		this.side = playerSide;
		
		// The OK button cancels the dialog.
		ratingsPopup = new PlayerRatingsPopup(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerRatingsDialog.this.cancel();
			}
		});
		
		setContentView(ratingsPopup);
	}
	
	/**
	 * Replays the label animation; the label and buttons refresh from the player's current
	 * preference at the midpoint, so the JSON must hold the new value by then.
	 */
	public void updatePreference()
	{
		ratingsPopup.animateInstructionText();
	}
}
