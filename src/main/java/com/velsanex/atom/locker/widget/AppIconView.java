/*
 * Shows or hides the child with id app_selected whenever the cell's activation changes, so the
 * grid's setActivated calls display a selection mark.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.velsanex.atom.locker.R;

public class AppIconView extends LinearLayout {

	public AppIconView(Context context) {
		super(context);
	}

	public AppIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		findViewById(R.id.app_selected).setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
	}
}
