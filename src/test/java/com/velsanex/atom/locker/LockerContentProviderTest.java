/*
 * Tests of the settings and background storage behind ProviderSettingAccessor, saving and
 * restoring per package. Row counts are read through the provider's content URIs to show that
 * saves update a row in place and null deletes it.
 */
package com.velsanex.atom.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockerContentProviderTest {
	private final ProviderSettingAccessor store = new ProviderSettingAccessor(RuntimeEnvironment.getApplication());

	private int rows(String table) {
		// Queries the whole table with no projection or selection and returns the count before
		// closing the cursor.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.velsanex.atom.locker.provider/" + table), null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void settingsAreSavedUpdatedAndDeletedPerPackage() {
		// A missing int reads as -1.
		assertEquals(-1, store.restoreInt("default1", "0:0"));
		store.saveInt("default1", "0:0", 2);
		// A second save to the same package and key updates the row, so 3 is read back.
		store.saveInt("default1", "0:0", 3);
		store.saveInt("com.example.theme", "0:0", 1);
		assertEquals(3, store.restoreInt("default1", "0:0"));
		assertEquals(1, store.restoreInt("com.example.theme", "0:0"));

		store.saveString("default1", "1:0", "app;a;b");
		store.saveString("default1", "1:0", "app;c;d");
		assertEquals("app;c;d", store.restoreString("default1", "1:0"));
		// Three rows: default1 0:0, default1 1:0 and the other package's 0:0.
		assertEquals(3, rows("settings"));
		// Saving null deletes the row, leaving 2.
		store.saveString("default1", "1:0", null);
		assertNull(store.restoreString("default1", "1:0"));
		assertEquals(2, rows("settings"));
	}

	@Test
	public void backgroundIsStoredReplacedAndCleared() {
		assertFalse(store.hasBackground("default1"));
		store.saveBackground("default1", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The second save replaces the first, so one row holds the 4x3 red bitmap.
		store.saveBackground("default1", red);
		assertTrue(store.hasBackground("default1"));
		assertEquals(1, rows("backgrounds"));
		Bitmap loaded = store.loadBackground("default1");
		assertEquals(4, loaded.getWidth());
		assertEquals(Color.RED, loaded.getPixel(1, 1));
		// Saving null clears the background.
		store.saveBackground("default1", null);
		assertFalse(store.hasBackground("default1"));
	}
}
