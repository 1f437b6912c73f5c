/*
 * Returns true for every touch, so each event counts as handled and the view's own touch and click
 * handling never runs.
 */
package com.velsanex.atom.locker.settings;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {

	final LockerSelectionActivity activity;

	ConsumeTouchListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}
}
