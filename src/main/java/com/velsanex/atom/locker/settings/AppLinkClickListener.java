/*
 * Opens the app-assignment dialog for one app link row when it is clicked. The dialog is built
 * against the active theme's context, and the settings activity receives its button callbacks.
 */
package com.velsanex.atom.locker.settings;

import android.view.View;
import android.view.ViewGroup;

import com.velsanex.atom.locker.widget.AppAssignDialog;
import com.prinedex.theme.liveback2d.setting.AppLinkItem;

class AppLinkClickListener implements View.OnClickListener {
	final LockerSettingActivity owner;
	
	private final AppLinkItem item;

	AppLinkClickListener(LockerSettingActivity owner, AppLinkItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onClick(View v) {
		AppAssignDialog.Builder builder = new AppAssignDialog.Builder(owner);
		builder.setApplyListener(owner);
		AppAssignDialog dialog = builder.create(owner.themeContext, item);

		// The layout is set before show so that the dialog opens filling the whole screen rather
		// than at its default size.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		dialog.show();
	}
}
