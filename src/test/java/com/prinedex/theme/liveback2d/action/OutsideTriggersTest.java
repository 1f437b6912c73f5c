/*
 * Robolectric tests for triggers whose data comes from outside the theme package. The data arrives
 * in three ways: JSON written to the app's files dir or cached in default preferences, a JSON
 * asset that counts only while the host reports its external resource ready, and badge counts from
 * a bound launcher service. Each test builds a page theme through show(), which ties a
 * LivebackManager to a FrameLayout and records every engine command into events. waitFor then runs
 * the main looper until the theme is applied. Tests tap the image at 50,50 and compare the
 * recorded command list, where "terminate" comes from the shared UNLOCK action.
 */
package com.prinedex.theme.liveback2d.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.LivebackEngine;
import com.prinedex.theme.liveback2d.LivebackManager;
import com.prinedex.theme.liveback2d.LivebackStateCallback;
import com.prinedex.theme.liveback2d.ThemeAssets;
import com.prinedex.theme.themepackage.ThemeManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Triggers fed from outside the theme: remote JSON in the files dir, external JSON assets switched
 * on by the host, and the launcher's badge counts. Each sits on a 100x100 image at the top left.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideTriggersTest {

	/**
	 * The unlock action reused by every JSON trigger here: its one sequence sends the terminate
	 * command with no param, which the listener records as the bare word "terminate".
	 */
	private static final String UNLOCK = "{\"name\":\"unlock\",\"actionSequences\":[[{\"action\":\"sendCommand\",\"command\":\"terminate\"}]]}";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Commands in the order received, formatted by the listener as the name alone when args is
	 * null, else name:first arg, so a call with args {3} becomes "call:3".
	 */
	private final List<String> events = new ArrayList<String>();
	private LivebackManager manager;
	/**
	 * Set only by onThemeApplied. waitFor polls it, so no touch is sent before the theme is drawn.
	 */
	private boolean applied;

	/** Loads and shows a page theme as LockerActivity does; triggers go into its image, files beside it. */
	private void show(String triggers, Object... files) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		// The caller's files come first and the theme's own files are appended. The list
		// alternates path and content, as the literal pairs show.
		List<Object> all = new ArrayList<Object>(Arrays.asList(files));
		// The triggers string is spliced inside the sky image, so every trigger is bound to the
		// 100x100 blue image at 0,0. That is why a tap at 50,50 reaches them.
		all.addAll(Arrays.asList("test/fg/liveback_info.xml", "<theme-name>Test</theme-name>\n",
				"test/fg/bg.png", ThemeAssets.png(480, 800, Color.DKGRAY),
				"test/fg/sky.png", ThemeAssets.png(100, 100, Color.BLUE),
				"test/fg/liveback.xml", "<liveback type=\"page\"><transition type=\"none\"><background src=\"bg.png\">"
						+ "<image name=\"sky\" src=\"sky.png\" left=\"0\" top=\"0\">" + triggers + "</image>"
						+ "</background></transition></liveback>"));
		Context context = ThemeAssets.of(activity, all.toArray());
		manager = new LivebackManager(context, frame);
		manager.enable(true);
		manager.onChangeWorkspaceCount(1);
		// Registered before onThemeChanged, so an apply reported during or right after that call
		// still sets applied.
		manager.setLivebackStateCallback(new LivebackStateCallback() {
			public void onThemeLoaded(LivebackManager w) { }
			public void onThemeApplied(LivebackManager w) { applied = true; }
			public void onScreenOn(LivebackManager w) { }
			public void onScreenOff(LivebackManager w) { }
			public void onResumed(LivebackManager w) { }
			public void onPaused(LivebackManager w) { }
		});
		ThemeManager themeManager = new ThemeManager(context);
		// The theme's name and part match the test/fg/ prefix of the asset paths above.
		assertTrue(themeManager.openTheme("test", "fg"));
		manager.onThemeChanged(themeManager.getThemePackage());
		manager.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) {
				events.add(args == null ? command : command + ":" + args[0]);
			}
		});
		// Waits for applied only. The first child of the frame is a TextureView, and its surface
		// is then reported as 480x800, the size of bg.png.
		waitFor(null);
		((TextureView) frame.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 800);
	}

	/** Runs the main looper until the theme is applied and the preference key, if any, is set. */
	private void waitFor(String key) throws InterruptedException {
		// At most 100 rounds of a 50 ms sleep plus a main-looper idle, about 5 s in all. The loop
		// ends early once applied is set and, when a key is given, the preference holds it. A
		// timeout does not fail here; the asserts that follow do.
		for (int i = 0; i < 100 && !(applied && (key == null || prefs.contains(key))); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The remote trigger's JSON is already in the files dir. Its changeImage names image/$rain,
	 * which nothing resolves yet.
	 */
	@Test
	public void remoteTriggerArmsWhenItsImageHasArrived() throws Exception {
		// An outside downloader has written the JSON; the image of its changeImage is still missing.
		Files.write(new File(app.getFilesDir(), "json.txt").toPath(), ("{\"trigger\":{\"type\":\"touchUpTrigger\",\"do\":[{\"action\":\"unlock\"}]},\"actions\":["
				+ "{\"name\":\"rain\",\"actionSequences\":[[{\"action\":\"changeImage\",\"toImage\":\"image/$rain\",\"cache\":\"true\"}]]}," + UNLOCK + "]}").getBytes());
		// The remoteTrigger named weather picks up json.txt and caches it under the weather_data
		// preference, for which the next line waits.
		show("<remoteTrigger name=\"weather\" url=\"http://weather\"/>");
		waitFor("weather_data");
		// The cached JSON still carries the unresolved image/$rain reference.
		assertTrue(prefs.getString("weather_data", "").contains("image/$rain"));
		ThemeAssets.touch(manager, 50, 50);
		// With its image missing, the trigger is not armed, so the tap sends nothing.
		assertEquals("[]", events.toString());

		// The image arrives, then the preference that names it; the poller's next tick arms the trigger.
		Files.write(new File(app.getFilesDir(), "rain.png").toPath(), ThemeAssets.png(10, 10, Color.GRAY));
		// The preference mapping image/$rain to rain.png is written only after the file exists, so
		// whatever reads the mapping finds the file.
		prefs.edit().putString("image/$rain", "rain.png").commit();
		// One second of main-looper time lets the poller tick, which arms the trigger before the
		// next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ThemeAssets.touch(manager, 50, 50);
		assertEquals("[terminate]", events.toString());
	}

	/**
	 * A cached copy with a current timestamp and no image to wait for.
	 */
	@Test
	public void remoteTriggerFromFreshCacheWithNothingPendingArmsAtOnce() throws Exception {
		prefs.edit().putString("weather_data", "{\"trigger\":{\"type\":\"touchUpTrigger\",\"do\":[{\"action\":\"unlock\"}]},\"actions\":[" + UNLOCK + "]}")
				.putLong("weather_timestamp", System.currentTimeMillis()).commit();
		// No waitFor("weather_data") is needed here, since the data is already in preferences when
		// the theme loads.
		show("<remoteTrigger name=\"weather\" url=\"http://weather\"/>");
		ThemeAssets.touch(manager, 50, 50);
		assertEquals("[terminate]", events.toString());
	}

	/**
	 * Date and time ranges whose end comes before their start wrap: 3/20 to 3/10 runs through the
	 * new year, and 22:00 to 6:30 runs through midnight.
	 */
	@Test
	public void dateAndTimeTriggersFromJsonWrapPastTheirEnd() throws Exception {
		// As remote and external JSON gives them: 20 March to 10 March wraps the year, 22:00 to 6:30 midnight.
		DateTrigger date = (DateTrigger) Trigger.create(null, "dateTrigger");
		assertTrue(date.loadActions(new JSONObject("{from:'3/20',to:'3/10'}")));
		// isInRange takes month then day. 3/5 lies before the end 3/10, 1/1 lies after the wrap
		// through the new year, and 3/15 lies between end and start, so only it is out.
		assertTrue(date.isInRange(3, 5));
		assertTrue(date.isInRange(1, 1));
		assertFalse(date.isInRange(3, 15));
		TimeTrigger time = (TimeTrigger) Trigger.create(null, "timeTrigger");
		assertTrue(time.loadActions(new JSONObject("{from:'22:0',to:'6:30'}")));
		// A fresh Time with only the hour set. Hour 3 falls between 22:00 and 6:30 across
		// midnight; hour 12 does not.
		Time at = new Time();
		at.hour = 3;
		assertTrue(time.isWithin(at));
		at.hour = 12;
		assertFalse(time.isWithin(at));
	}

	/**
	 * The external JSON is a theme asset under the given path, holding two entries: a touch
	 * trigger that switches the state to on, and a state trigger on that state that unlocks.
	 */
	@Test
	public void externalTriggersRunWhileTheHostHasTheResourceReady() throws Exception {
		show("<externalTrigger name=\"ext\" path=\"themes/test/fg/ext.json\"/>", "test/fg/ext.json", "{\"data\":["
				+ "{\"trigger\":{\"type\":\"touchUpTrigger\",\"do\":[{\"action\":\"on\"}]},\"actions\":[{\"name\":\"on\",\"actionSequences\":[[{\"action\":\"changeState\",\"toState\":\"on\"}]]}]},"
				+ "{\"trigger\":{\"type\":\"stateTrigger\",\"state\":\"on\",\"do\":[{\"action\":\"unlock\"}]},\"actions\":[" + UNLOCK + "]}]}");
		ThemeAssets.touch(manager, 50, 50);
		// Before the host marks the resource ready, the nested triggers stay inactive and the tap
		// sends nothing.
		assertEquals("[]", events.toString());

		// Touched, the nested touch trigger changes the state, on which the nested state trigger unlocks.
		manager.setExternalResourceReady(true);
		ThemeAssets.touch(manager, 50, 50);
		assertEquals("[terminate]", events.toString());

		// Once the resource is marked not ready again, a further tap adds nothing, so the list
		// still holds one terminate.
		manager.setExternalResourceReady(false);
		ThemeAssets.touch(manager, 50, 50);
		assertEquals("[terminate]", events.toString());
	}

	/**
	 * A fake launcher badge service answers one transaction by broadcasting both badge counts,
	 * phone 3 and message 5.
	 */
	@Test
	public void badgeTriggersAskTheLauncherAndFireOnItsCounts() throws Exception {
		// The launcher's badge service, asked to rebroadcast, sends both counts.
		final List<Integer> requests = new ArrayList<Integer>();
		Binder launcher = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				// Rejects transactions not written for the IBadgeService interface, then records
				// the transaction code so the test can count requests.
				data.enforceInterface("com.prinedex.badge.IBadgeService");
				requests.add(code);
				app.sendBroadcast(new Intent("NLAUNCHER_BADGE_COUNT_CHANGED_PHONE").putExtra("badge_count", 3));
				app.sendBroadcast(new Intent("NLAUNCHER_BADGE_COUNT_CHANGED_MESSAGE").putExtra("badge_count", 5));
				reply.writeNoException();
				return true;
			}
		};
		// The service is registered with an intent filter on the interface's action, and binding
		// to its component returns the fake binder.
		ComponentName service = new ComponentName("launcher", "launcher.BadgeService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.prinedex.badge.IBadgeService"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, launcher);
		// Two system triggers, one per badge, each sending a command whose param is the badge
		// count of sky turned to a string.
		show("<systemTrigger type=\"badgeCall\"><do action=\"call\"/></systemTrigger>"
				+ "<systemTrigger type=\"badgeMessage\"><do action=\"message\"/></systemTrigger>"
				+ "<action name=\"call\"><actionSequence><sendCommand command=\"call\" param=\"TOSTRING(BADGECALL(sky))\"/></actionSequence></action>"
				+ "<action name=\"message\"><actionSequence><sendCommand command=\"message\" param=\"TOSTRING(BADGEMESSAGE(sky))\"/></actionSequence></action>");
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one request with the first call code, so both badge triggers share one
		// rebroadcast request.
		assertEquals("[" + Binder.FIRST_CALL_TRANSACTION + "]", requests.toString());
		// Each count reaches only its own trigger, in broadcast order: call gets 3 and message
		// gets 5.
		assertEquals("[call:3, message:5]", events.toString());
	}
}
