/*
 * Handles a click on an app cell, only in selection mode: it deactivates the previous cell, takes
 * the app at the index in the view's tag, notifies the listener, then marks this cell as the
 * layout's selected view.
 */
package com.velsanex.atom.locker.widget;

import android.content.pm.ResolveInfo;
import android.view.View;

class AppClickListener implements View.OnClickListener {
	final AllAppsLayout layout;
	
	AppClickListener(AllAppsLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public void onClick(View view) {
		if ( layout.selectionMode ) {
			if ( layout.selectedView != null ) {
				layout.selectedView.setActivated(false);
			}
			layout.selectedItem = (ResolveInfo)layout.apps.get((Integer)view.getTag());
			if ( layout.itemSelectedListener != null ) {
				layout.itemSelectedListener.onItemSelected(layout.selectedItem);
			}
			view.setActivated(true);
			layout.selectedView = view;
		}
	}
}
