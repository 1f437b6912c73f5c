/*
 * Same as the confirm path but for the delete alert dialog: removes it, asks the system to
 * uninstall the selected package through a "package:" URI, and sets needsReload before the outcome
 * is known.
 */
package com.velsanex.atom.locker.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UninstallPackageListener implements DialogInterface.OnClickListener {

	final LockerSelectionActivity activity;

	UninstallPackageListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.removeDialog(LockerSelectionActivity.DIALOG_DELETE_ALERT);

		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:"
				+ activity.selectedItem.getPackageName()));
		activity.startActivity(intent);

		activity.needsReload = true;
	}
}
