/*
 * Static helpers for building and sizing views. attach adds press feedback that darkens an
 * ImageView while it is touched and clears the effect on release, using one filter shared by every
 * view. The createImageView and createImageButton helpers build image views and wire this feedback
 * to them. The other methods convert between dp and pixels and size a ListView to a fixed number
 * of rows.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telreno.spades.R;

public class ViewHelper {

	/**
	 * Built the first time it is needed and then reused by every view that attach has wired up.
	 */
	private static ColorFilter COLOR_FILTER;

	public static void applyColorFilter(ImageView imageButton) {
		try {
			if (COLOR_FILTER == null) {
				// Half-opaque black. With SRC_ATOP it darkens only the image's opaque pixels.
				COLOR_FILTER = new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
			}
			if (imageButton != null) {
				imageButton.setColorFilter(COLOR_FILTER);
				imageButton.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static void attach(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView imageButton = null;
				if (v instanceof ImageView) {
					imageButton = (ImageView) v;
				}
				Drawable bg = v.getBackground();
				// Views that are not ImageViews and have no background get no feedback. A
				// non-image view with a background reaches ACTION_DOWN with a null image, which
				// applyColorFilter ignores.
				if (bg != null || imageButton != null) {
					switch (event.getAction()) {
						// pressed
						case MotionEvent.ACTION_DOWN:
							applyColorFilter(imageButton);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (imageButton != null) {
								imageButton.clearColorFilter();
							}
							v.invalidate();
							break;
					}
				}
				// Returning false leaves the event unconsumed, so click handling on the same view
				// still runs.
				return false;
			}
		});
	}

	public static ImageView createImageView(Context context, ViewGroup parent, final int resId) {
		return createImageView(context, parent, resId, null);
	}

	public static ImageView createImageView(Context context, ViewGroup parent, final int resId, final View.OnClickListener clickListener) {
		ImageView btn = new ImageView(context);
		btn.setScaleType(ImageView.ScaleType.FIT_XY);
		btn.setImageResource(resId);
		if (clickListener != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the drawable's own filter before passing the click on to the caller's
					// listener.
					if (v instanceof ImageView) {
						((ImageView) v).getDrawable().clearColorFilter();
					}
					clickListener.onClick(v);
				}
			});
			attach(btn);
		}
		parent.addView(btn);
		return btn;
	}

	public static float convertDpToPixel(Context context, float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by density relative to 160 dpi. On a 320 dpi screen the factor is 2, so 10 dp
		// gives 20 px, and convertPixelsToDp below reverses this to turn 20 px back into 10 dp.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(Context context, float px) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	public static void setListViewHeightBasedOnChildren(ListView listView, int maxRows) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View view = null;
		// Fewer items than the limit shrinks the row count, so the list is never made taller than
		// its content.
		if (listAdapter.getCount() < maxRows)
			maxRows = listAdapter.getCount();
		int totalHeight = 0;
		view = listAdapter.getView(0, view, listView);
		view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(desiredWidth, ViewGroup.MeasureSpec.UNSPECIFIED);
		// Every row is assumed to be as tall as the first one. For example, 4 rows of 50 px with a
		// 2 px divider give 200 + 2 × 3 = 206 px.
		totalHeight = maxRows * view.getMeasuredHeight();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (maxRows - 1));
		listView.setLayoutParams(params);
	}

	public static ImageView createImageView(Context context, int drawable) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(drawable);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	public static ImageButton createImageButton(Context context, int drawable) {
		ImageButton imageView = new ImageButton(context, null, 0, R.style.box_button_style);
		imageView.setClickable(true);
		imageView.setImageResource(drawable);
		// Unlike createImageView, the button always gets press feedback, even before any click
		// listener is set.
		ViewHelper.attach(imageView);
		return imageView;
	}
}
