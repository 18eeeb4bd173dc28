/*
 * A ViewGroup holding a heading label and a description label, styled with box_header_style and
 * box_body_style and added in that order. Its own size comes from ViewGroup's default measuring,
 * based on the parent's specs.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telreno.spades.R;

public class DecoratedBox extends ViewGroup {

	protected TextView descriptionLabel;
	protected TextView headingLabel;

	public DecoratedBox(Context context) {
		super(context);
		
		headingLabel = new TextView(context);
		headingLabel.setTextAppearance(context, R.style.box_header_style);
		addView(headingLabel); 
		
		descriptionLabel = new TextView(context);
		descriptionLabel.setTextAppearance(context, R.style.box_body_style);
		addView(descriptionLabel);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		int actualW=(int) (w*0.85);
		
		// The inherited onMeasure sets only this view's size from the incoming specs and does not
		// measure the two labels.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
