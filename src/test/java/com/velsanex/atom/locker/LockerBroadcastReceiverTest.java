/*
 * Tests of the app's broadcast receivers for boot, package replacement and package removal. send()
 * finds the receivers whose manifest filters match the intent and calls onReceive on each
 * directly. Each test then checks the services, alarms and activities started, and the prefs and
 * stored rows left behind.
 */
package com.velsanex.atom.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockerBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Delivers the broadcast as Android does, to the receivers that the manifest's filters match.
	 * Robolectric's sendBroadcast drops the filters' data schemes, so package broadcasts never arrive.
	 */
	private void send(String action, String pkg) throws Exception {
		// Package broadcasts carry the package name in a URI with the package scheme. Boot passes
		// null and gets no data.
		Intent intent = new Intent(action);
		if (pkg != null) {
			intent.setData(Uri.fromParts("package", pkg, null));
		}
		// Each matching receiver is created anew by class name through its no-argument constructor
		// and gets the application as context.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsServiceAlarmAndLockScreen() throws Exception {
		// With no theme chosen, boot starts LockerService, schedules an alarm and opens the lock
		// screen on default1.
		send(Intent.ACTION_BOOT_COMPLETED, null);
		assertEquals(LockerService.class.getName(), nextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		Intent lockScreen = shadowOf(app).getNextStartedActivity();
		assertEquals("com.velsanex.atom.locker.LockerActivity", lockScreen.getComponent().getClassName());
		assertEquals("default1", lockScreen.getStringExtra("theme"));
	}

	@Test
	public void replacingRestartsServiceOnlyForOwnPackageWhileOn() throws Exception {
		// Replacing another package starts nothing. Replacing this app's own package restarts
		// LockerService.
		send(Intent.ACTION_PACKAGE_REPLACED, "com.example.theme");
		assertNull(nextStartedService());
		send(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName());
		assertEquals(LockerService.class.getName(), nextStartedService().getComponent().getClassName());

		// With lockerOn false, neither replacement nor boot starts the service or the lock screen.
		prefs.edit().putBoolean("lockerOn", false).commit();
		send(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName());
		send(Intent.ACTION_BOOT_COMPLETED, null);
		assertNull(nextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void removingThemeClearsItsPrefsAndRows() throws Exception {
		// Prefs and stored rows exist for the theme about to be removed and for default1.
		prefs.edit().putString("lockerPkg", "com.example.theme").putString("lockerCls", "com.example.theme.LockerActivity").commit();
		ProviderSettingAccessor store = new ProviderSettingAccessor(app);
		Bitmap bg = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		for (String pkg : new String[] { "com.example.theme", "default1" }) {
			store.saveString(pkg, "0:0", "app;a;b");
			store.saveBackground(pkg, bg);
		}
		send(Intent.ACTION_PACKAGE_REMOVED, "com.example.theme");
		// Removing the theme deletes its prefs, setting rows and background, while default1's
		// stay.
		assertFalse(prefs.contains("lockerPkg") || prefs.contains("lockerCls"));
		assertNull(store.restoreString("com.example.theme", "0:0"));
		assertFalse(store.hasBackground("com.example.theme"));
		assertEquals("app;a;b", store.restoreString("default1", "0:0"));
		assertTrue(store.hasBackground("default1"));
	}
}
