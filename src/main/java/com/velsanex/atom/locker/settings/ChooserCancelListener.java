package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class ChooserCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	ChooserCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dlg) {
		activity.removeDialog(4355);
	}
}
