/*
 * Robolectric tests of LockerActivity and the way LockerService starts it. A screen-off broadcast
 * starts the activity with the chosen theme, which is then drawn and tapped at points given in
 * 720x1230 theme coordinates. Commands go through onCommand, and stored backgrounds and settings
 * are applied, including through newIntent. The wake lock is held while a secure keyguard is up.
 * The static helpers at the end scale theme points to frame or bitmap pixels, send taps and
 * compare colours with a small tolerance.
 */
package com.velsanex.atom.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.prinedex.theme.liveback2d.ThemeAssets;
import com.prinedex.theme.liveback2d.setting.Item;
import com.prinedex.theme.liveback2d.setting.SettingManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** The lock screen: the built-in themes shown at screen-off, their touches and commands. */
@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void screenOffShowsTheChosenThemeWhichUnlocksOnlyOnItsImage() throws Exception {
		// The lockerCls preference names the theme, which the service passes on as the theme
		// extra.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lockerCls", "default2").commit();
		// Creating the service registers its screen-off receiver, so the broadcast below starts
		// the lock screen.
		Robolectric.buildService(LockerService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("default2", intent.getStringExtra("theme"));
		LockerActivity activity = Start.lock(intent).get();

		View frame = activity.findViewById(R.id.id_keyguard_default_lock_container);
		Bitmap screen = Start.draw(activity);
		// The screenshot covers the whole frame, so scaling a theme point by the bitmap size
		// matches the frame's own scaling in touch().
		assertEquals(screen.getWidth(), frame.getWidth());
		assertEquals(screen.getHeight(), frame.getHeight());
		// default2's background and unlock image (720x1230 theme, unlock at 280,960 size 160)
		assertColor(0x3B1F3F, screen.getPixel(2, 2));
		// 360,1040 lies inside the unlock image, which spans 280 to 440 across and 960 to 1120
		// down.
		assertColor(0xD8C040, pixel(screen, 360, 1040));
		// the clock and date are redrawn on each minute tick
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));

		// Back does not finish the lock screen. A tap at 100,1040, left of the unlock image, does
		// not either; only the tap on the image does.
		activity.onBackPressed();
		touch(frame, 100, 1040);
		assertFalse(activity.isFinishing());
		touch(frame, 360, 1040);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storedBackgroundReplacesTheThemeBackground() throws Exception {
		// 72x123 is a tenth of the theme's 720x1230. The stored bitmap replaces the theme
		// background, so the corner pixel is red.
		Bitmap red = Bitmap.createBitmap(72, 123, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		new ProviderSettingAccessor(app).saveBackground("default1", red);
		LockerActivity activity = Start.lock(themed("default1")).get();
		assertColor(Color.RED, Start.draw(activity).getPixel(2, 2));
	}

	@Test
	public void newIntentAppliesSettingsAndAShortcutStartsItsApp() throws Exception {
		ActivityController<LockerActivity> controller = Start.lock(themed("default1"));
		LockerActivity activity = controller.get();
		View frame = activity.findViewById(R.id.id_keyguard_default_lock_container);
		Start.draw(activity);
		// Before any setting links shortcut1, a tap on it does nothing.
		touch(frame, 140, 1060);
		assertFalse(activity.isFinishing());

		// A setting file with one app link part whose action links shortcut1.
		Context assets = ThemeAssets.of(app, "default1/setting.xml", "<setting><section title=\"s\">"
				+ "<appLinkItem id=\"a\" title=\"a\"><appLinkPart left=\"0\" top=\"0\" src=\"x\" enable=\"true\">"
				+ "<action target=\"shortcut1\" command=\"link\"/></appLinkPart></appLinkItem></section></setting>");
		SettingManager settings = new SettingManager(assets, "default1", new ProviderSettingAccessor(app));
		assertTrue(settings.loadSetting("default1"));
		Item item = settings.getSection(0).getItem(0);
		// Saves the link for item 0, part 0 into the provider.
		settings.save(item, item.getPart(0), "app;com.example;com.example.Main");
		// also the activity's own, which its settings load may hand to the manager after this
		activity.settingManager = settings;
		activity.livebackManager.setSettingManager(settings);
		// The new intent reapplies the settings, so the next tap on shortcut1 starts
		// com.example.Main and finishes.
		controller.newIntent(themed("default1"));

		touch(frame, 140, 1060);
		assertEquals("com.example.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void commandsStartWhatTheyNameAndFinish() {
		// Each command, through the helper, must finish the activity and yields the activity it
		// started, if any.
		assertEquals(Intent.ACTION_DIAL, command("call", "dial").getAction());
		assertEquals(Calls.CONTENT_TYPE, command("call", "log").getType());
		assertEquals(Intent.ACTION_MAIN, command("message", "read").getAction());
		assertEquals(Intent.ACTION_VIEW, command("message", "write").getAction());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, command("camera", "image").getAction());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, command("camera", "video").getAction());
		assertEquals("android.settings.SETTINGS", command("settings", null).getAction());
		assertEquals("com.example/.Main", command("link", "app;com.example;com.example.Main").getComponent().flattenToShortString());
		assertEquals("http://example.com", command("link", "web;example.com").getDataString());
		assertEquals("https://example.com", command("link", "web;https://example.com").getDataString());
		// An intent link is sent as a broadcast, not started, so no activity comes back and the
		// last broadcast carries the action.
		assertNull(command("link", "intent;com.example.PING"));
		assertEquals("com.example.PING", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		// terminate and unknown commands start nothing but still finish, as the helper checks.
		assertNull(command("terminate", null));
		assertNull(command("anything", null));
		LockerActivity activity = Robolectric.buildActivity(LockerActivity.class, themed("default1")).create().get();
		// A link with null args neither finishes nor starts anything.
		activity.onCommand("link", null);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aSecureLockKeepsTheScreenOnUntilItsTimeoutAndFinishesOnceItWasPassed() throws Exception {
		// A pattern lock with a 5000 ms screen-off timeout and a keyguard in restricted input
		// mode: the wake lock taken on setup is held until that timeout passes.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		ActivityController<LockerActivity> controller = Robolectric.buildActivity(LockerActivity.class, themed("default1")).setup();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertFalse(wakeLock.isHeld());

		// While the keyguard is still restricted, resuming keeps the lock screen. Once it is
		// cleared, the next resume finishes the activity.
		controller.pause().resume();
		assertFalse(controller.get().isFinishing());
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
	}

	private static Intent themed(String theme) {
		return new Intent().putExtra("theme", theme);
	}

	/** Sends the command to a new lock screen; returns the activity it started, and checks that it finished. */
	private Intent command(String command, String arg) {
		LockerActivity activity = Robolectric.buildActivity(LockerActivity.class, themed("default1")).create().get();
		activity.onCommand(command, arg == null ? null : new Object[] { arg });
		assertTrue(command, activity.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	/** The colour as drawn from the theme's images (RGB 565, filtered) is near the expected. */
	private static void assertColor(int expected, int actual) {
		// Checks blue, green and red at shifts 0, 8 and 16, each within 7, and ignores alpha. For
		// example, 0xD8C040 against 0xDCC444 passes.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 8);
		}
	}

	/** The screen pixel at a point of the 720x1230 theme. */
	private static int pixel(Bitmap screen, int x, int y) {
		// On a 360x615 bitmap, the theme point 360,1040 becomes pixel 180,520.
		return screen.getPixel(x * screen.getWidth() / 720, y * screen.getHeight() / 1230);
	}

	/** A tap on the lock screen's frame at a point of the 720x1230 theme. */
	static void touch(View frame, int x, int y) {
		// The theme point is scaled to the frame's size in float. Down and up share one timestamp,
		// so the tap has no length.
		float fx = x * frame.getWidth() / 720f, fy = y * frame.getHeight() / 1230f;
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, fx, fy, 0));
		// an action sequence posts each next step 10 ms after the one before
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}
}
