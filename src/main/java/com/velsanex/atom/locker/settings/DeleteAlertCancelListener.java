/*
 * When cancelled, removes the delete alert dialog, so the next showDialog for that id builds it
 * anew instead of reusing the kept one.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class DeleteAlertCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	DeleteAlertCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_DELETE_ALERT);
	}
}
