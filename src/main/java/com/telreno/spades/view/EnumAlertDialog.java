/*
 * A dialog in the SpadesDialog style that lists enum values through an EnumAdapter, with the
 * selected value checked. The constructor creates the adapter before EnumDialogView, and
 * createViews reads that outer field. The content view measures its ListView at most as large as
 * the space offered, then centres it.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telreno.spades.R;

import java.util.ArrayList;
import java.util.List;

public class EnumAlertDialog <E extends Enum<E>> extends Dialog{
	
	class EnumDialogView extends ViewGroup {

		private TextView headerText;
		private ListView listView;
		private final List<ImageView> buttons = new ArrayList<ImageView>();
		private View background;

		public EnumDialogView(final Context context, final String txt) {
			super(context);
			
			createViews(context);
		}

		private void createViews(final Context context) {
			listView = new ListView(context);
			// enumAdapter is the enclosing dialog's field, and it must already be assigned when
			// this view is constructed.
			listView.setAdapter(enumAdapter);
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(listView);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec) {
			final int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
			final int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			final int widthMs = MeasureSpec.makeMeasureSpec(screenWidth,MeasureSpec.AT_MOST);
			final int heightMs = MeasureSpec.makeMeasureSpec(screenHeight,MeasureSpec.AT_MOST);
			
			listView.measure(widthMs,heightMs);
			
			final int lvw = listView.getMeasuredWidth();
			final int lvh = listView.getMeasuredHeight();
			
			// The inherited measure gives this view the full space from the specs, while the list
			// keeps the smaller size measured above.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(final boolean changed, final int l, final int t,
				final int r, final int b) {
			
			final int height = b - t;
			final int width = r - l;
			
			final int lvw = listView.getMeasuredWidth();
			final int lvh = listView.getMeasuredHeight();
			
			// The list is centred in this view: with a width of 1000 and a list width of 600, left
			// = l + 200.
			final int left = l + (width - lvw) / 2;
			final int top = t + (height - lvh) / 2;
			final int right = left + lvw;
			final int bottom = top + lvh;
			
			listView.layout(left, top, right, bottom);
			
		}
		
	}

	final EnumAdapter<E> enumAdapter;

	public EnumAlertDialog(final Context context,final E[] values, final E selected) {
		super(context, R.style.SpadesDialog);

		// This must come before the EnumDialogView is created below, because that view hands this
		// adapter to its ListView.
		enumAdapter = new EnumAdapter<E>(context, values, selected);

		final EnumDialogView popup = new EnumDialogView(context, "hi");
		setContentView(popup);
	}
}
