package com.prinedex.theme.liveback2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.prinedex.theme.themepackage.ThemeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
		ThemeManager themeManager = new ThemeManager(themeAssets(activity));
		assertTrue(themeManager.openTheme("test", "fg"));
		manager.onThemeChanged(themeManager.getThemePackage());
		manager.setCommandListener(new LivebackEngine.CommandListener() {
			public void onCommand(String command, Object[] args) { events.add(command); }
		});

		for (int i = 0; i < 100 && !events.contains("applied"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[loaded, applied]", events.toString());

		// The view shows its surface; the drawer starts on it.
		TextureView view = (TextureView) frame.getChildAt(0);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 800);
		assertEquals("[loaded, applied, resumed]", events.toString());

		// Beside the 40x40 image nothing fires; on it the unlock command reaches the host.
		touch(manager, 95, 210);
		touch(manager, 120, 245);
		assertEquals("[loaded, applied, resumed]", events.toString());
		touch(manager, 130, 230);
		assertEquals("[loaded, applied, resumed, terminate]", events.toString());
	}

	private static void touch(LivebackManager manager, int x, int y) {
		long t = SystemClock.uptimeMillis();
		manager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		manager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes the theme as the assets of a package, and gives a context whose assets hold it.
	 */
	private static Context themeAssets(Activity activity) throws Exception {
		File apk = new File(activity.getCacheDir(), "theme.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		String dir = "assets/themes/test/fg/";
		entry(zip, dir + "liveback_info.xml", "<theme-name>Test</theme-name>\n".getBytes("UTF-8"));
		entry(zip, dir + "liveback.xml", SCHEME.getBytes("UTF-8"));
		entry(zip, dir + "bg.png", png(480, 800, Color.DKGRAY));
		entry(zip, dir + "unlock.png", png(40, 40, Color.WHITE));
		zip.close();
		ResourcesLoader loader = new ResourcesLoader();
		// Robolectric opens the given path as a package file.
		loader.addProvider(ResourcesProvider.loadFromDirectory(apk.getPath(), null));
		Context context = activity.createConfigurationContext(activity.getResources().getConfiguration());
		context.getResources().addLoaders(loader);
		return context;
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
