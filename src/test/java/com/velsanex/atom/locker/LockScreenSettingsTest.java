/*
 * Robolectric tests that the default1 lock screen takes its look and behaviour from settings
 * stored through ProviderSettingAccessor, also when those settings load after the theme. lock()
 * starts the activity and runs the main looper until the theme is applied and the SettingManager
 * has sections. element() reads the private drawer of LivebackManager by reflection to reach a
 * named component, and vibrated() polls the shadow vibrator. Actioner statics are reset before and
 * after every test, because a test may leave its lock screen undestroyed and a saved setting can
 * clear the vibrate flag.
 */
package com.velsanex.atom.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;

import com.prinedex.theme.liveback2d.ActionDrawer;
import com.prinedex.theme.liveback2d.Component;
import com.prinedex.theme.liveback2d.LivebackManager;
import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.setting.SettingManager;
import com.velsanex.atom.locker.settings.ThemeSettingsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The lock screen of default1 (fg/liveback.xml, 720x1230: clock at 60,160, date, shortcut1 at 80,1000
 * and shortcut2, both 120x120) applies the settings saved for it (setting.xml, keys
 * item_0_0 .. item_0_5_1), also when they finish loading after the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenSettingsTest {

	/**
	 * A link value in app;package;activity form, the same form the link command turns into an
	 * explicit component.
	 */
	private static final String MAIL = "app;com.example.mail;com.example.mail.Inbox";

	private final ProviderSettingAccessor store = new ProviderSettingAccessor(RuntimeEnvironment.getApplication());

	@Before
	@After
	public void resetEngineStatics() {
		// names resolved by lock screens that a test leaves undestroyed, and the vibrate flag (on by default)
		Actioner.clearCache();
		// An Actioner with a null item is used only to set the static vibrate flag back to true.
		new Actioner(null).applyAttribute(null, "vibrator", new String[] { "true" });
	}

	/** Starts the lock screen of default1 and waits until both the theme and its settings are applied. */
	private static LockerActivity lock() throws Exception {
		LockerActivity activity = Start.lock(new Intent().putExtra("theme", "default1")).get();
		// Up to 100 rounds of 50 ms, ending once the theme is applied and the settings have at
		// least one section.
		for (int i = 0; i < 100 && !(activity.themeApplied && activity.settingManager.getSectionCount() > 0); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more sleep and idle lets work posted just as both conditions became true run before
		// the asserts.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.themeApplied);
		return activity;
	}

	private static Component element(LockerActivity activity, String name) throws Exception {
		// drawer is private, so reflection reads it. Its scheduler resolves an element by name,
		// and the element's item is the Component whose place and visibility the tests check.
		Field drawer = LivebackManager.class.getDeclaredField("drawer");
		drawer.setAccessible(true);
		ActionDrawer actionDrawer = (ActionDrawer) drawer.get(activity.livebackManager);
		return (Component) actionDrawer.getScheduler().findActioner(name).getItem();
	}

	/** The length of the last vibration, after waiting a little for the vibrate action's own thread. */
	private static long vibrated(LockerActivity activity) throws Exception {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrate action runs on its own thread, so this waits up to 20 rounds of 10 ms for a
		// nonzero length. A result of 0 means nothing vibrated in that time.
		for (int i = 0; i < 20 && shadowOf(vibrator).getMilliseconds() == 0; i++) Thread.sleep(10);
		return shadowOf(vibrator).getMilliseconds();
	}

	@Test
	public void savedSettingsChangeTheLockScreen() throws Exception {
		// Four saved values: two item indices, a third item set to 2, and the Mail link for slot
		// one.
		ThemeSettingsTest.addLauncherApp("com.example.mail", "com.example.mail.Inbox", "Mail");
		store.saveInt("default1", "item_0_0", 0);
		store.saveInt("default1", "item_0_1", 0);
		store.saveInt("default1", "item_0_4", 2);
		store.saveString("default1", "item_0_5_0", MAIL);
		LockerActivity activity = lock();
		// shortcut1 shows the app's icon instead of the theme's own image
		Bitmap own = BitmapFactory.decodeStream(activity.getAssets().open("themes/default1/fg/shortcut1.png"));
		Bitmap screen = Start.draw(activity);
		int drawn = screen.getPixel(140 * screen.getWidth() / 720, 1060 * screen.getHeight() / 1230);
		assertTrue(Math.abs(Color.red(drawn) - Color.red(own.getPixel(60, 60))) > 64);
		assertTrue(!element(activity, "date").isVisible());
		assertEquals(60, element(activity, "clock").getX());
		// The clock keeps its X of 60 but sits at 720 rather than its own 160, so a saved choice
		// moved it.
		assertEquals(720, element(activity, "clock").getY());
		assertTrue(!Actioner.isVibratorEnabled());
		assertEquals(MAIL, element(activity, "shortcut1").getScheduler().getExtra());

		// A tap on shortcut1 starts the Inbox activity and finishes. No vibration follows, since
		// the vibrate setting was turned off.
		LockerActivityTest.touch(activity.findViewById(R.id.id_keyguard_default_lock_container), 140, 1060);
		assertEquals("com.example.mail.Inbox", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(0, vibrated(activity));

		// Settings that finish loading after the theme still reach it.
		store.saveInt("default1", "item_0_1", 1);
		activity.settingManager = new SettingManager(activity, "default1", store);
		Thread loader = new Thread(new SettingLoadTask(activity));
		loader.start();
		loader.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(element(activity, "date").isVisible());
	}

	@Test
	public void unsavedItemsTakeTheirDefaultPartAndAClearedSlotLinksNothing() throws Exception {
		ThemeSettingsTest.addLauncherApp("com.example.mail", "com.example.mail.Inbox", "Mail");
		// Saving null clears the slot-one row, so only item_0_5_1 holds the link.
		store.saveString("default1", "item_0_5_0", MAIL);
		store.saveString("default1", "item_0_5_0", null);
		store.saveString("default1", "item_0_5_1", MAIL);
		LockerActivity activity = lock();

		// defaults: vibrate on, date shown, clock at Top (its own place)
		assertTrue(Actioner.isVibratorEnabled());
		assertTrue(element(activity, "date").isVisible());
		assertEquals(60, element(activity, "clock").getX());
		assertEquals(160, element(activity, "clock").getY());
		// a part's key holds its own slot: slot 2 links shortcut2 only
		assertNull(element(activity, "shortcut1").getScheduler().getExtra());
		assertEquals(MAIL, element(activity, "shortcut2").getScheduler().getExtra());

		Start.draw(activity);
		// shortcut1 has no extra, so the tap starts nothing and the screen stays.
		LockerActivityTest.touch(activity.findViewById(R.id.id_keyguard_default_lock_container), 140, 1060);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(!activity.isFinishing());
		// touching unlock vibrates (on by default) and unlocks
		LockerActivityTest.touch(activity.findViewById(R.id.id_keyguard_default_lock_container), 360, 1060);
		assertEquals(30, vibrated(activity));
		assertTrue(activity.isFinishing());
	}
}
