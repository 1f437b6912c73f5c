package com.velsanex.atom.locker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockerSettingActivityTest {

	@Test
	public void launcherOpensSettingsWithFixedRowsAndHelp() throws Exception {
		Activity activity = Start.launch();
		assertTrue(activity instanceof LockerSettingActivity);
		List<String> texts = Start.show(activity);
		assertTrue(texts.toString(), texts.containsAll(
				Arrays.asList("Lock screen", "Use lock screen", "Lock screen theme", "Help")));

		// Row 0 is the section title; row 1 is the on/off switch, on while "lockerOn" is unset.
		ListView list = (ListView) activity.findViewById(R.id.id_setting_main_list);
		CheckBox onOff = (CheckBox) list.getChildAt(1).findViewById(R.id.id_setting_checktype_check);
		assertTrue(onOff.isChecked());

		activity.findViewById(R.id.id_setting_main_help).performClick();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
