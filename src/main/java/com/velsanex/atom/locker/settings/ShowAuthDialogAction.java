/*
 * An action item that opens the activity's managed authentication-question dialog; showDialog has
 * the activity build that dialog from its id.
 */
package com.velsanex.atom.locker.settings;

class ShowAuthDialogAction implements LockerSelectionActivity.ActionItem {

	final LockerSelectionActivity activity;

	ShowAuthDialogAction(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void perform() {
		activity.showDialog(LockerSelectionActivity.DIALOG_AUTHENTICATE_QUESTION);
	}
}
