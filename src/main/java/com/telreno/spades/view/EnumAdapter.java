/*
 * An ArrayAdapter that shows each constant of an enum array as a radio_singlechoice row. At most
 * one row is checked: the one whose constant is the selected value given to the constructor.
 * getView lets ArrayAdapter build or recycle the row, then resets its checked state.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.telreno.spades.R;

import java.util.Arrays;

public class EnumAdapter<E extends Enum<E>> extends ArrayAdapter<E> {

	private final E[] values;
	private final E selected;

	public EnumAdapter(final Context context, final E[] values) {
		this(context, values, null);
	}

	public EnumAdapter(final Context context, final E[] values, final E selected) {
		super(context, R.layout.radio_singlechoice, Arrays.asList(values));
		this.selected = selected;
		this.values = values;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);

		if (view instanceof final CheckedTextView crView) {
			// The checked state is set in both directions because a recycled row may still be
			// checked. A null selected value leaves every row unchecked. Identity comparison works
			// here because enum constants are singletons.
			if ((selected == null) || (values[position] != selected)) {
				crView.setChecked(false);
			} else {
				crView.setChecked(true);
			}
		}

		return view;
	}
}
