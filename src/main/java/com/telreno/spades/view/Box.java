/*
 * Base for cards built from an inflated layout, play_box unless another layout id is given.
 * Subclasses find their widgets inside view.
 */
package com.telreno.spades.view;

import android.view.View;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

public abstract class Box {
    protected final View view;
    protected final SRActivity activity;

    protected Box(SRActivity activity) {
        this(activity, R.layout.play_box);
    }

    protected Box(SRActivity activity, int layoutId) {
        this.activity = activity;
        // The null root means the layout's top-level layout params are not applied until the view
        // is added to a parent.
        view = activity.getLayoutInflater().inflate(layoutId, null);
    }

    public View getView() {
        return view;
    }
}
