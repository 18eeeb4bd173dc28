/*
 * Creates 14 BidButtons numbered 0 to 13 and places them in two rows of seven square cells.
 * onMeasure caps each button at the smaller of the per-column width and the per-row height.
 * onLayout takes button 0's measured width as the side length of every button and spreads the
 * leftover width as equal gaps.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BidView extends ViewGroup {

    private static final long BID_ANIMATION_DURATION = 500;
    private static final String TAG = BidView.class.getSimpleName();
    //The number of bid buttons
    private static final int NUMBER_OF_BID_BUTTONS = 14;
    private int bidGap = 3;
    private List<BidButton> bidButtons = new ArrayList<>(NUMBER_OF_BID_BUTTONS);

    public BidView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // The list index equals the bid, so getBidButtons().get(n) is the button for bid n.
        for (int i = 0; i <= NUMBER_OF_BID_BUTTONS - 1; i++) {
            BidButton bidButton = new BidButton(context, i);
            bidButtons.add(bidButton);
            addView(bidButton);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sw = View.MeasureSpec.getSize(widthMeasureSpec);
        int sh = View.MeasureSpec.getSize(heightMeasureSpec);

        // Example: sw 720 and sh 220 give a width of (720-21)/7=99 and a height of (220-9)/2=105.
        // The AT_MOST cap is 99.
        final int bidBtnW = (sw - (bidGap * 7)) / 7;
        final int bidBtnH = (sh - (bidGap * 3)) / 2;
        //Use the smaller measurement
        final int bidBtnWM = View.MeasureSpec.makeMeasureSpec(Math.min(bidBtnH, bidBtnW), View.MeasureSpec.AT_MOST);
        for (TextView bidBtn : bidButtons) {
            bidBtn.measure(bidBtnWM, bidBtnWM);
        }
        setMeasuredDimension(sw, sh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int width = right - left;
        TextView firstBidBtn = bidButtons.get(0);
        int bidBtnW = firstBidBtn.getMeasuredWidth();

        // Example: width 720 and side 99 give a gap of (720-693)/8=3. The start is
        // ((720-693-24)/2)+3=4, so the buttons sit at x 4, 106, 208 and so on.
        int bidHGap = (width - (bidBtnW * 7)) / (8);
        int bidT = 0;
        // The bottom uses the width, which makes every cell square.
        int bidB = bidT + bidBtnW;
        int bidL = ((width - (bidBtnW * 7) - (bidHGap * 8)) / 2) + bidHGap;

        for (int i = 0; i <= NUMBER_OF_BID_BUTTONS - 1; i++) {
            // Button 7 starts the second row: the top moves below row one by bidGap, and the left
            // edge resets.
            if (i == 7) {
                bidT = bidB + bidGap;
                bidB = bidT + bidBtnW;
                bidL = ((width - (bidBtnW * 7) - (bidHGap * 8)) / 2) + bidHGap;
            }
            int bidR = bidL + bidBtnW;

            BidButton bidButton = bidButtons.get(i);
            bidButton.layout(bidL, bidT, bidR, bidB);
            bidL += bidBtnW + bidHGap;
        }
    }

    public List<BidButton> getBidButtons() {
        return bidButtons;
    }
}
