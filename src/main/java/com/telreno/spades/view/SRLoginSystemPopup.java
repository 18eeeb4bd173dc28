/*
 * Shows a dialog where the user picks a login provider from three image buttons or closes it with
 * a cancel button. Each provider button passes its Interaction.LoginSystem value to the callback
 * given to the constructor; the click handler itself leaves the dialog open. The cancel button and
 * the back key both go through onBackPressed, which dismisses the dialog. LoginView sizes every
 * child from the available width in onMeasure, then places the button row, the "sign in with"
 * label above it and the cancel button near the bottom of the centered background in onLayout.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.Function;
import com.telreno.spades.service.Interaction;

/**
 * The login system selecting pop up windows
 */
public class SRLoginSystemPopup extends Dialog {
	private final SRActivity activity;
	private final Function<Interaction.LoginSystem, Void> callBack;

	public SRLoginSystemPopup(SRActivity activity,
			Function<Interaction.LoginSystem, Void> callBack) {
		super(activity, R.style.SpadesDialog);

		this.callBack = callBack;
		this.activity = activity;
		this.setContentView(new LoginView());
	}

	/**
	 * Closes with dismiss, and the cancel button reuses this same path.
	 */
	@Override
	public void onBackPressed() {
		this.dismiss();
	}

	/**
	 * Lays out its children by hand; each child is held in a field so onMeasure and onLayout can
	 * size and place it.
	 */
	class LoginView extends ViewGroup {
		private ImageView bgImage = new ImageView(SRLoginSystemPopup.this.activity);
		private ImageView fbBtn;
		private ImageView googlePlusBtn;
		private ImageView twitterBtn;
		private TextView signInWith;
		private ImageView cancelBtn;

		public LoginView() {
			super(SRLoginSystemPopup.this.activity);
			bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
			bgImage.setImageResource(R.drawable.login_system_bg);
			addView(bgImage);

			fbBtn = ViewHelper.createImageView(
					SRLoginSystemPopup.this.activity, this,
					R.drawable.facebook_btn, new OnClickListener() {
						@Override
						public void onClick(View v) {
							SRLoginSystemPopup.this.callBack
									.apply(Interaction.LoginSystem.Facebook);
						}
					});

			googlePlusBtn = ViewHelper.createImageView(
					SRLoginSystemPopup.this.activity, this,
					R.drawable.google_plus_btn, new OnClickListener() {
						@Override
						public void onClick(View v) {
							SRLoginSystemPopup.this.callBack
									.apply(Interaction.LoginSystem.Google);
						}
					});

			twitterBtn = ViewHelper.createImageView(
					SRLoginSystemPopup.this.activity, this,
					R.drawable.twitter_btn, new OnClickListener() {
						@Override
						public void onClick(View v) {
							SRLoginSystemPopup.this.callBack
									.apply(Interaction.LoginSystem.Twitter);
						}
					});

			signInWith = new TextView(SRLoginSystemPopup.this.activity);
			signInWith.setGravity(Gravity.CENTER);
			signInWith.setTextAppearance(SRLoginSystemPopup.this.activity,
					R.style.Instruction);
			signInWith.setText(R.string.sign_in_with);
			addView(signInWith);

			cancelBtn = ViewHelper.createImageView(
					SRLoginSystemPopup.this.activity, this,
					R.drawable.cancel_btn, new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Routes through onBackPressed so the cancel button behaves exactly
							// like the back key.
							SRLoginSystemPopup.this.onBackPressed();
						}
					});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int sw = MeasureSpec.getSize(widthMeasureSpec);
			Drawable d = this.bgImage.getDrawable();
			float ratio = (float) d.getIntrinsicHeight()
					/ (float) d.getIntrinsicWidth();
			// The background is 90% of the width, and its height comes from the drawable's aspect
			// ratio; both are EXACTLY specs.
			int bgImageW = (int) (sw * 0.9);
			int bgImageH = (int) (bgImageW * ratio);
			this.bgImage.measure(MeasureSpec.makeMeasureSpec(bgImageW,
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bgImageH, MeasureSpec.EXACTLY));

			// The three provider buttons share one bound of 20% of the width in both directions,
			// e.g. 200 px for width 1000.
			int btnS = (int) (sw * 0.2);
			int btnMS = MeasureSpec.makeMeasureSpec(btnS, MeasureSpec.AT_MOST);
			this.fbBtn.measure(btnMS, btnMS);
			this.googlePlusBtn.measure(btnMS, btnMS);
			this.twitterBtn.measure(btnMS, btnMS);

			// The cancel button may use up to 30% of the width, and its height bound follows its
			// drawable's aspect ratio.
			Drawable cancelBtnDrawable = this.cancelBtn.getDrawable();
			int btnW = (int) (sw * 0.3);
			float cancelBtnRatio = (float) cancelBtnDrawable
					.getIntrinsicHeight()
					/ (float) cancelBtnDrawable.getIntrinsicWidth();
			int btnH = (int) (btnW * cancelBtnRatio);
			this.cancelBtn.measure(MeasureSpec.makeMeasureSpec(btnW,
					MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(btnH,
					MeasureSpec.AT_MOST));

			// With width 1000 the gap is 10, so the label gets exactly 980 wide and 100 high, half
			// of btnS.
			int gapBetweenButtons = (int) (0.01 * sw);
			int signInWithHMS = MeasureSpec.makeMeasureSpec(btnS / 2,
					MeasureSpec.EXACTLY);
			int signInWithWMS = MeasureSpec.makeMeasureSpec(sw
					- gapBetweenButtons * 2, MeasureSpec.EXACTLY);
			this.signInWith.measure(signInWithWMS, signInWithHMS);

			// super.onMeasure sets this group's own measured size once the children have been
			// measured.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int h = b - t;
			int w = r - l;
			int bgImageL = l + (w - this.bgImage.getMeasuredWidth()) / 2;
			int bgImageR = bgImageL + this.bgImage.getMeasuredWidth();
			int bgImageT = t + (h - this.bgImage.getMeasuredHeight()) / 2;
			int bgImageB = bgImageT + this.bgImage.getMeasuredHeight();
			this.bgImage.layout(bgImageL, bgImageT, bgImageR, bgImageB);

			int gapBetweenButtons = (int) (0.01 * w);

			// fbBtn's measured size is used for all three buttons, since they were measured with
			// the same bound.
			int btnW = this.fbBtn.getMeasuredWidth();
			int btnH = this.fbBtn.getMeasuredHeight();
			// With w 1000 and 200-wide buttons, Facebook spans 150-350, Google 400-600 and Twitter
			// 650-850; all three sit 30% of the background height below its top.
			int btnL = (int) (w * 0.15);
			int btnT = bgImageT
					+ (int) (0.3 * this.bgImage.getMeasuredHeight());
			int btnR = btnL + btnW;
			int btnB = btnT + btnH;
			this.fbBtn.layout(btnL, btnT, btnR, btnB);

			btnL = w / 2 - btnW / 2;
			btnR = btnL + btnW;
			this.googlePlusBtn.layout(btnL, btnT, btnR, btnB);

			btnL = (int) (w * 0.85) - btnW;
			btnR = btnL + btnW;
			this.twitterBtn.layout(btnL, btnT, btnR, btnB);

			// The label's bottom sits one gap above the top of the button row.
			int signInWithT = btnT - this.signInWith.getMeasuredHeight()
					- gapBetweenButtons;
			int signInWithB = signInWithT + this.signInWith.getMeasuredHeight();
			int signInWithL = w / 2 + l - this.signInWith.getMeasuredWidth() / 2;
			int signInWithR = signInWithL + this.signInWith.getMeasuredWidth();
			this.signInWith
					.layout(signInWithL, signInWithT, signInWithR, signInWithB);

			int cancelBtnL = l + (w - this.cancelBtn.getMeasuredWidth()) / 2;
			int cancelBtnR = cancelBtnL + this.cancelBtn.getMeasuredWidth();
			// The cancel button's top is a quarter of the background height above the background's
			// bottom edge.
			int cancelBtnT = bgImageB
					- (int) (this.bgImage.getMeasuredHeight() * 0.25);
			int cancelBtnB = cancelBtnT + this.cancelBtn.getMeasuredHeight();
			this.cancelBtn.layout(cancelBtnL, cancelBtnT, cancelBtnR,
					cancelBtnB);
		}
	}
}
