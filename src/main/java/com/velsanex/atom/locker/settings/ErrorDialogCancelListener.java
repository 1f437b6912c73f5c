package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	ErrorDialogCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.removeDialog(4357);
	}
}
