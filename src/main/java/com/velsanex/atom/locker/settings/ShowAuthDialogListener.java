package com.velsanex.atom.locker.settings;

class ShowAuthDialogListener implements LockerSelectionActivity.ActionItem {

	final LockerSelectionActivity activity;

	ShowAuthDialogListener(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void perform() {
		activity.showDialog(4353);
	}
}
