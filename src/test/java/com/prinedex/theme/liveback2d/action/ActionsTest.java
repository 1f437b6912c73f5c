package com.prinedex.theme.liveback2d.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.ActionDrawer;
import com.prinedex.theme.liveback2d.LivebackEngine;
import com.prinedex.theme.liveback2d.LivebackManager;
import com.prinedex.theme.liveback2d.ThemeAssets;
import com.prinedex.theme.themepackage.ThemeManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Action sequences in a complex theme whose page "main" holds an image "box" at (100,100): how
 * they run over time while paused and suspended.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	private final List<String> commands = new ArrayList<String>();
	private LivebackManager manager;
	private ActionDrawer drawer;

	/** Loads the theme through LivebackManager as LockerActivity does, with body after the box. */
	private void load(String body) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		manager = new LivebackManager(activity, frame);
		manager.enable(true);
		manager.onChangeWorkspaceCount(1);
		manager.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) {
				commands.add(command);
			}
		});
		ThemeManager themes = new ThemeManager(ThemeAssets.of(activity, "t/fg/liveback_info.xml", "<theme-name>T</theme-name>",
				"t/fg/bg.png", ThemeAssets.png(480, 800, Color.DKGRAY), "t/fg/red.png", ThemeAssets.png(40, 40, Color.RED),
				"t/fg/liveback.xml", "<liveback type=\"complex\"><transition type=\"none\"><background page=\"main\"/></transition>"
						+ "<page name=\"main\" src=\"bg.png\"><image name=\"box\" src=\"red.png\" left=\"100\" top=\"100\"/>"
						+ body + "</page></liveback>"));
		assertTrue(themes.openTheme("t", "fg"));
		manager.onThemeChanged(themes.getThemePackage());
		for (int i = 0; i < 100 && frame.getChildCount() == 0; i++) {
			Thread.sleep(50);
			later(0);
		}
		((TextureView) frame.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 800);
		Field field = LivebackManager.class.getDeclaredField("drawer");
		field.setAccessible(true);
		drawer = (ActionDrawer) field.get(manager);
		later(0);
	}

	/** Moves the clock on ms by ms; a running timed action reposts itself at once, so tasks run one by one. */
	private void later(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long i = 0; i <= ms; i++) {
			if (i > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			for (int j = 0; j < 100 && !looper.isIdle(); j++) looper.runOneTask();
		}
	}

	@After
	public void release() {
		if (manager != null) manager.onTerminate();
		later(0);
	}

	/** An instant trigger on the target that runs the steps as a scheme named after the target. */
	private static String onLoad(String target, String steps) {
		return "<instantTrigger><do target=\"" + target + "\" action=\"" + target + "\"/></instantTrigger><action name=\"" + target
				+ "\"><actionSequence>" + steps + "</actionSequence></action>";
	}

	@Test
	public void waitPausedTwiceKeepsItsRemainder() throws Exception {
		load(onLoad("main", "<wait duration=\"1000\"/><sendCommand command=\"late\"/>"));
		for (int i = 0; i < 2; i++) {
			later(200);
			manager.onPause();
			later(500);
			manager.onResume();
		}
		later(500);
		assertEquals("[]", commands.toString());
		later(200);
		assertEquals("[late]", commands.toString());
	}

	@Test
	public void movePausedThenSuspendedGoesOnWhereItStopped() throws Exception {
		load(onLoad("box", "<move left=\"300\" top=\"100\" duration=\"1000\"/>"));
		Actioner box = drawer.getScheduler().findActioner("box");
		later(200);
		manager.onPause();
		later(500);
		// The screen is paused, a pause action suspends the box's tasks, then both end.
		box.startTasks();
		manager.onResume();
		box.resetTasks();
		later(100);
		assertEquals(160, box.getItem().getX());
	}

	@Test
	public void pageChangeWithoutDurationTurnsAtOnce() throws Exception {
		load(onLoad("main", "<changePage toPage=\"second\" effect=\"none\"/>") + "</page><page name=\"second\" src=\"bg.png\">"
				+ onLoad("second", "<sendCommand command=\"second\"/>"));
		assertEquals("[second]", commands.toString());
	}
}
