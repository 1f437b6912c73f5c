package com.velsanex.atom.locker.settings;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

/**
 * A click anywhere on the row flips the checkbox. The new value is then committed, and the
 * activity's preference listener starts or stops the locker service.
 */
class CheckBoxToggleListener implements View.OnClickListener {
	final LockerSettingActivity.MainMenuAdapter owner;
	
	private final CheckBox cbCheck;
	
	CheckBoxToggleListener(LockerSettingActivity.MainMenuAdapter owner, CheckBox cbCheck) {
		this.owner = owner;
		this.cbCheck = cbCheck;
	}
	
	@Override
	public void onClick(View v) {
		boolean bChecked = cbCheck.isChecked();
		cbCheck.setChecked(!bChecked);
		SharedPreferences.Editor editor = owner.outer.preferences.edit();
		editor.putBoolean("lockerOn", !bChecked);
		editor.commit();
	}
}
