/*
 * Fills a radio group with one inflated radio button per label, giving each button its index as
 * its view id so that a checked id maps back to the label's position.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velsanex.atom.locker.R;

public class ItemSelectorView extends RadioGroup {

	public ItemSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent(CharSequence[] content) {
		// Null or empty content leaves the group unchanged; otherwise the buttons are added after
		// any already present.
		if (content == null || content.length == 0)
			return;

		Context context = getContext();
		Resources resources = context.getResources();

		for (int i = 0; i < content.length; i++) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			RadioButton radio = (RadioButton) inflater.inflate(
					R.layout.checked_radio_button, null);
			radio.setId(i);
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only buttons after the first get the top margin, which spaces them without
			// offsetting the first.
			if (i != 0) {
				lp.topMargin = resources
						.getDimensionPixelSize(R.dimen.dlg_radio_button_marginTop);
			}

			radio.setLayoutParams(lp);
			radio.setText(content[i]);
			addView(radio);
		}
	}
}
