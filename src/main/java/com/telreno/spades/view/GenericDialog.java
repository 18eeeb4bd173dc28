/*
 * A dialog in the SpadesDialog style that draws a background image with a centred text and a
 * column of image buttons added through addBtn. GenericDialogView's onMeasure sizes the background
 * to 75% of the available width at the drawable's aspect ratio. It gives every visible button 30%
 * of the width at one shared height, and fits the text into the space left over. onLayout centres
 * the background, stacks the buttons upward from its bottom inner margin and places the text one
 * gap below its top. The last button added ends up nearest the bottom.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;

import java.util.ArrayList;
import java.util.List;

public class GenericDialog extends Dialog {

	class GenericDialogView extends ViewGroup {

		private ImageView bgImage;
		private TextView description;
		private final List<ImageView> buttons = new ArrayList<ImageView>();

		public GenericDialogView(final Context context, final String txt) {
			super(context);
			createViews(context);
			// The constructor's text replaces the player_rating_instruction string that
			// createViews set.
			description.setText(txt);
		}

		private void createViews(final Context context) {
			bgImage = new ImageView(context);
			bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
			bgImage.setImageResource(R.drawable.last_round_popup_bg);
			addView(bgImage);

			description = new TextView(context);
			description.setTextAppearance(context, R.style.LoginInstruction);
			description.setText(R.string.player_rating_instruction);
			description.setGravity(Gravity.CENTER);
			addView(description);
		}

		@Override
		protected void onLayout(final boolean changed, final int l, final int t,
				final int r, final int b) {
			final int h = b - t, w = r - l;

			// Margin and gap are recomputed from the measured background width with the same
			// formulas as onMeasure, so positions line up with the space reserved there.
			final int margin = (int) (bgImage.getMeasuredWidth() * 0.1);
			final int widthAfterMargin = bgImage.getMeasuredWidth() - 2 * margin;
			final int gap = (int) (0.06 * widthAfterMargin);

			int left, right, bottom, top;

			left = l + (w - bgImage.getMeasuredWidth()) / 2;
			right = left + bgImage.getMeasuredWidth();

			top = t + (h - bgImage.getMeasuredHeight()) / 2;
			bottom = top + bgImage.getMeasuredHeight();

			final int bgImageLeft = left;
			final int bgImageTop = top;

			bgImage.layout(left, top, right, bottom);

			bottom = bottom - margin;

			// buttons are stacked upwards from the bottom of the background image
			if (!buttons.isEmpty()) {
				// The loop runs from the last button to the first, so each earlier button sits
				// above the next. With a bottom of 900, a margin of 60, button height 100 and gap
				// 30, the last button spans 740 to 840 and the one before it spans 610 to 710.
				for (int i = buttons.size() - 1; i >= 0; i--) {
					final ImageView btn = buttons.get(i);
					top = bottom - btn.getMeasuredHeight();

					left = l + (w - btn.getMeasuredWidth()) / 2;
					right = left + btn.getMeasuredWidth();

					btn.layout(left, top, right, bottom);

					bottom = top - gap;
				}
			}

			// The text starts one gap below the background's top and is inset by the margin on the
			// left and right.
			bottom = bgImageTop;

			left = bgImageLeft + margin;
			right = left + widthAfterMargin;

			top = bottom + gap;
			bottom = top + description.getMeasuredHeight();

			description.layout(left, top, right, bottom);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec,
				final int heightMeasureSpec) {
			final int w = MeasureSpec.getSize(widthMeasureSpec);
			final int h = MeasureSpec.getSize(heightMeasureSpec);

			final Drawable drawable = bgImage.getDrawable();
			// ratio is height over width: a 400x300 drawable gives 0.75, so w = 1080 gives
			// imageWidth 810, imageHeight 607, margin 81, widthAfterMargin 648 and gap 38.
			final float ratio = (float) drawable.getIntrinsicHeight()
					/ drawable.getIntrinsicWidth();

			int imageWidth = (int) (w * 0.75f), imageHeight = (int) (imageWidth * ratio);

			final int margin = (int) (imageWidth * 0.1);
			final int widthAfterMargin = imageWidth - 2 * margin;
			final int gap = (int) (0.06 * widthAfterMargin);

			bgImage.measure(MeasureSpec.makeMeasureSpec(imageWidth,MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(imageHeight,MeasureSpec.EXACTLY));

			int ww = (int) (w * 0.3);
			// hh starts at Integer.MAX_VALUE and drops to the smallest height any visible button
			// needs at width ww, so every button fits within it. With no visible buttons it stays
			// at MAX_VALUE.
			int hh = Integer.MAX_VALUE;

			for (final ImageView btn : buttons) {
				if (btn.getVisibility() != View.GONE) {
					final Drawable btnDrawable = btn.getDrawable();
					final float btnRatio = (float) btnDrawable.getIntrinsicWidth()
							/ btnDrawable.getIntrinsicHeight();
					// btnRatio is width over height: with ww = 324, a 200x100 button gives a ratio
					// of 2 and a height of 162.
					final int tempH = (int) (ww / btnRatio);
					hh = Math.min(hh, tempH);
				}
			}

			final int wms = MeasureSpec.makeMeasureSpec(ww, MeasureSpec.AT_MOST);
			final int hms = MeasureSpec.makeMeasureSpec(hh, MeasureSpec.AT_MOST);

			for (final ImageView btn : buttons) {
				if (btn.getVisibility() != View.GONE) {
					btn.measure(wms, hms);
				}
			}

			// The text gets the background height minus both margins, one hh per button and one
			// gap above and below each button. Using the numbers above with one button: 607 - 162
			// - 162 - 76 = 207.
			final int descriptionH = imageHeight - 2 * margin - buttons.size() * hh
					- (buttons.size() + 1) * gap;
			final int descriptionW = imageWidth - 2 * margin;

			description.measure(
					MeasureSpec.makeMeasureSpec(descriptionW,MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(descriptionH,MeasureSpec.EXACTLY));

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	private final GenericDialogView popup;

	public GenericDialog(final Context context, final String txt) {
		super(context, R.style.SpadesDialog);
		popup = new GenericDialogView(context, txt);
		setContentView(popup);
	}

	/**
	 * id is a drawable resource. The button is added both to the list onMeasure and onLayout walk
	 * and to the view itself, and addView requests a new layout so the next pass makes room for
	 * it.
	 */
	public void addBtn(final int id, final android.view.View.OnClickListener listener) {
		final ImageView btn = new ImageView(getContext());

		btn.setImageResource(id);
		btn.setOnClickListener(listener);
		popup.buttons.add(btn);
		popup.addView(btn);
	}
}
