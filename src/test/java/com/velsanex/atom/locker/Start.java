/*
 * Serves as a runnable walk-through and also as a helper library: the other tests call launch,
 * show and draw to open and inspect screens. The order in start matters. launch opens the launcher
 * activity, whose startup starts LockerService. screenOff then builds that service from the intent
 * it takes off the shadow's started-service queue, and only after that sends screen off. lock
 * waits for the theme's view to appear and calls its surface listener by hand. draw paints the
 * theme's page separately, because the TextureView draws nothing in software.
 */
package com.velsanex.atom.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinedex.theme.liveback2d.ThemeAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program under Robolectric, its host here: launches the activity that the manifest
 * names as MAIN/LAUNCHER, writes a PNG of the screen into target/screens/ and prints its texts.
 * Then the screen goes off: the service that the settings screen started gets ACTION_SCREEN_OFF,
 * and the lock screen it starts is written and printed the same way.
 * Surefire skips it by default; run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Launching has to come first, because it starts the service that screenOff later takes
		// from the queue.
		Activity activity = launch();
		for (String text : show(activity)) {
			System.out.println(text);
		}
		LockerActivity locker = screenOff();
		// theme is a field of LockerActivity, read here only to label the output.
		System.out.println("Lock screen, theme " + locker.theme + ":");
		for (String text : show(locker)) {
			System.out.println(text);
		}
	}

	/** Runs the started service and delivers ACTION_SCREEN_OFF to it as Android would; shows the lock screen it starts. */
	public static LockerActivity screenOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getNextStartedService pops the intent that the launched activity passed to startService.
		// Building the service with that intent and calling startCommand hands it the same intent.
		// create runs before the broadcast below.
		Robolectric.buildService(LockerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling delivers the broadcast, which puts the lock activity's intent into the
		// started-activity queue.
		shadowOf(Looper.getMainLooper()).idle();
		return lock(shadowOf(app).getNextStartedActivity()).get();
	}

	/** Sets up LockerActivity with the intent and waits until its theme is loaded and shown on its surface. */
	public static ActivityController<LockerActivity> lock(Intent intent) throws Exception {
		// setup runs create, start, postCreate, resume and visible, so the layout holding the lock
		// container exists afterwards.
		ActivityController<LockerActivity> controller = Robolectric.buildActivity(LockerActivity.class, intent).setup();
		ViewGroup frame = (ViewGroup) controller.get().findViewById(R.id.id_keyguard_default_lock_container);
		// The theme's view is added later, so the loop runs up to 100 rounds of a 50 ms sleep plus
		// a looper idle, about 5 s in all, waiting for the first child. If no child arrives,
		// getChildAt(0) gives null and the next line throws.
		for (int i = 0; i < 100 && frame.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		TextureView view = (TextureView) frame.getChildAt(0);
		// In software rendering no SurfaceTexture ever becomes available. The listener is
		// therefore called by hand with a null texture and the frame's laid-out size.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, frame.getWidth(), frame.getHeight());
		return controller;
	}

	/** Launches the MAIN/LAUNCHER activity that the package manager finds in the manifest. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name comes from the resolved MAIN/LAUNCHER component. asSubclass throws
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lays out and draws the activity's window into target/screens/, and returns its visible texts. */
	public static List<String> show(Activity activity) throws Exception {
		Bitmap bitmap = draw(activity);
		// The path is relative to the working directory, and mkdirs does nothing if the directory
		// already exists.
		File dir = new File("target/screens");
		dir.mkdirs();
		// Files are named after the activity class, so showing the same class twice overwrites the
		// earlier PNG.
		File file = new File(dir, activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		List<String> texts = new ArrayList<String>();
		// Texts are gathered depth-first from the decor view down, in child order.
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	/** Lays out and draws the activity's window at the screen's size. */
	public static Bitmap draw(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// EXACTLY specs force the decor view to the display's full size, which matches the bitmap
		// it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (activity instanceof LockerActivity) {
			// A TextureView draws only with hardware rendering: the theme's page is drawn here.
			ThemeAssets.draw(((LockerActivity) activity).livebackManager, canvas);
		}
		return bitmap;
	}

	/**
	 * Stops at any view that is not VISIBLE, so texts inside an INVISIBLE or GONE parent are left
	 * out even when the child itself is visible. Empty TextViews add nothing, and Buttons and
	 * other TextView subclasses are counted as text.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
