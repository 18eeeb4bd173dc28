/*
 * Shows a dialog with a background image, a waiting-for-partner message and a number that counts
 * down to zero from the "startAt" value of the start-round event. The constructor builds the
 * content view first and then starts a one-second CountDownTimer whose ticks rewrite that view's
 * countdown label; when the timer finishes, the label is blanked. CountdownView sizes its three
 * children in onMeasure and positions them in onLayout, centering everything on the background
 * image. clear() stops the timer without dismissing the dialog.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

/**
 * The countdown pop up window shown while waiting for a partner
 */
public class SRCountdownPopup extends Dialog {
	private int count = 30;
	private final SRActivity activity;
	private final JSONObject event;
	private CountDownTimer timer;
	private CountdownView countdownView;
	
	public SRCountdownPopup(SRActivity activity,
			final JSONObject startRoundEvent) {
		super(activity, R.style.SpadesDialog);
		this.activity = activity;
		this.event = startRoundEvent;
		// optInt yields 0 when "startAt" is absent or not numeric, replacing the initial 30; this
		// must be set before CountdownView is built, because its constructor reads count for the
		// first label.
		this.count = startRoundEvent.optInt("startAt");
		this.countdownView = new CountdownView();
		this.setContentView(countdownView);
		// The total duration is count seconds with one-second ticks, e.g. startAt 30 gives 30000
		// ms.
		this.timer = new CountDownTimer(this.count * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates the remaining milliseconds, so a tick at 29950 ms
				// left shows 29.
				int count = (int) (millisUntilFinished / 1000);
				countdownView.countdown.setText(String.valueOf(count));
			}

			@Override
			public void onFinish() {
				countdownView.countdown.setText("");
			}
		};
		this.timer.start();
	}

	/**
	 * Only stops the ticks; the label keeps its last value and the dialog stays shown.
	 */
	public void clear() {
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	/**
	 * Lays out its three children by hand: the children are created in the constructor and kept in
	 * fields so onMeasure and onLayout can size them.
	 */
	class CountdownView extends ViewGroup {
		private ImageView bgImage = new ImageView(
				SRCountdownPopup.this.activity);
		private TextView description;
		private TextView countdown;

		public CountdownView() {
			super(SRCountdownPopup.this.activity);
			bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
			bgImage.setImageResource(R.drawable.login_system_bg);
			addView(bgImage);

			description = new TextView(SRCountdownPopup.this.activity);
			description.setGravity(Gravity.CENTER);
			description.setTextAppearance(SRCountdownPopup.this.activity,
					R.style.Instruction);
			description.setText(R.string.waiting_for_partner);
			addView(description);

			countdown = new TextView(SRCountdownPopup.this.activity);
			countdown.setGravity(Gravity.CENTER);
			countdown.setTextAppearance(SRCountdownPopup.this.activity,
					R.style.CountDown);
			countdown.setText(String.valueOf(count));
			addView(countdown);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The background takes 75% of the available width and keeps its drawable's aspect
			// ratio: with width 1000 and a 400x300 image, the ratio is 0.75, giving 750 wide and
			// at most 562 high.
			int sw = MeasureSpec.getSize(widthMeasureSpec);
			int sh = MeasureSpec.getSize(heightMeasureSpec);
			Drawable d = this.bgImage.getDrawable();
			float ratio = (float) d.getIntrinsicHeight()
					/ (float) d.getIntrinsicWidth();
			int bgImageW = (int) (sw * 0.75f);
			int bgImageH = (int) (bgImageW * ratio);
			this.bgImage.measure(
					MeasureSpec.makeMeasureSpec(bgImageW,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bgImageH,
							MeasureSpec.AT_MOST));

			// Both labels share one spec: exactly 80% of the width and at most 30% of the height.
			int descriptionH = (int) (sh * 0.3f);
			int descriptionW = (int) (sw * 0.8f);
			int descriptionHMS = MeasureSpec.makeMeasureSpec(
					descriptionH, MeasureSpec.AT_MOST);
			int descriptionWMS = MeasureSpec.makeMeasureSpec(
					descriptionW, MeasureSpec.EXACTLY);
			this.description.measure(descriptionWMS, descriptionHMS);
			this.countdown.measure(descriptionWMS, descriptionHMS);
			// super.onMeasure records this group's own measured size, which every onMeasure must
			// set; the children were measured above.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int h = b - t;
			int w = r - l;
			int bgImageL = l + (w - this.bgImage.getMeasuredWidth())
					/ 2;
			int bgImageR = bgImageL + this.bgImage.getMeasuredWidth();
			int bgImageT = t + (h - this.bgImage.getMeasuredHeight())
					/ 2;
			int bgImageB = bgImageT + this.bgImage.getMeasuredHeight();
			this.bgImage.layout(bgImageL, bgImageT, bgImageR, bgImageB);

			int bgImageH = bgImageB - bgImageT;
			// The message starts 10% of the background's height below its top edge.
			int descriptionT = bgImageT + (int) (bgImageH * 0.1f);
			int descriptionB = descriptionT
					+ this.description.getMeasuredHeight();
			int descriptionL = w / 2 + l
					- this.description.getMeasuredWidth() / 2;
			int descriptionR = descriptionL
					+ this.description.getMeasuredWidth();
			this.description.layout(descriptionL, descriptionT, descriptionR,
					descriptionB);

			// The countdown is centered both horizontally and vertically on the background image.
			int countdownT = bgImageH / 2 + bgImageT
					- this.countdown.getMeasuredHeight() / 2;
			int countdownB = countdownT + this.countdown.getMeasuredHeight();
			int countdownL = w / 2 + l
					- this.countdown.getMeasuredWidth() / 2;
			int countdownR = countdownL + this.countdown.getMeasuredWidth();
			this.countdown.layout(countdownL, countdownT, countdownR,
					countdownB);
		}
	}
}
