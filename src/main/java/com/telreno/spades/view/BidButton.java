/*
 * A TextView that shows one bid number. It starts hidden and switches between the normal and
 * selected background drawables while recording its selection in buttonSelected. BidView creates
 * one per bid from 0 to 13.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.telreno.spades.R;

public class BidButton extends TextView {

    private final int bid;
    private boolean buttonSelected;

    public BidButton(Context context, int bid) {
        super(context);
        this.bid = bid;
        setText(String.valueOf(bid));
        setBackgroundResource(R.drawable.bid_normal);
        setTextAppearance(context, R.style.BidButton);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Starts GONE, so it takes no space until someone makes it visible.
        setVisibility(GONE);
    }

    public void selectBid() {
        buttonSelected = true;
        setBackgroundResource(R.drawable.bid_selected);
    }

    public void unSelectBid() {
        buttonSelected = false;
        setBackgroundResource(R.drawable.bid_normal);
    }

    public int getBid() {
        return bid;
    }

    public boolean isButtonSelected() {
        return buttonSelected;
    }
}
