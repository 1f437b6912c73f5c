/*
 * Drives LockerService under Robolectric by sending it system broadcasts, then checks which
 * activity it starts, what it writes back to the default shared preferences and how long it holds
 * a wake lock. Each test first builds the service and runs create. The send helper then broadcasts
 * each action in turn and runs the main looper after each one, so every receiver call is done
 * before the next action goes out. The preference keys lockerPkg, lockerCls and lockerOn set up
 * each case. installTheme is shared with ThemeAccessorActivityTest, so both tests register a theme
 * package the same way.
 */
package com.velsanex.atom.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
	/**
	 * Robolectric gives each test a fresh application, so preferences and settings written by one
	 * test do not carry into the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Installs a theme package whose <pkg>.LockerActivity answers the ATOM_LOCK_APP query. */
	static void installTheme(Context context, String pkg) {
		ComponentName activity = new ComponentName(pkg, pkg + ".LockerActivity");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
		// This is the same action and category pair that LockerSelectionActivityTest.installTheme
		// registers for its theme's lock activity.
		IntentFilter filter = new IntentFilter("com.velsanex.atom.locker.intent.action.ATOM_LOCK_APP");
		filter.addCategory("com.velsanex.atom.locker.category.ATOM_LOCK_APP");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/**
	 * Every broadcast carries the same link extra, so a browse action always has a page to
	 * remember. The result is only the next activity started once all actions are sent, or null if
	 * none was started. Activities started earlier and not taken stay queued in the shadow.
	 */
	private Intent send(String... actions) {
		for (String action : actions) {
			app.sendBroadcast(new Intent(action).putExtra("link", "http://localhost/news"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void screenOffStartsBuiltInLockerAndHoldsWakeLockForTimeout() {
		// default2 is a built-in theme name, so the service starts this app's own LockerActivity
		// and passes the name as the theme extra.
		prefs.edit().putString("lockerCls", "default2").commit();
		// The wake lock is held for this 5000 ms screen-off timeout, as the idleFor call below
		// checks.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);
		// startCommand runs onStartCommand the way the system would after startService.
		Robolectric.buildService(LockerService.class).create().startCommand(0, 1);
		Intent started = send(Intent.ACTION_SCREEN_OFF);
		assertEquals(new ComponentName(app, "com.velsanex.atom.locker.LockerActivity"), started.getComponent());
		assertEquals("default2", started.getStringExtra("theme"));
		// The shadow power manager's latest wake lock is taken to be the one the service acquired
		// on screen off.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Advancing the main looper clock by exactly the timeout runs the delayed release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertFalse(wakeLock.isHeld());

		// With a lock pattern set the lock screen still starts, but the screen may go off.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 1);
		assertEquals("default2", send(Intent.ACTION_SCREEN_OFF).getStringExtra("theme"));
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void screenOffStartsThemePackageOrResetsUnknownOne() {
		installTheme(app, "com.example.theme");
		// The stored package and class name the installed theme's activity, so that component is
		// started instead of the built-in one.
		prefs.edit().putString("lockerPkg", "com.example.theme").putString("lockerCls", "com.example.theme.LockerActivity").commit();
		Robolectric.buildService(LockerService.class).create();
		assertEquals(new ComponentName("com.example.theme", "com.example.theme.LockerActivity"),
				send(Intent.ACTION_SCREEN_OFF).getComponent());

		// Only the package is changed, to one the package manager does not know. The service falls
		// back to default1 and writes both keys back, so lockerCls no longer names the theme's
		// class.
		prefs.edit().putString("lockerPkg", "com.example.gone").commit();
		assertEquals("default1", send(Intent.ACTION_SCREEN_OFF).getStringExtra("theme"));
		assertEquals(app.getPackageName(), prefs.getString("lockerPkg", null));
		assertEquals("default1", prefs.getString("lockerCls", null));
	}

	@Test
	public void screenOffShowsNothingDuringCallOrWhenOff() {
		Robolectric.buildService(LockerService.class).create();
		// A ringing call makes the service start nothing. The state is set back to idle so that
		// the second case tests only lockerOn.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(send(Intent.ACTION_SCREEN_OFF));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// While lockerOn is unset the other tests see the locker as on; false turns it off.
		prefs.edit().putBoolean("lockerOn", false).commit();
		assertNull(send(Intent.ACTION_SCREEN_OFF));
	}

	@Test
	public void browseLinkOpensAtNextUnlockOnly() {
		Robolectric.buildService(LockerService.class).create();
		// With no browse action received first, an unlock opens nothing.
		assertNull(send(Intent.ACTION_USER_PRESENT));
		// The browse broadcast only stores the link extra that send attaches. The USER_PRESENT
		// that follows opens that link as an ACTION_VIEW.
		Intent opened = send("com.velsanex.atom.locker.ACTION_BROWSE", Intent.ACTION_USER_PRESENT);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/news", opened.getDataString());
		// The link is used once, so a second unlock starts nothing.
		assertNull(send(Intent.ACTION_USER_PRESENT));
	}
}
