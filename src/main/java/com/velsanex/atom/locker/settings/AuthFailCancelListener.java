/*
 * When cancelled, removes the authentication-failure dialog, so the next showDialog for that id
 * builds it anew instead of reusing the kept one.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class AuthFailCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	AuthFailCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dlg) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_FAIL);
	}
}
