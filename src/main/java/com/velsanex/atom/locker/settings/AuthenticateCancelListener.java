/*
 * Removes the authenticate-question dialog when the user cancels it, for example with the back
 * key, so the next showing builds it fresh.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class AuthenticateCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	AuthenticateCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_QUESTION);
	}
}
