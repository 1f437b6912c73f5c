/*
 * Makes a row checkable by forwarding isChecked, setChecked and toggle to its child with id
 * id_selectone_radiotype_item_check, and toggles that child on each click.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.velsanex.atom.locker.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	public CheckableLinearLayout(Context context) {
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		Checkable view = (Checkable) findViewById(R.id.id_selectone_radiotype_item_check);
		// With no such child the row reports unchecked, and setChecked and toggle do nothing.
		return view == null ? false : view.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		Checkable view = (Checkable) findViewById(R.id.id_selectone_radiotype_item_check);
		if (view != null)
			view.setChecked(checked);
	}

	@Override
	public void toggle() {
		Checkable view = (Checkable) findViewById(R.id.id_selectone_radiotype_item_check);
		if (view != null)
			view.toggle();
	}
	
	@Override
	public boolean performClick() {
		// Toggles before the click listener runs, so the listener already sees the new state.
		toggle();
		return super.performClick();
	}
}
