/*
 * When the authenticate question is confirmed, removes that dialog and starts a service in the
 * selected theme's package, whose action is the package name followed by ".action.authenticate".
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;
import android.content.Intent;

class AuthenticateConfirmListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	AuthenticateConfirmListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_QUESTION);
		// Made explicit by the theme's package: the host refuses an implicit service intent.
		activity
				.startService(new Intent(activity.selectedItem.getPackageName()
						+ ".action.authenticate").setPackage(activity.selectedItem.getPackageName()));
	}
}
