/*
 * When cancelled, removes the delete confirmation dialog, so the next showDialog for that id
 * builds it anew instead of reusing the kept one.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class DeleteConfirmCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	DeleteConfirmCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dlg) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_DELETE_CONFIRM);
	}
}
