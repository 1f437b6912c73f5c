/*
 * Runs the theme chooser end to end, always reaching it the way a user does. openChooser launches
 * the settings screen, taps the theme row, builds LockerSelectionActivity from the intent that tap
 * started, and waits for loading to finish. installTheme adds a package-manager entry whose source
 * dir points at the built APK, so the chooser can read that package's resources. The chooser talks
 * to the outside through started intents, dialogs and broadcasts; the helpers fake the other side
 * and idle the main looper so the chooser's handlers run before the assertions.
 */
package com.velsanex.atom.locker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsanex.atom.locker.ProviderSettingAccessor;
import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.Start;
import com.velsanex.atom.locker.widget.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The theme chooser, opened from the settings screen's theme row. The installed theme package
 * com.example.theme is given to the package manager here, with its resources in target/theme.apk
 * (built by the pom from src/test/theme).
 */
@RunWith(RobolectricTestRunner.class)
public class LockerSelectionActivityTest {
	/**
	 * This is the package that installTheme registers; its lock activity is THEME + ".Lock".
	 */
	private static final String THEME = "com.example.theme";
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void galleryShowsBuiltInThemesWithTheirPreviewsThenInstalledThemes() throws Exception {
		// With the theme installed, the gallery holds the two built-ins plus this theme: three
		// items and three indicator children.
		installTheme(false);
		LockerSelectionActivity chooser = openChooser();
		Gallery gallery = gallery(chooser);
		assertEquals(3, gallery.getCount());
		assertEquals(3, ((ViewGroup) chooser.findViewById(R.id.id_selection_main_indicator)).getChildCount());
		// The chooser opens on the theme in use, which is default1 while nothing is stored.
		assertEquals("Default 1", text(chooser, R.id.selection_main_lock_title));

		// Item views are built straight from the adapter, so each one can be checked without
		// scrolling the gallery.
		View first = gallery.getAdapter().getView(0, null, gallery), second = gallery.getAdapter().getView(1, null, gallery);
		// Comparing the top-left pixel tells the two built-in preview backgrounds apart without
		// relying on their actual colours.
		assertNotEquals(pixel(first, R.id.id_selection_item_preview_bg), pixel(second, R.id.id_selection_item_preview_bg));
		assertNotNull(((ImageView) first.findViewById(R.id.id_selection_item_preview_fg)).getDrawable());

		// The installed theme takes its name and preview from its own package's atomlocker_* resources.
		select(chooser, 2);
		assertEquals("Example theme", text(chooser, R.id.selection_main_lock_title));
		assertNotNull(((ImageView) gallery.getSelectedView().findViewById(R.id.id_selection_item_preview_bg)).getDrawable());
		// The delete control is visible once the installed theme is selected.
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.selection_main_delete).getVisibility());
	}

	@Test
	public void reloadListsEachThemeOnceAndAnUninstalledThemeHasNoPreviews() throws Exception {
		installTheme(false);
		// The registry is a singleton that the chooser also uses. It is reset before and after
		// these calls so this test neither sees nor leaves behind a loaded list.
		ThemeRegistry.getInstance(app).reset();
		ThemeRegistry registry = ThemeRegistry.getInstance(app);
		registry.loadThemes(true, Thread.currentThread());
		// A second forced load still gives three entries, so each load replaces the list rather
		// than adding to it.
		assertEquals(3, registry.loadThemes(true, Thread.currentThread()).size());
		registry.reset();

		// The theme is uninstalled while its entry is shown.
		ThemeEntry entry = ThemeEntry.createEntry(app, THEME, THEME + ".Lock", false);
		// The package is removed after the entry is created, which shows that previews are read
		// from the package when asked for and are null once it is gone.
		shadowOf(app.getPackageManager()).removePackage(THEME);
		assertNull(entry.getPreviewBg(app));
		assertNull(entry.getPreviewFg(app));
	}

	@Test
	public void applyWritesTheSelectedThemeAndFinishesButTheThemeInUseCannotBeApplied() throws Exception {
		// No theme is installed here, so only the two built-ins are listed.
		LockerSelectionActivity chooser = openChooser();
		View apply = chooser.findViewById(R.id.id_selection_main_apply);
		// The theme in use cannot be applied again: the control reads In use and is disabled.
		assertEquals("In use", text(chooser, R.id.id_selection_main_apply_text));
		assertFalse(apply.isEnabled());

		// Selecting default2 turns the control back into Apply.
		select(chooser, 1);
		assertEquals("Apply", text(chooser, R.id.id_selection_main_apply_text));
		// Applying a built-in stores this app's package plus the built-in's name as the class, and
		// then finishes the chooser.
		apply.performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(app.getPackageName(), prefs.getString("lockerPkg", null));
		assertEquals("default2", prefs.getString("lockerCls", null));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void changeBackgroundStoresTheCroppedImageShowsItAndClearsIt() throws Exception {
		// The accessor reads the same store the chooser writes backgrounds to, keyed by theme
		// name.
		ProviderSettingAccessor store = new ProviderSettingAccessor(app);
		LockerSelectionActivity chooser = openChooser();
		View item = gallery(chooser).getSelectedView();
		assertEquals(View.VISIBLE, item.findViewById(R.id.id_selection_change_bg_text_get).getVisibility());
		// With no stored background, the change control starts a picker.
		item.findViewById(R.id.id_selection_change_bg).performClick();
		Intent pick = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked image is a 36x62 PNG filled with magenta, so its colour can be found again in
		// the preview.
		File picked = writeImage(new File(app.getCacheDir(), "picked.png"));
		// receiveResult calls the chooser's onActivityResult as if the picker had returned this
		// file's URI.
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// The cropper writes its output where the chooser asked.
		Intent crop = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		// 720 is the output width the chooser asks the cropper for.
		assertEquals(720, crop.getIntExtra("outputX", 0));
		writeImage(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
		// RESULT_OK with null data is enough, because the chooser reads the output file it named
		// itself. It then stores the image and shows it straight away.
		shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(store.hasBackground("default1"));
		assertEquals(Color.MAGENTA, pixel(item, R.id.id_selection_item_preview_bg));
		assertEquals(View.VISIBLE, item.findViewById(R.id.id_selection_change_bg_text_clear).getVisibility());

		// A stored background loads off the UI thread; the same control then clears it.
		final View stored = gallery(openChooser()).getSelectedView();
		// A fresh chooser finds the stored image but fills its preview in later, so the looper
		// runs until the drawable appears.
		idleUntil(() -> ((ImageView) stored.findViewById(R.id.id_selection_item_preview_bg)).getDrawable() != null);
		assertEquals(Color.MAGENTA, pixel(stored, R.id.id_selection_item_preview_bg));
		// The same control now clears: the store loses the background and the preview no longer
		// shows magenta.
		stored.findViewById(R.id.id_selection_change_bg).performClick();
		assertFalse(store.hasBackground("default1"));
		assertNotEquals(Color.MAGENTA, pixel(stored, R.id.id_selection_item_preview_bg));
		assertEquals(View.VISIBLE, stored.findViewById(R.id.id_selection_change_bg_text_get).getVisibility());
	}

	@Test
	public void deleteConfirmsOrAlertsForTheThemeInUseThenStartsTheUninstaller() throws Exception {
		installTheme(false);
		LockerSelectionActivity chooser = openChooser();
		// The installed theme is selected but not yet in use, so the plain confirmation message is
		// expected.
		select(chooser, 2);
		uninstall(chooser, "Uninstall this theme?");

		// Once applied, the theme is in use and the alert comes instead.
		chooser.findViewById(R.id.id_selection_main_apply).performClick();
		uninstall(openChooser(), app.getString(R.string.dlg_delete_assigned_msg));
	}

	@Test
	public void dialogButtonsShowTheTextsGivenToTheBuilder() {
		Dialog dialog = new CustomDialog.Builder(app).setTitle(R.string.dlg_delete_title)
				.setPositiveButton(R.string.delete, null).setNegativeButton(R.string.authentication, null).create();
		assertEquals("Delete", text(dialog, R.id.id_setting_custdlg_ok));
		assertEquals("Authenticate", text(dialog, R.id.id_setting_custdlg_cancel));
	}

	@Test
	public void authenticationResultComesBackByBroadcastAndOnlySuccessEnablesApply() throws Exception {
		// This time the package lists an AuthenticationService, so the theme needs authenticating
		// before it can be applied.
		installTheme(true);
		// A stored certificate never passes: the licence check has no key.
		app.getSharedPreferences(THEME, 0).edit().putString("certification", THEME).commit();
		LockerSelectionActivity chooser = openChooser();
		select(chooser, 2);
		assertEquals("Authenticate", text(chooser, R.id.id_selection_main_apply_text));
		chooser.findViewById(R.id.id_selection_main_apply).performClick();
		// OK in the dialog that Apply opened starts the theme's authentication action. The last
		// started service is checked because launching the settings screen had already started
		// LockerService.
		ShadowDialog.getLatestDialog().findViewById(R.id.id_setting_custdlg_ok).performClick();
		List<Intent> services = shadowOf(chooser).getAllStartedServices();
		assertEquals(THEME + ".action.authenticate", services.get(services.size() - 1).getAction());

		// Result 0 reports failure and leaves the control reading Authenticate; result 1 below
		// succeeds and enables Apply.
		authenticated(0);
		assertEquals("Authentication failed", text(ShadowDialog.getLatestDialog(), R.id.id_setting_custdlg_title));
		assertEquals("Authenticate", text(chooser, R.id.id_selection_main_apply_text));
		authenticated(1);
		assertEquals("Authenticated", text(ShadowDialog.getLatestDialog(), R.id.id_setting_custdlg_title));
		assertEquals("Apply", text(chooser, R.id.id_selection_main_apply_text));
		assertTrue(chooser.findViewById(R.id.id_selection_main_apply).isEnabled());
	}

	/** Installs the theme package: an activity that answers ATOM_LOCK_APP, and an AuthenticationService if asked. */
	static void installTheme(boolean authenticationService) {
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = THEME;
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = THEME;
		// The APK path lets a package context read the theme's resources. Both source dirs are set
		// so that either lookup finds it.
		pkg.applicationInfo.sourceDir = pkg.applicationInfo.publicSourceDir = new File("target/theme.apk").getAbsolutePath();
		// The service appears only in the package info; nothing in the test answers its action.
		if (authenticationService) {
			ServiceInfo service = new ServiceInfo();
			service.packageName = THEME;
			service.name = THEME + ".AuthenticationService";
			service.applicationInfo = pkg.applicationInfo;
			pkg.services = new ServiceInfo[] { service };
		}
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(pkg);
		// The lock activity and its filter make this package show up in ATOM_LOCK_APP queries.
		ComponentName lock = new ComponentName(THEME, THEME + ".Lock");
		pm.addActivityIfNotPresent(lock);
		IntentFilter filter = new IntentFilter("com.velsanex.atom.locker.intent.action.ATOM_LOCK_APP");
		filter.addCategory("com.velsanex.atom.locker.category.ATOM_LOCK_APP");
		pm.addIntentFilterForActivity(lock, filter);
	}

	/** Opens the chooser through the settings screen's theme row and waits until its themes are loaded. */
	private LockerSelectionActivity openChooser() throws Exception {
		Activity settings = Start.launch();
		((ListView) settings.findViewById(R.id.id_setting_main_list)).getChildAt(2).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		final LockerSelectionActivity chooser = Robolectric.buildActivity(LockerSelectionActivity.class, intent).setup().get();
		// The progress container turns GONE once the themes have loaded.
		idleUntil(() -> chooser.findViewById(R.id.id_selection_progress_container).getVisibility() == View.GONE);
		return chooser;
	}

	/** Deletes the selected theme through the given dialog's OK: the dialog is removed and the uninstaller starts. */
	private void uninstall(LockerSelectionActivity chooser, String message) {
		chooser.findViewById(R.id.selection_main_delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, text(dialog, R.id.id_setting_custdlg_message));
		// The dialog's id is taken before OK so it can still be looked up after the removal.
		int id = shadowOf(chooser).getLastShownDialogId();
		dialog.findViewById(R.id.id_setting_custdlg_ok).performClick();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(chooser).getDialogById(id));
		Intent delete = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The uninstaller is given the theme's package URI.
		assertEquals("package:" + THEME, delete.getDataString());
	}

	/** The theme's AuthenticationService reports its result. */
	private void authenticated(int result) {
		app.sendBroadcast(new Intent("com.velsanex.atom.locker.action.authenticate")
				.putExtra("package", THEME).putExtra("result", result));
		// Idling the main looper delivers the broadcast before the assertions that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(LockerSelectionActivity chooser, int position) {
		// false turns off animation. Idling then runs the selection listener, which updates the
		// title and the controls.
		gallery(chooser).setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: the themes and stored backgrounds load on other threads. */
	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Runs up to 500 rounds of an idle plus a 10 ms sleep, about 5 s. It returns without
		// failing, so a timeout shows up as the next assertion failing.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static File writeImage(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap image = Bitmap.createBitmap(36, 62, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.MAGENTA);
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static Gallery gallery(Activity chooser) {
		return (Gallery) chooser.findViewById(R.id.id_selection_main_gallery);
	}

	private static String text(Object root, int id) {
		// root has to be an Activity or a Dialog; anything else fails the cast.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static int pixel(View item, int id) {
		// Only pixel (0, 0) is read, and the preview must be a BitmapDrawable or the cast fails.
		return ((BitmapDrawable) ((ImageView) item.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
	}
}
