/*
 * Handles boot, package-replaced and package-removed broadcasts. After boot, if the locker is on
 * (the default), it starts LockerService, schedules that service's repeating alarm, and shows the
 * selected lock screen immediately. When the stored theme cannot be resolved, it falls back to the
 * built-in "default1". When this app is updated, it restarts the service. When any package is
 * fully removed, it drops the stored theme selection if that selection pointed to the package, and
 * deletes the package's rows from both provider tables.
 */
package com.velsanex.atom.locker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.velsanex.atom.locker.settings.ThemeEntry;
import com.velsanex.atom.locker.util.Logger;

public class LockerBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean isLockerOn = preferences.getBoolean("lockerOn", true);
		
		String action = intent.getAction();
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isLockerOn) {
			
			// ScreenReceiver 를 실행하여 화면이 깨어날 때마다 감지하도록 한다.
			ComponentName cName = new ComponentName(context.getPackageName(), LockerService.class.getName());
			Intent serviceIntent = new Intent().setComponent(cName);
			context.startService(serviceIntent);
			LockerService.scheduleAlarm(context);
			
			
			// 현재 패키지 이름과 디폴트 테마 이름을 가져온다? 
			String pkgName = context.getPackageName();
			// The stored selection defaults to this app's own package with class "default1". The
			// last argument tells createEntry whether the entry belongs to this app.
			String lockerPkg = preferences.getString("lockerPkg", pkgName);
			
			// 현재 ThemeEntry 를 가져온다
			ThemeEntry themeEntry = ThemeEntry.createEntry(context, lockerPkg, preferences.getString("lockerCls", "default1"), lockerPkg.equals(pkgName));
			
			// ThemeEntry 가 Null 이면 디폴트 값을 넣어준다?
			if (themeEntry == null) {
				// A selection that can no longer be resolved is overwritten with the built-in
				// default, so later screen-offs in LockerService resolve it directly.
				SharedPreferences.Editor e = preferences.edit();
				e.putString("lockerPkg", pkgName);
				e.putString("lockerCls", "default1");
				e.commit();
				
				themeEntry = ThemeEntry.createEntry(context, pkgName, "default1", true);
			}
			
			// Locker 액티비티를 띄운다.
			Intent i = new Intent();
						
			// The built-in themes "default1" and "default2" run in this app's LockerActivity,
			// which receives the name as its "theme" extra. Any other entry names an activity in
			// its own package, which is launched directly.
			if (themeEntry.getPackageName().equals(pkgName) && (themeEntry.getClassName().equals("default1") || themeEntry.getClassName().equals("default2"))) {
				i.setClassName(pkgName, pkgName+".LockerActivity");
				i.putExtra("theme", themeEntry.getClassName());	
			} else {
				i.setClassName(themeEntry.getPackageName(), themeEntry.getClassName()); 
			}
			// A receiver context is not an activity, so NEW_TASK is needed to start one.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);

		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) && isLockerOn) {
			Uri uri = intent.getData();
			String schemeSpecificPart = uri.getSchemeSpecificPart();
			// PACKAGE_REPLACED arrives for every package, so only this app's own update restarts
			// the service.
			if (schemeSpecificPart.equals( context.getPackageName())) {
				ComponentName cName = new ComponentName(context.getPackageName(), LockerService.class.getName());
				context.startService(new Intent().setComponent(cName));
			}
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			Uri data = intent.getData();
			String pkg = intent.getData().getSchemeSpecificPart();
			// A removal that is part of an update (EXTRA_REPLACING true) is ignored, so that
			// package's settings and backgrounds survive the update.
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false) {
				Logger.logState("package removed data="+data);
				ContentResolver resolver = context.getContentResolver();
				
				// The selection is cleared only when it names the removed package. Later reads
				// then fall back to the "default1" default.
				if (preferences.getString("lockerPkg", context.getPackageName()).equals(pkg)) {
					SharedPreferences.Editor e = preferences.edit();
					e.remove("lockerPkg");
					e.remove("lockerCls");
					e.commit();
				}
				
				String[] args = { pkg };
				// The "pkg=?" selection with the package name deletes that package's rows from
				// both tables.
				resolver.delete(Uri.parse("content://com.velsanex.atom.locker.provider/settings"), "pkg=?", args);
				resolver.delete(Uri.parse("content://com.velsanex.atom.locker.provider/backgrounds"), "pkg=?", args);
			}
		}
	}
}
