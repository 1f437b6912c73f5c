/*
 * Any button click removes the delete alert dialog; which is ignored, so every button does the
 * same, and the dialog is rebuilt next time.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class DeleteAlertDismissListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	DeleteAlertDismissListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_DELETE_ALERT);
	}
}
