/*
 * Checks ThemeAccessorActivity, which a theme package starts with a type extra and a packageName
 * extra, and which answers through its activity result and then finishes. access runs only create,
 * so all of the activity's work has to happen in onCreate. It returns the shadow so the result
 * code and result intent can be read. The tests cover what setTheme writes, which requests start
 * LockerService, and how an unknown package is refused or falls back to this app.
 */
package com.velsanex.atom.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemeAccessorActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Starts the accessor as a theme package does, and gives back its shadow once it finished. */
	private ShadowActivity access(String type, String packageName) {
		Intent intent = new Intent(app, ThemeAccessorActivity.class).putExtra("packageName", packageName);
		// Leaving type out exercises the cancelled path.
		if (type != null) {
			intent.putExtra("type", type);
		}
		// Only create is run, and the activity must already be finishing by that point.
		Activity activity = Robolectric.buildActivity(ThemeAccessorActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity);
	}

	@Test
	public void themePackageGetsAndSetsThemeAndStartsService() {
		LockerServiceTest.installTheme(app, "com.example.theme");
		ShadowActivity set = access("setTheme", "com.example.theme");
		assertEquals(Activity.RESULT_OK, set.getResultCode());
		assertTrue(set.getResultIntent().getBooleanExtra("result", false));
		assertEquals("com.example.theme.LockerActivity", prefs.getString("lockerCls", null));
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// packageName is null here because getTheme answers from the stored package, not from the
		// extra.
		assertEquals("com.example.theme", access("getTheme", null).getResultIntent().getStringExtra("packageName"));
		assertTrue(access("getState", null).getResultIntent().getBooleanExtra("result", false));
	}

	@Test
	public void unknownPackageIsRefusedAndGetThemeFallsBack() {
		ShadowActivity set = access("setTheme", "com.example.gone");
		assertFalse(set.getResultIntent().getBooleanExtra("result", true));
		// A refused package leaves lockerPkg unwritten.
		assertFalse(prefs.contains("lockerPkg"));

		// A stored package that is not installed makes getTheme answer with this app's own
		// package.
		prefs.edit().putString("lockerPkg", "com.example.gone").commit();
		assertEquals(app.getPackageName(), access("getTheme", null).getResultIntent().getStringExtra("packageName"));
	}

	@Test
	public void missingTypeIsCancelledAndOffLockerIsNotStarted() {
		ShadowActivity none = access(null, null);
		assertEquals(Activity.RESULT_CANCELED, none.getResultCode());
		// A request with no type starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("lockerOn", false).commit();
		// getState reports lockerOn as its result, and while lockerOn is false no service is
		// started.
		assertFalse(access("getState", null).getResultIntent().getBooleanExtra("result", true));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
