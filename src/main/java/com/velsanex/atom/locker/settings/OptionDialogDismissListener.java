package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class OptionDialogDismissListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	OptionDialogDismissListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.removeDialog(4354);
	}
}
