/*
 * Keeps the lockerOn preference equal to the checkbox it toggles, using the settings activity's
 * preferences through the adapter's outer reference.
 */
package com.velsanex.atom.locker.settings;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

/**
 * A click anywhere on the row flips the checkbox. The new value is then committed, and the
 * activity's preference listener starts or stops the locker service.
 */
class LockerOnToggleListener implements View.OnClickListener {
	final LockerSettingActivity.MainMenuAdapter owner;
	
	private final CheckBox checkBox;
	
	LockerOnToggleListener(LockerSettingActivity.MainMenuAdapter owner, CheckBox checkBox) {
		this.owner = owner;
		this.checkBox = checkBox;
	}
	
	@Override
	public void onClick(View v) {
		// The state is read before the flip, so the value written below, !checked, is the box's
		// new state.
		boolean checked = checkBox.isChecked();
		checkBox.setChecked(!checked);
		SharedPreferences.Editor editor = owner.outer.preferences.edit();
		editor.putBoolean("lockerOn", !checked);
		// commit writes synchronously and returns only when the value is stored.
		editor.commit();
	}
}
