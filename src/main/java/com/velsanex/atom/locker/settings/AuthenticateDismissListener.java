/*
 * Removes the authenticate-question dialog when its dismissing button is pressed, whichever button
 * it was, and starts nothing.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class AuthenticateDismissListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	AuthenticateDismissListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_QUESTION);
	}
}
