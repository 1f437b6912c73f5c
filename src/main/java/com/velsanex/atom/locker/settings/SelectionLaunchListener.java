/*
 * Opens the theme selection screen when the main menu's selection row is clicked, starting it from
 * the activity that owns the adapter.
 */
package com.velsanex.atom.locker.settings;

import android.content.Intent;
import android.view.View;

class SelectionLaunchListener implements View.OnClickListener {
	final LockerSettingActivity.MainMenuAdapter owner;

	SelectionLaunchListener(LockerSettingActivity.MainMenuAdapter owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent(owner.outer.getApplicationContext(), LockerSelectionActivity.class);
		owner.outer.startActivity(i);
	}	
}
