/*
 * Handles a click anywhere on the row: it flips the checkbox and saves the Item kept in the
 * checkbox's tag through that item's own manager.
 */
package com.velsanex.atom.locker.settings;

import android.view.View;
import android.widget.CheckBox;

import com.prinedex.theme.liveback2d.setting.Item;

class CheckItemToggleListener implements View.OnClickListener {
	final LockerSettingActivity activity;
	private final CheckBox checkBox;

	CheckItemToggleListener(final LockerSettingActivity activity,
			final CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(final View v) {
		boolean checked = checkBox.isChecked();
		checkBox.setChecked(!checked);
		Item item = (Item) checkBox.getTag();
		// checked is the state before the flip, so a box that was checked saves 0 and an unchecked
		// one saves 1.
		item.getManager().save(item, checked ? 0 : 1);
	}
}
