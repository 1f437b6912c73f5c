/*
 * Makes the selected entry the locker theme. It first kills the background app of the previously
 * stored theme when that theme's package context is not this activity. It then stores the
 * selection's package and class names, switches the locker on, with its service and alarm, if a
 * theme is loaded and the locker was off, commits, and finishes the activity.
 */
package com.velsanex.atom.locker.settings;

import android.content.Intent;
import android.content.SharedPreferences;

import com.velsanex.atom.locker.LockerService;

class ApplyThemeAction implements LockerSelectionActivity.ActionItem {

	final LockerSelectionActivity activity;

	ApplyThemeAction(final LockerSelectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void perform() {
		// These defaults apply when no theme has been stored yet.
		String packageName = activity.prefs.getString("lockerPkg", activity
				.getPackageName());
		String themeName = activity.prefs.getString("lockerCls", "default1");
		ThemeEntry old = activity.repository.findTheme(packageName, themeName);
		if (old != null && old.getPackageContext(activity) != activity) {
			LockerService.killBackgroundApp(activity, old.getPackageName());
		}

		SharedPreferences.Editor editor = activity.prefs.edit();
		editor.putString("lockerPkg", activity.selectedItem.getPackageName());
		editor.putString("lockerCls", activity.selectedItem.getClassName());
		// The locker is switched on only when the activity holds a theme; otherwise only the
		// selection is saved.
		if (activity.theme != null) {
			boolean lockerOn = activity.prefs.getBoolean("lockerOn", true);
			if (!lockerOn) {
    			editor.putBoolean("lockerOn", true);
    			activity.startService(new Intent(activity, LockerService.class));
    			LockerService.scheduleAlarm(activity);
			}
		}
		// A single commit writes the theme and the lockerOn switch together, before the activity
		// closes.
		editor.commit();
		activity.finish();
	}
}
