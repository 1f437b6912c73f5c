/*
 * Drives the theme-specific rows of the settings screen and the dialogs they open, then reads back
 * what was saved through ProviderSettingAccessor under the theme name and item key. row builds
 * each row straight from the list adapter, so rows past the screen can be checked too.
 * clickForDialog taps a row and returns the dialog it opened. Values written to the store before
 * Start.launch are what the screen shows, and each dialog's OK or apply writes the chosen part
 * back. The app-link tests also add launcher activities to the package manager so the assignment
 * grid has entries.
 */
package com.velsanex.atom.locker.settings;

import static org.junit.Assert.assertEquals;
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
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velsanex.atom.locker.ProviderSettingAccessor;
import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.Start;
import com.velsanex.atom.locker.widget.AppAssignDialog;
import com.prinedex.theme.liveback2d.setting.AppLinkItem;
import com.prinedex.theme.liveback2d.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * The settings of the built-in theme default1 (assets/themes/default1/setting.xml) on the settings
 * screen: rows, dialogs and what they save through the provider. Rows 0-2 are the fixed section;
 * row 3 is the theme's section title, rows 4-9 its items, whose keys are item_0_0 .. item_0_5.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {

	/**
	 * The store is keyed by theme name and item key, the same keys the rows save under.
	 */
	private final ProviderSettingAccessor store = new ProviderSettingAccessor(RuntimeEnvironment.getApplication());

	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.id_setting_main_list);
		// A fresh view comes from the adapter rather than the list's child, and clicks act on that
		// view, so its own check and summary show the result.
		return list.getAdapter().getView(position, null, list);
	}

	private static Dialog clickForDialog(View row) {
		row.performClick();
		// The latest dialog is fetched only after the looper has run, so one shown from a posted
		// call is included.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void ok(Dialog dialog) {
		dialog.findViewById(R.id.id_selectone_dlg_ok).performClick();
		// OK has to close the dialog as well as save.
		assertTrue(!dialog.isShowing());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsScreenListsDefault1ItemsWithSavedValuesOrDefaults() throws Exception {
		// item_0_1 (date) is saved as 0 and item_0_4 (clock position) as 2; every other item keeps
		// its default.
		store.saveInt("default1", "item_0_1", 0);
		store.saveInt("default1", "item_0_4", 2);
		Activity activity = Start.launch();
		List<String> texts = Start.show(activity);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Lock screen", "Use lock screen", "Lock screen theme",
				"Theme", "Vibrate on touch", "Vibrate when a control of the lock screen is touched")));

		assertEquals("Theme", ((TextView) row(activity, 3)).getText().toString());
		String[] titles = { "Vibrate on touch", "Show date", "Shortcut buttons", "Clock", "Clock position", "Shortcut apps" };
		// Rows 4 and 5 are check items; rows 6 to 9 are image items with an icon and a summary.
		for (int i = 0; i < 2; i++) {
			View check = row(activity, 4 + i);
			assertEquals(titles[i], text(check, R.id.id_setting_checktype_title));
			assertNotNull(((ImageView) check.findViewById(R.id.id_setting_checktype_icon)).getDrawable());
			// vibrate: default 1 (nothing saved); date: saved 0
			assertEquals(i == 0, ((CheckBox) check.findViewById(R.id.id_setting_checktype_check)).isChecked());
		}
		assertEquals("Show the date under the clock", text(row(activity, 5), R.id.id_setting_checktype_desc));
		// These are the expected summaries of rows 6 to 9: option titles from saved or default
		// parts. null marks the shortcut-apps row, whose summary is hidden.
		String[] values = { "Shown", "Shown", "Bottom", null };
		for (int i = 2; i < 6; i++) {
			View item = row(activity, 4 + i);
			assertEquals(titles[i], text(item, R.id.id_setting_imagetype_title));
			assertNotNull(((ImageView) item.findViewById(R.id.id_setting_imagetype_icon)).getDrawable());
			TextView desc = (TextView) item.findViewById(R.id.id_setting_imagetype_desc);
			if (values[i - 2] == null) {
				assertEquals(View.GONE, desc.getVisibility());
			} else {
				assertEquals(values[i - 2], desc.getText().toString());
			}
		}
	}

	@Test
	public void default2HasNoSettingsAndShowsTheFixedRowsOnly() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lockerCls", "default2").commit();
		Activity activity = Start.launch();
		// With default2 there is no theme title row, only the three fixed rows.
		assertEquals(3, ((ListView) activity.findViewById(R.id.id_setting_main_list)).getAdapter().getCount());
	}

	@Test
	public void checkTextImageAndPositionItemsSaveTheChosenPart() throws Exception {
		Activity activity = Start.launch();

		// check: a tap toggles the default (on) to off and saves part 0
		View check = row(activity, 4);
		check.performClick();
		assertTrue(!((CheckBox) check.findViewById(R.id.id_setting_checktype_check)).isChecked());
		assertEquals(0, store.restoreInt("default1", "item_0_0"));

		// text: the list dialog shows the parts' titles; OK saves the checked one
		View textRow = row(activity, 6);
		Dialog dialog = clickForDialog(textRow);
		RadioGroup radios = (RadioGroup) dialog.findViewById(R.id.id_selectone_dlg_content_container);
		assertEquals("Hidden", ((TextView) radios.getChildAt(1)).getText().toString());
		// check takes a view id. The radio at index 1 reads Hidden and checking id 1 saves part 1,
		// so each radio's id equals its index.
		radios.check(1);
		ok(dialog);
		assertEquals(1, store.restoreInt("default1", "item_0_2"));
		// The row's summary shows the saved option without the list being rebuilt.
		assertEquals("Hidden", text(textRow, R.id.id_setting_imagetype_desc));

		// image: the gallery shows each option's picture; OK saves the selected one
		dialog = clickForDialog(row(activity, 7));
		Gallery gallery = (Gallery) dialog.findViewById(R.id.id_selectone_dlg_gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View preview = gallery.getAdapter().getView(i, null, gallery).findViewById(R.id.id_selectone_item_preview);
			// Every option picture in the gallery is 160 px high.
			assertEquals(160, ((ImageView) preview).getDrawable().getIntrinsicHeight());
		}
		// setSelection moves the gallery, and OK saves its selected position.
		gallery.setSelection(1);
		ok(dialog);
		assertEquals(1, store.restoreInt("default1", "item_0_3"));

		// position: the preview target follows the checked option (base 720x1280); OK saves it
		dialog = clickForDialog(row(activity, 8));
		View container = dialog.findViewById(R.id.id_selectone_dlg_container);
		// Laying the container out at 720x1280 gives the base the target margins are worked out
		// on.
		container.layout(0, 0, 720, 1280);
		radios = (RadioGroup) dialog.findViewById(R.id.id_selectone_dlg_content_container);
		// Option 2 puts the target at left 60 and top 720 on that base.
		radios.check(2);
		FrameLayout.LayoutParams target = (FrameLayout.LayoutParams)
				dialog.findViewById(R.id.id_selectone_dlg_target_item).getLayoutParams();
		assertEquals(60, target.leftMargin);
		assertEquals(720, target.topMargin);
		ok(dialog);
		assertEquals(2, store.restoreInt("default1", "item_0_4"));
	}

	@Test
	public void appLinkItemAssignsLauncherAppsToSlots() throws Exception {
		// Labels are set as nonLocalizedLabel, so the grid shows them without any package
		// resources.
		addLauncherApp("com.example.mail", "com.example.mail.Inbox", "Mail");
		addLauncherApp("com.example.maps", "com.example.maps.Map", "Maps");
		// A slot key is the item key with the slot index appended. The value is type, package and
		// class separated by semicolons.
		store.saveString("default1", "item_0_5_1", "app;com.example.maps;com.example.maps.Map");
		Activity activity = Start.launch();

		Dialog dialog = clickForDialog(row(activity, 9));
		// Apps load in the background, so waitForApps runs the looper until the pager is shown.
		waitForApps(dialog);
		ViewGroup slots = (ViewGroup) dialog.findViewById(R.id.id_setting_app_assign_contents);
		View slot1 = slots.getChildAt(0);
		// the saved app of slot 2 is restored from its part key
		assertEquals("com.example.maps.Map", AppOf(dialog, 1));

		// the grid lists the launcher apps by label: this app, Mail, Maps
		ViewPager pager = (ViewPager) dialog.findViewById(R.id.viewpager);
		GridView grid = (GridView) pager.getChildAt(0);
		assertEquals(3, grid.getAdapter().getCount());
		View mail = grid.getAdapter().getView(1, null, grid);
		assertEquals("Mail", text(mail, R.id.app_title));

		// slot 1 gets Mail; clear empties the slots; slot 1 gets Mail again; apply saves per slot
		slot1.performClick();
		// Tapping a grid app after tapping a slot fills that slot.
		mail.performClick();
		assertEquals("com.example.mail.Inbox", AppOf(dialog, 0));
		dialog.findViewById(R.id.id_setting_link_assign_clear).performClick();
		assertNull(AppOf(dialog, 0));
		assertNull(AppOf(dialog, 1));
		mail.performClick();
		dialog.findViewById(R.id.id_setting_link_assign_apply).performClick();
		assertTrue(!dialog.isShowing());
		assertEquals("app;com.example.mail;com.example.mail.Inbox", store.restoreString("default1", "item_0_5_0"));
		// A cleared slot's key is removed, so restoring it gives null.
		assertNull(store.restoreString("default1", "item_0_5_1"));
	}

	@Test
	public void appLinkSlotWithoutBackgroundTakesItsSavedPickedAndClearedApp() throws Exception {
		addLauncherApp("com.example.mail", "com.example.mail.Inbox", "Mail");
		// The theme comes from the built APK with its own setting resource. Its first item is an
		// app link whose slot has no background.
		LockerSelectionActivityTest.installTheme(false);
		// The key item_0_0_0 addresses section 0, item 0, slot 0.
		store.saveString("com.example.theme", "item_0_0_0", "app;com.example.mail;com.example.mail.Inbox");
		Activity activity = Start.launch();
		// A package context lets SettingManager read the theme's own resources; the setting xml id
		// is looked up by name in that package.
		Context theme = activity.createPackageContext("com.example.theme", 0);
		SettingManager settings = new SettingManager(theme, "com.example.theme", store);
		assertTrue(settings.loadSetting(theme.getResources().getIdentifier("setting", "xml", "com.example.theme")));
		// The dialog is built straight from the theme's item rather than through a settings row.
		Dialog dialog = new AppAssignDialog.Builder(activity).create(theme, (AppLinkItem) settings.getSection(0).getItem(0));
		dialog.show();
		waitForApps(dialog);
		assertEquals("com.example.mail.Inbox", AppOf(dialog, 0));

		dialog.findViewById(R.id.id_setting_link_assign_clear).performClick();
		assertNull(AppOf(dialog, 0));
		GridView grid = (GridView) ((ViewPager) dialog.findViewById(R.id.viewpager)).getChildAt(0);
		((ViewGroup) dialog.findViewById(R.id.id_setting_app_assign_contents)).getChildAt(0).performClick();
		grid.getAdapter().getView(1, null, grid).performClick();
		assertEquals("com.example.mail.Inbox", AppOf(dialog, 0));
	}

	private static void waitForApps(Dialog dialog) throws Exception {
		// Runs up to 50 rounds of 20 ms, about 1 s. It does not fail on timeout, so the next
		// assertion does.
		for (int i = 0; i < 50 && dialog.findViewById(R.id.viewpager).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String AppOf(Dialog dialog, int slot) {
		ViewGroup slots = (ViewGroup) dialog.findViewById(R.id.id_setting_app_assign_contents);
		// Each slot keeps its assigned app's ResolveInfo as a tag, and a missing tag means the
		// slot is empty.
		android.content.pm.ResolveInfo info = (android.content.pm.ResolveInfo) slots.getChildAt(slot).getTag(R.id.TAG_KEY_RESOLVE_INFO);
		return info == null ? null : info.activityInfo.name;
	}

	public static void addLauncherApp(String pkg, String cls, String label) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		ComponentName component = new ComponentName(pkg, cls);
		// addActivityIfNotPresent returns the ActivityInfo the shadow keeps, so setting the label
		// here changes what later queries return.
		ActivityInfo info = packages.addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(component, filter);
	}
}
