/*
 * Any button click removes the authentication-failure dialog; which is ignored, so every button
 * does the same, and the dialog is rebuilt next time.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class AuthFailDismissListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	AuthFailDismissListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_FAIL);
	}
}
