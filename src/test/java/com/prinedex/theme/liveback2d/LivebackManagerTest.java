/*
 * Builds a LivebackManager over a FrameLayout in a bare Robolectric activity and feeds it a page
 * theme that ThemeAssets writes as fake assets. State callbacks and host commands are recorded in
 * events. The test waits on the main looper for the applied callback and starts drawing by calling
 * the TextureView's surface listener by hand. It then taps beside the unlock image and on it, and
 * checks that only the tap on it sends terminate.
 */
package com.prinedex.theme.liveback2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.prinedex.theme.themepackage.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Loads a small page theme from assets through LivebackManager the way LockerActivity does, and
 * unlocks it by touching its unlock image.
 */
@RunWith(RobolectricTestRunner.class)
public class LivebackManagerTest {

	/**
	 * The 40x40 unlock image sits at 100,200; its touchUpTrigger runs the unlock action, whose
	 * single step sends terminate to the command listener.
	 */
	private static final String SCHEME = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<liveback type=\"page\">\n"
			+ " <transition type=\"none\">\n"
			+ "  <background src=\"bg.png\">\n"
			+ "   <image name=\"unlock\" src=\"unlock.png\" left=\"100\" top=\"200\">\n"
			+ "    <touchUpTrigger><do action=\"unlock\"/></touchUpTrigger>\n"
			+ "    <action name=\"unlock\"><actionSequence><sendCommand command=\"terminate\"/></actionSequence></action>\n"
			+ "   </image>\n"
			+ "  </background>\n"
			+ " </transition>\n"
			+ "</liveback>\n";

	/**
	 * Both the state callback and the command listener append here, so one list checks the order
	 * across both.
	 */
	private final List<String> events = new ArrayList<String>();

	@Test
	public void pageThemeIsLaidOutAndUnlocksOnItsImage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);

		LivebackManager manager = new LivebackManager(activity, frame);
		manager.enable(true);
		manager.setTranslucent();
		manager.onChangeWorkspaceCount(1);
		manager.setLivebackStateCallback(new LivebackStateCallback() {
			public void onThemeLoaded(LivebackManager w) { events.add("loaded"); }
			public void onThemeApplied(LivebackManager w) { events.add("applied"); }
			public void onScreenOn(LivebackManager w) { }
			public void onScreenOff(LivebackManager w) { }
			public void onResumed(LivebackManager w) { events.add("resumed"); }
			public void onPaused(LivebackManager w) { }
		});
		ThemeManager themeManager = new ThemeManager(ThemeAssets.of(activity,
				"test/fg/liveback_info.xml", "<theme-name>Test</theme-name>\n",
				"test/fg/liveback.xml", SCHEME,
				"test/fg/bg.png", ThemeAssets.png(480, 800, Color.DKGRAY),
				"test/fg/unlock.png", ThemeAssets.png(40, 40, Color.WHITE)));
		assertTrue(themeManager.openTheme("test", "fg"));
		manager.onThemeChanged(themeManager.getThemePackage());
		manager.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) { events.add(command); }
		});

		// The theme loads off the test thread, so the test polls up to 100 times at 50 ms, about
		// five seconds, running due main-looper tasks between sleeps.
		for (int i = 0; i < 100 && !events.contains("applied"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[loaded, applied]", events.toString());

		// The view shows its surface; the drawer starts on it.
		TextureView view = (TextureView) frame.getChildAt(0);
		// Robolectric gives no real surface, so availability is simulated with a null texture at
		// the 480x800 test size; that is what brings the resumed callback.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 800);
		assertEquals("[loaded, applied, resumed]", events.toString());

		// Beside the 40x40 image nothing fires; on it the unlock command reaches the host.
		ThemeAssets.touch(manager, 95, 210);
		// 120,245 lies below the image, whose rows end at y 239.
		ThemeAssets.touch(manager, 120, 245);
		assertEquals("[loaded, applied, resumed]", events.toString());
		// 130,230 falls inside 100..139 by 200..239, so the touch-up runs the unlock action.
		ThemeAssets.touch(manager, 130, 230);
		assertEquals("[loaded, applied, resumed, terminate]", events.toString());
	}
}
