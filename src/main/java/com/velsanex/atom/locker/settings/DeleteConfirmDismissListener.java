/*
 * Any button click removes the delete confirmation dialog; which is ignored, so every button does
 * the same, and the dialog is rebuilt next time.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class DeleteConfirmDismissListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	DeleteConfirmDismissListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_DELETE_CONFIRM);
	}
}
