/*
 * Shows a dialog that cannot be cancelled and asks the user to pick online or offline play, then
 * reports the choice through the callback as a ModeAndLogin. The offline button reports Offline
 * with no login system and dismisses the dialog. The online button opens a login-system popup, and
 * loginCallBack forwards the popup's answer. ModeView sizes its logo, text and two buttons as
 * fractions of the width and stacks them upward from a button row placed at 70% of the height.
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
import com.telreno.spades.service.Interaction.LoginSystem;
import com.telreno.spades.service.Interaction.Mode;
import com.telreno.spades.service.Interaction.ModeAndLogin;

public class ModeDialog extends Dialog {
	private final Function<ModeAndLogin, Void> callback;
	private final SRActivity activity;
	private Mode mode;

	/**
	 * Receives the login system chosen in the popup and passes it on paired with Mode.Online. The
	 * popup gets this object rather than the outer callback, so every choice made there carries
	 * Mode.Online.
	 */
	private final Function<LoginSystem, Void> loginCallBack = new Function<LoginSystem, Void>() {
		@Override
		public Void apply(LoginSystem loginSystem) {
			return callback.apply(new ModeAndLogin(Mode.Online, loginSystem));
		}
	};

	public ModeDialog(SRActivity activity,
			Function<ModeAndLogin, Void> callback, Mode mode) {
		super(activity, R.style.ModeDialogTheme);

		this.callback = callback;
		this.activity = activity;
		this.mode = mode;

		// Dialog properties
		this.setCancelable(false);
		// activity must already be assigned here, because the field initializers of ModeView read
		// it while the view is being built.
		setContentView(new ModeView());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the mode passed to the constructor triggers this. The online button opens a fresh
		// popup on each tap.
		if (mode == Mode.Online) {
			showLoginPopup();
		}
	}

	public void showLoginPopup() {
		SRLoginSystemPopup loginSystemPopup = new SRLoginSystemPopup(
				activity, loginCallBack);
		activity.showDialog(loginSystemPopup);
	}

	class ModeView extends ViewGroup {
		// Private properties
		private ImageView logo = ViewHelper.createImageView(activity, this,
				R.drawable.spades_logo);
		
		private ImageView onlineBtn = ViewHelper.createImageView(activity,
				this, R.drawable.online_btn, new OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoginPopup();
					}
				});
		
		private ImageView offlineBtn = ViewHelper.createImageView(activity,
				this, R.drawable.offline_btn, new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.apply(new ModeAndLogin(Mode.Offline, null));
						dismiss();
					}
				});
		private TextView instruction = new TextView(activity);


		public ModeView() {
			super(activity);
			instruction.setGravity(Gravity.CENTER);
			instruction.setTextAppearance(activity, R.style.Instruction);
			instruction.setText(R.string.mode_instruction);
			addView(instruction);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measurements
			int sw = MeasureSpec.getSize(widthMeasureSpec);
			int sh = MeasureSpec.getSize(heightMeasureSpec);

			// Sub view measurements
			int logoS = (int) (sw * 0.6);
			int logoMS = MeasureSpec.makeMeasureSpec(logoS, MeasureSpec.AT_MOST);
			logo.measure(logoMS, logoMS);
			
			// Worked example: sw 1000 and an online image of 200x100 give btnW 350, a ratio of 2
			// and btnH 175. Both buttons get these bounds, so the offline image is fitted to the
			// online image's proportions.
			int btnW = (int) (sw * 0.35);
			Drawable btnDrawable = onlineBtn.getDrawable();
			float btnRatio = (float) btnDrawable.getIntrinsicWidth()
					/ (float) btnDrawable.getIntrinsicHeight();
			int btnH = (int) (btnW / btnRatio);
			int btnWms = MeasureSpec.makeMeasureSpec(btnW, MeasureSpec.AT_MOST);
			int btnHms = MeasureSpec.makeMeasureSpec(btnH, MeasureSpec.AT_MOST);
			onlineBtn.measure(btnWms, btnHms);
			offlineBtn.measure(btnWms, btnHms);

			// The instruction takes the full width, and its height is capped at what remains after
			// the logo bound and one button row, for example 1600 - 600 - 175 = 825.
			int instructionHMS = MeasureSpec.makeMeasureSpec(sh - logoS - btnH, MeasureSpec.AT_MOST);
			int instructionWMS = MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY);
			instruction.measure(instructionWMS, instructionHMS);
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int h = b - t;
			int w = r - l;
			int btnW, btnH;
			int gapBetweenButtons = (int) (w * 0.01);

			btnW = offlineBtn.getMeasuredWidth();
			btnH = offlineBtn.getMeasuredHeight();
			
			//Buttons
			int totalW = btnW * 2 + gapBetweenButtons;
			// Centres the pair of buttons. With w 1000, l 0, btnW 350 and a gap of 10, totalW is
			// 710, so the online button spans 145 to 495 and the offline button starts at 505.
			int btnL = w / 2 + l - totalW / 2;
			int btnR = btnL + btnW;
			int btnT = (int) (h * .7);
			int btnB = btnT + btnH;
			onlineBtn.layout(btnL, btnT, btnR, btnB);

			btnL = btnR + gapBetweenButtons;
			btnR = btnL + btnW;
			offlineBtn.layout(btnL, btnT, btnR, btnB);

			//Instructions
			int instructionT = btnT - instruction.getMeasuredHeight() - gapBetweenButtons * 3;
			int instructionB = instructionT + instruction.getMeasuredHeight();
			int instructionL = w/2 + l - (instruction.getMeasuredWidth()/2);
			int instructionR = instructionL + instruction.getMeasuredWidth();
			instruction.layout(instructionL, instructionT, instructionR, instructionB);
			
			//Logo
			int logoW = logo.getMeasuredWidth();
			int logoH = logo.getMeasuredHeight();
			// Centres the logo between the top and the instruction. With t 0, instructionT 600 and
			// logoH 300, logoT = 600 - 150 - 300 = 150.
			int logoT = instructionT - (instructionT - t - logoH )/2 - logoH;
			int logoB = logoT + logoH;
			int logoL = w/2 + l - (logoW/2);
			int logoR = logoL + logoW;
			logo.layout(logoL, logoT, logoR, logoB);
		}

	}
}
