/*
 * Draws a speech bubble: a filled rounded rectangle with a triangular pointer aimed at a given
 * point, holding one TextView child. setTextBound builds the outline path and stores the
 * rectangle, and onLayout and onDraw both read those values, so it must be called before the view
 * is first laid out or drawn. The child is measured with the bubble's own specs and then placed
 * inside the rectangle with a 5 px inset. Callers change the text through setText or reach the
 * TextView directly through getTextView.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telreno.spades.R;

public class SpeechBubble extends ViewGroup {
	private RectF textBound;
	private Path path;
	private Paint calloutPaint;
	private TextView textView;
	private PointF pointF;


	public SpeechBubble(Context context) {
		super(context);
		initPaint(context);
	}

	public SpeechBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public SpeechBubble(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint(context);
	}

	/**
	 * Rebuilds the path on every call by joining a three-point pointer to a round rectangle that
	 * shares the same corner radius. The point is taken as being above, below, left of or right of
	 * the box, tested in that order, and the rectangle is only stored here, not copied.
	 */
	public void setTextBound(RectF textBound, PointF pointF, int radius) {
		this.textBound = textBound;
		this.pointF = pointF;

		path = new Path();
		path.setFillType(Path.FillType.WINDING);

		// The point counts as above only if it is more than one radius above the top edge. For
		// example, with top 100 and radius 10, a point at y 50 passes (90 > 50), but y 95 does not
		// and falls through to the below and side tests. Any point that passes none of the first
		// three tests, including one inside the box, gets a right-hand pointer.
		if(textBound.top - radius > pointF.y) {
			//We are at bottom so arrow comes from top
			if(pointF.x < textBound.left + radius) {
				path.moveTo(textBound.left + radius, textBound.top);
				path.lineTo(pointF.x, pointF.y);
				path.lineTo(textBound.left, textBound.top + radius);
				path.addRoundRect(textBound, radius, radius, Path.Direction.CCW);
			} else if(pointF.x > textBound.right - radius) {
				path.moveTo(textBound.right - radius, textBound.top);
				path.lineTo(pointF.x, pointF.y);
				path.lineTo(textBound.right, textBound.top + radius);
				path.addRoundRect(textBound, radius, radius, Path.Direction.CW);
			} else {
				// For a middle pointer the base is two radii wide and centred on the point's x.
				// With x 120 and radius 10 it runs from 110 to 130 along the top edge.
				path.moveTo(pointF.x - radius, textBound.top);
				path.lineTo(pointF.x, pointF.y);
				path.lineTo(pointF.x + radius, textBound.top);
				path.addRoundRect(textBound, radius, radius, Path.Direction.CW);
			}
		} else if(textBound.bottom < pointF.y) {
			//We are at top, so arrow comes from bottom
			if(pointF.x < textBound.left + radius) {
				path.moveTo(textBound.left + radius, textBound.bottom);
				path.lineTo(pointF.x, pointF.y);
				path.lineTo(textBound.left, textBound.bottom - radius);
				path.addRoundRect(textBound, radius, radius, Path.Direction.CW);
			} else if(pointF.x > textBound.right - radius) {
				path.moveTo(textBound.right - radius, textBound.bottom);
				path.lineTo(pointF.x, pointF.y);
				path.lineTo(textBound.right, textBound.bottom - radius);
				path.addRoundRect(textBound, radius, radius, Path.Direction.CCW);
			} else {
				path.moveTo(pointF.x - radius, textBound.bottom);
				path.lineTo(pointF.x, pointF.y);
				path.lineTo(pointF.x + radius, textBound.bottom);
				path.addRoundRect(textBound, radius, radius, Path.Direction.CCW);
			}
		} else if(pointF.x < textBound.left) {
			//We are at right, so arrow comes from left
			path.moveTo(textBound.left, pointF.y - radius);
			path.lineTo(pointF.x, pointF.y);
			path.lineTo(textBound.left, pointF.y + radius);
			path.addRoundRect(textBound, radius, radius, Path.Direction.CW);
		} else {
			//We are at left, so arrow comes from right
			path.moveTo(textBound.right, pointF.y - radius);
			path.lineTo(pointF.x, pointF.y);
			path.lineTo(textBound.right, pointF.y + radius);
			path.addRoundRect(textBound, radius, radius, Path.Direction.CW);
		}

		path.close();
	}

	public void setText(String txt) {
		textView.setText(txt);
	}

	private void initPaint(Context context) {
		// A ViewGroup skips onDraw by default, so without this the bubble path would never be
		// painted.
		setWillNotDraw(false);

		calloutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calloutPaint.setStyle(Paint.Style.FILL);
		calloutPaint.setColor(Color.rgb(245, 245, 220));
		calloutPaint.setShadowLayer(0, 10, 10, Color.BLACK);

		textView = new TextView(context);
		textView.setTextAppearance(context, R.style.SpeachBubbleText);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setText("this is loong text testing the value of this asdfby adsbyasd fbasdfy asdb. this is loong text testing the value of this asdfby adsbyasd fb.");
		addView(textView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textView.measure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The layout bounds passed in are ignored and the child is placed by textBound alone. For
		// a box of (0, 0, 200, 100) the text occupies (5, 5, 195, 95).
		textView.layout((int)textBound.left+5, (int)textBound.top+5, (int)textBound.right - 5, (int)textBound.bottom-5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bubble is painted first, so the child TextView, which is drawn later in
		// dispatchDraw, appears on top of it.
		canvas.drawPath(path, calloutPaint);
		super.onDraw(canvas);
	}

	public TextView getTextView() {
		return textView;
	}
}
