package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class DeleteDialogDismissListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	DeleteDialogDismissListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_DELETE_CONFIRM);
	}
}
