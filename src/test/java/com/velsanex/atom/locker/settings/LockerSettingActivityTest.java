/*
 * Checks the screen that the launcher opens: its fixed rows, its help button, and the on/off row
 * that starts and stops LockerService and its alarm. Both tests go through Start.launch, so the
 * screen's first-run work, starting the service and scheduling the alarm, is already done before
 * the first assertion.
 */
package com.velsanex.atom.locker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velsanex.atom.locker.LockerService;
import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockerSettingActivityTest {

	@Test
	public void launcherOpensSettingsWithFixedRowsAndHelp() throws Exception {
		Activity activity = Start.launch();
		assertTrue(activity instanceof LockerSettingActivity);
		List<String> texts = Start.show(activity);
		// texts.toString() is the failure message, so a missing row shows everything that was
		// actually found.
		assertTrue(texts.toString(), texts.containsAll(
				Arrays.asList("Lock screen", "Use lock screen", "Lock screen theme", "Help")));

		// Row 0 is the section title; row 1 is the on/off switch, on while "lockerOn" is unset.
		ListView list = (ListView) activity.findViewById(R.id.id_setting_main_list);
		CheckBox onOff = (CheckBox) list.getChildAt(1).findViewById(R.id.id_setting_checktype_check);
		assertTrue(onOff.isChecked());

		activity.findViewById(R.id.id_setting_main_help).performClick();
		// The help button starts HelpActivity.
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchStopsAndStartsServiceAndAlarm() throws Exception {
		Activity activity = Start.launch();
		Application app = activity.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// First run: no "lockerOn" yet, so the service and alarm are started.
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(alarms.getNextScheduledAlarm());

		View onOffRow = ((ListView) activity.findViewById(R.id.id_setting_main_list)).getChildAt(1);
		// One tap writes lockerOn as false, stops the service and cancels the alarm, leaving no
		// alarm scheduled.
		onOffRow.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lockerOn", true));
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(alarms.getNextScheduledAlarm());

		// A second tap writes true, starts the service again and schedules a new alarm.
		onOffRow.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lockerOn", false));
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(alarms.getNextScheduledAlarm());
	}
}
