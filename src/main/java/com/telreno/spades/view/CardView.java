/*
 * An ImageView for one card code, such as "SA" or "H10". The code is a suit letter followed by a
 * rank. A static map turns each code into its drawable. Selection adds a highlight background with
 * 2-pixel padding, and unselecting removes both.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.widget.ImageView;

import com.telreno.spades.R;

import java.util.HashMap;
import java.util.Map;

public class CardView extends ImageView {

    /**
     * Built once when the class loads and shared by all cards. It holds 56 distinct codes.
     */
    private static final Map<String, Integer> CARD_DRAWABLES = createDrawableMap();
    private final String card;
    private boolean cardSelected;


    public CardView(Context context, String card) {
        super(context);
        this.card = card;
        final Integer cardR = CARD_DRAWABLES.get(card);
        // A code that is not in the map leaves the view with no image, but it still keeps its card
        // string.
        if (cardR != null) {
            setImageResource(cardR);
        }
    }

    public void selectCard() {
        setBackgroundResource(R.drawable.card_selection);
        cardSelected = true;
        // The padding leaves a 2-pixel strip of the selection background showing around the card
        // image, like a border.
        setPadding(2, 2, 2, 2);
    }
    public boolean isCardSelected() {
        return cardSelected;
    }

    public void unSelectCard() {
        // Does nothing when the card is not selected, so calling it again has no effect.
        if (cardSelected) {
            setPadding(0, 0, 0, 0);
            setBackgroundResource(0);
            cardSelected = false;
        }
    }

    public String getCard() {
        return card;
    }

    public boolean isSpades() {
        // Any code starting with "S" counts, including the extra codes SB, SS, SL and SH.
        return card.startsWith("S");
    }

    /**
     * Each suit gets A, K, Q, J and 10 down to 2 (13 codes). Spades has four extra codes, for 56
     * in total.
     */
    private static Map<String, Integer> createDrawableMap() {
        Map<String, Integer> cardDrawables = new HashMap<>();
        cardDrawables.put("SA", R.drawable.sa);
        cardDrawables.put("SK", R.drawable.sk);
        cardDrawables.put("SQ", R.drawable.sq);
        cardDrawables.put("SJ", R.drawable.sj);
        cardDrawables.put("S10", R.drawable.s10);
        cardDrawables.put("S9", R.drawable.s9);
        cardDrawables.put("S8", R.drawable.s8);
        cardDrawables.put("S7", R.drawable.s7);
        cardDrawables.put("S6", R.drawable.s6);
        cardDrawables.put("S5", R.drawable.s5);
        cardDrawables.put("S4", R.drawable.s4);
        cardDrawables.put("S3", R.drawable.s3);
        cardDrawables.put("S2", R.drawable.s2);
        cardDrawables.put("SB", R.drawable.sb);
        cardDrawables.put("SS", R.drawable.ss);
        cardDrawables.put("SL", R.drawable.sl);
        cardDrawables.put("SH", R.drawable.sh);

        cardDrawables.put("CA", R.drawable.ca);
        cardDrawables.put("CK", R.drawable.ck);
        cardDrawables.put("CQ", R.drawable.cq);
        cardDrawables.put("CJ", R.drawable.cj);
        cardDrawables.put("C10", R.drawable.c10);
        cardDrawables.put("C9", R.drawable.c9);
        cardDrawables.put("C8", R.drawable.c8);
        cardDrawables.put("C7", R.drawable.c7);
        cardDrawables.put("C6", R.drawable.c6);
        cardDrawables.put("C5", R.drawable.c5);
        cardDrawables.put("C4", R.drawable.c4);
        cardDrawables.put("C3", R.drawable.c3);
        cardDrawables.put("C2", R.drawable.c2);

        cardDrawables.put("HA", R.drawable.ha);
        cardDrawables.put("HK", R.drawable.hk);
        cardDrawables.put("HQ", R.drawable.hq);
        cardDrawables.put("HJ", R.drawable.hj);
        cardDrawables.put("H10", R.drawable.h10);
        cardDrawables.put("H9", R.drawable.h9);
        cardDrawables.put("H8", R.drawable.h8);
        cardDrawables.put("H7", R.drawable.h7);
        cardDrawables.put("H6", R.drawable.h6);
        cardDrawables.put("H5", R.drawable.h5);
        cardDrawables.put("H4", R.drawable.h4);
        cardDrawables.put("H3", R.drawable.h3);
        cardDrawables.put("H2", R.drawable.h2);

        cardDrawables.put("DA", R.drawable.da);
        cardDrawables.put("DK", R.drawable.dk);
        cardDrawables.put("DQ", R.drawable.dq);
        cardDrawables.put("DJ", R.drawable.dj);
        cardDrawables.put("D10", R.drawable.d10);
        cardDrawables.put("D9", R.drawable.d9);
        cardDrawables.put("D8", R.drawable.d8);
        cardDrawables.put("D7", R.drawable.d7);
        cardDrawables.put("D6", R.drawable.d6);
        cardDrawables.put("D5", R.drawable.d5);
        cardDrawables.put("D4", R.drawable.d4);
        cardDrawables.put("D3", R.drawable.d3);
        cardDrawables.put("D2", R.drawable.d2);

        cardDrawables.put("SS", R.drawable.ss);
        cardDrawables.put("SL", R.drawable.sl);
        cardDrawables.put("SH", R.drawable.sh);
        cardDrawables.put("SB", R.drawable.sb);
        return cardDrawables;
    }
}
