/*
 * When cancelled, removes the authentication-success dialog, so the next showDialog for that id
 * builds it anew instead of reusing the kept one.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;

class AuthSuccessCancelListener implements DialogInterface.OnCancelListener {

	final LockerSelectionActivity activity;

	AuthSuccessCancelListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dlg) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_SUCCESS);
	}
}
