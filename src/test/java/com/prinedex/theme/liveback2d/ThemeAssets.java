/*
 * Provides test helpers that build theme files in memory and drive a LivebackManager. of zips the
 * given files under assets/themes/ into a temporary package in the cache directory and returns a
 * configuration context whose resources also load that package's assets. png makes solid-colour
 * images, touch sends a down and an up at one point and then runs the main looper, and draw
 * reaches the manager's private drawer by reflection.
 */
package com.prinedex.theme.liveback2d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test themes: writes a theme's files as the assets of a package and gives a context that reads them. */
public class ThemeAssets {

	/**
	 * files are pairs of a path under themes/ and its content (a String or a byte[]), e.g.
	 * "test/fg/liveback.xml", scheme.
	 */
	public static Context of(Context context, Object... files) throws Exception {
		File apk = File.createTempFile("theme", ".apk", context.getCacheDir());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// The loop steps by two, since files[i] is the path and files[i + 1] its content; an odd
		// count throws on the last index.
		for (int i = 0; i < files.length; i += 2) {
			byte[] data = files[i + 1] instanceof String ? ((String) files[i + 1]).getBytes("UTF-8") : (byte[]) files[i + 1];
			ZipEntry entry = new ZipEntry("assets/themes/" + files[i]);
			// Stored, not compressed, so that openFd can open it (videos).
			CRC32 crc = new CRC32();
			crc.update(data);
			// A STORED entry must carry its size and CRC before putNextEntry, or ZipOutputStream
			// rejects it, hence the CRC32 pass over data.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		zip.close();
		ResourcesLoader loader = new ResourcesLoader();
		// Robolectric opens the given path as a package file.
		loader.addProvider(ResourcesProvider.loadFromDirectory(apk.getPath(), null));
		Context themed = context.createConfigurationContext(context.getResources().getConfiguration());
		themed.getResources().addLoaders(loader);
		return themed;
	}

	public static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality argument and is lossless, so the exact pixel colour survives
		// decoding, which the pixel checks in the tests depend on.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static void touch(LivebackManager manager, int x, int y) {
		long t = SystemClock.uptimeMillis();
		manager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		manager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the touch posted to the main looper before returning, so callers can check
		// the results at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the manager's current page on the canvas as its drawer draws it on the screen (here a TextureView gives no canvas). */
	public static void draw(LivebackManager manager, Canvas canvas) throws Exception {
		Field drawer = LivebackManager.class.getDeclaredField("drawer");
		drawer.setAccessible(true);
		((ActionDrawer) drawer.get(manager)).drawOldPage(canvas, null);
	}
}
