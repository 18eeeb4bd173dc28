/*
 * Builds a box of player-profile views: a background, profile image, name, points and rank with
 * their labels, a rating badge, three thumbs images, a time text, an instruction text and an OK
 * image. createViews adds them once from the constructor, and setPlayer fills the picture, name,
 * points and rank. onMeasure sizes the background to three quarters of the given width at its
 * drawable's aspect ratio, and onLayout centres it.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;

import org.json.JSONObject;

public class ProfileBox extends ViewGroup
{
	private ImageView bgImage;
	private ImageView profileImage;
	private TextView name;
	private TextView points;
	private TextView rank;
	private TextView pointsLabel;
	private TextView rankLabel;
	private TextView bottomLabel;
	private ImageView ratingView;
	
	private ImageView thumbsUp;
	private ImageView thumbsNeutral;
	private ImageView thumbsDown;
	private TextView timeRemaining;
	private ImageView okBtn;
	
	public ProfileBox(Context context) 
	{
		super(context);
		createViews(context);
	}

	/**
	 * A missing JSON key shows as empty text; the drawable is shown as given.
	 */
	public void setPlayer(JSONObject player, Drawable profileDrawable) 
	{
		profileImage.setImageDrawable(profileDrawable);
		name.setText(player.optString("name"));
		points.setText(player.optString("points"));
		rank.setText(player.optString("ranking"));
	}
	
	private void createViews(Context context)
	{
		bgImage = new ImageView(context);
		bgImage.setImageResource(R.drawable.last_round_popup_bg);
		addView(bgImage);
		
		profileImage = new ImageView(context);
		this.addView(profileImage);
		
		name = new TextView(context);
		this.addView(name);
		
		pointsLabel = new TextView(context);
		pointsLabel.setText("Points:");
		addView(pointsLabel);
		
		points = new TextView(context);
		this.addView(points);
		
		rankLabel = new TextView(context);
		rankLabel.setText("Rank:");
		addView(rankLabel);
		
		rank = new TextView(context);
		this.addView(rank);
		
		bottomLabel = new TextView(context);
		this.addView(bottomLabel);
		
		ratingView = new ImageView(context);
		ratingView.setImageResource(R.drawable.beginner);
		addView(ratingView);
		
		thumbsUp = new ImageView(context);
		thumbsUp.setImageResource(R.drawable.thumbs_up);
		addView(thumbsUp);
		
		
		thumbsNeutral = new ImageView(context);
		thumbsNeutral.setImageResource(R.drawable.thumbs_neutral);
		addView(thumbsNeutral);
		
		thumbsDown = new ImageView(context);
		thumbsDown.setImageResource(R.drawable.thumbs_down);
		addView(thumbsDown);
		
		timeRemaining = new TextView(context);
		this.addView(timeRemaining);
		
		okBtn = new ImageView(context);
		okBtn.setImageResource(R.drawable.ok_btn);
		this.addView(okBtn);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int sw = MeasureSpec.getSize(widthMeasureSpec);
		int sh = MeasureSpec.getSize(heightMeasureSpec);
		
		Drawable d = bgImage.getDrawable();
		// The ratio here is width over height, so h is w divided by it; for example, sw = 800
		// gives w = 600, and a 400×300 drawable gives a ratio of 1.33 and h = 450.
		float ratio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
		int w = 3 * sw / 4;
		int h = (int)(w / ratio);
		
		// AT_MOST lets the ImageView come out smaller than w by h.
		bgImage.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		
		// The default measure sets this view's size from the incoming specs and leaves the child
		// size above as it is.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int h = b - t;
		int w = r - l;
		
		// Child layout coordinates are relative to this view, so the centring uses only the width
		// and height, without adding l or t.
		int bgImageL = (w - bgImage.getMeasuredWidth())/2;
		int bgImageR = bgImageL + bgImage.getMeasuredWidth();
		int bgImageT = (h - bgImage.getMeasuredHeight())/2;
		int bgImageB = bgImageT + bgImage.getMeasuredHeight();
		bgImage.layout(bgImageL, bgImageT, bgImageR, bgImageB);
	}	
}
