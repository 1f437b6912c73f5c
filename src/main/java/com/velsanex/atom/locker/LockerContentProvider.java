/*
 * Stores settings and backgrounds per package in SQLite and exposes them through two content URIs,
 * matched to codes 1 and 2. onCreate opens a database named "settings" at version 1, which holds
 * both tables. Each operation picks its table by the matched code, passes the caller's selection
 * through unchanged, and notifies observers only when rows change. Any other URI does nothing:
 * query and insert return null, and delete and update return 0.
 */
package com.velsanex.atom.locker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velsanex.atom.locker.util.Logger;

public class LockerContentProvider extends ContentProvider {
	private static Uri settingsUri = Uri.parse("content://com.velsanex.atom.locker.provider/settings");
	private static Uri backgroundsUri = Uri.parse("content://com.velsanex.atom.locker.provider/backgrounds");
	/**
	 * Code 1 is the settings table and code 2 is the backgrounds table. Any other path, including
	 * one with an appended row id, gives NO_MATCH.
	 */
	private static UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.velsanex.atom.locker.provider", "settings", 1);
		uriMatcher.addURI("com.velsanex.atom.locker.provider", "backgrounds", 2);
	}
	
	/**
	 * One writable database is opened in onCreate and used by every operation for the provider's
	 * lifetime.
	 */
	private SQLiteDatabase database = null;
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables key rows by the pkg column. Settings hold text setting/value pairs, and
			// backgrounds hold a blob value.
			db.execSQL("create table settings(_id integer primary key autoincrement, pkg text, setting text, value text)");
			db.execSQL("create table backgrounds(_id integer primary key autoincrement, pkg text, value blob)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deleted = 0;

		if (uriMatcher.match(uri) == 1) {
			deleted = database.delete("settings", selection, selectionArgs);
			
			if (deleted > 0) {
		    	// Observers of the requested URI are notified only when at least one row was
		    	// removed.
		    	getContext().getContentResolver().notifyChange(uri, null);
			}
		} else if (uriMatcher.match(uri) == 2) {
			deleted = database.delete("backgrounds", selection, selectionArgs);
			
			if (deleted > 0) {
		    	getContext().getContentResolver().notifyChange(uri, null);
			}
			
		}
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri uriResult = null;
		long id = -1;
		
		if (uriMatcher.match(uri) == 1) {
			Logger.logState("[LockerContentProvider]insert uri="+uri+" values="+values);
			id = database.insert("settings", null, values);
			// SQLite insert returns -1 on failure. A settings insert returns its row URI, for
			// example settings/7 for id 7. A backgrounds insert notifies the base URI but always
			// returns null, even on success.
			if (id > 0) {
				uriResult = ContentUris.withAppendedId(settingsUri, id);
		    	getContext().getContentResolver().notifyChange(uriResult, null);
			}
		} else if (uriMatcher.match(uri) == 2) {
			id = database.insert("backgrounds", null, values);
			// Only pkg is logged, because value holds the blob.
			Logger.logState("[LockerContentProvider]insert uri="+uri+" values="+values.get("pkg"));
			if (id > 0) {
		    	getContext().getContentResolver().notifyChange(backgroundsUri, null);
			}
		}		
		
		return uriResult;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper helper = new DatabaseHelper(context, "settings", null, 1);
		database = helper.getWritableDatabase();
		
		return (database != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;

		if (uriMatcher.match(uri) == 1) {			
			// The caller's projection is ignored, so every column is returned.
			c = database.query("settings", null, selection, selectionArgs, null, null, sortOrder);

			Logger.logState("[LockerContentProvider]query uri="+uri+" result="+c.getCount());
		    // The cursor is registered for change notifications on the queried URI.
		    c.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uriMatcher.match(uri) == 2) {
			c = database.query("backgrounds", null, selection, selectionArgs, null, null, sortOrder);
			
			Logger.logState("[LockerContentProvider]query uri="+uri+" result="+c.getCount());
		    c.setNotificationUri(getContext().getContentResolver(), uri); 
		}
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		
		if (uriMatcher.match(uri) == 1) {
			count = database.update("settings", values, selection, selectionArgs);

			// The number of changed rows is logged under the label "id".
			Logger.logState("[LockerContentProvier]update uri="+uri+" id="+count);
			if (count > 0) {
				// Update notifies the table's base URI rather than the URI that was passed in.
				getContext().getContentResolver().notifyChange(settingsUri, null);
			}
		} else if (uriMatcher.match(uri) == 2) {
			count = database.update("backgrounds", values, selection, selectionArgs);

			Logger.logState("[LockerContentProvier]update uri="+uri+" id="+count);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(backgroundsUri, null);
			}
			
		}
		
		return count;
	}

}
