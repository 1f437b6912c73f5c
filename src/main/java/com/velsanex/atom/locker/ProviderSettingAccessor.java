/*
 * Stores and reads per-package settings and background images through a content provider,
 * implementing the accessor interface that SettingManager calls. Settings rows are keyed by pkg
 * and setting, and every value is held as text, so integers go through Integer.toString and
 * Integer.parseInt. Each save first queries for a matching row and then inserts, updates or, for a
 * null value, deletes it, which keeps one row per key as long as only these methods write.
 * Backgrounds live in a second table keyed by pkg alone and are stored as the PNG bytes that
 * encodeBitmap produces and loadBackground decodes.
 */
package com.velsanex.atom.locker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.prinedex.theme.liveback2d.setting.SettingManager;

import java.io.ByteArrayOutputStream;

public class ProviderSettingAccessor implements SettingManager.SettingAccessor
{
    /**
     * Both URIs share one provider authority, and each call parses the string into a Uri again.
     */
    private static String settingsUri = "content://com.velsanex.atom.locker.provider/settings";
    private static String backgroundsUri = "content://com.velsanex.atom.locker.provider/backgrounds";
    /**
     * Obtained once from the context in the constructor and used for every query, insert, update
     * and delete.
     */
    private ContentResolver resolver;
    
    public ProviderSettingAccessor(Context context)
    {
        resolver = context.getContentResolver();
    }
    
    @Override
    public int restoreInt(String pkg, String setting)
    {
        // Returns -1 when no row matches or the cursor has no value column, so a stored -1 looks
        // the same as a missing setting. A stored value that is not a decimal integer makes
        // parseInt throw NumberFormatException.
        int value = -1;
        Cursor c;
        String[] params = new String[2];
        params[0] = pkg;
        params[1] = setting;
        c = resolver.query(Uri.parse(settingsUri), null, "pkg=? AND setting=?", params, null);
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            int idx = c.getColumnIndex("value");
            if(idx >= 0)
            {
                String str = c.getString(idx);
                value = Integer.parseInt(str);
            }
        }
        c.close();
        return value;
    }

    @Override
    public String restoreString(String pkg, String setting)
    {
        // Stays null when no row matches or the cursor has no value column.
        String value = null;
        Cursor c;
        String[] params = new String[2];
        params[0] = pkg;
        params[1] = setting;
        c = resolver.query(Uri.parse(settingsUri), null, "pkg=? AND setting=?", params, null);
        if(c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            int idx = c.getColumnIndex("value");
            if(idx >= 0)
                value = c.getString(idx);
        }
        c.close();
        return value;
    }

    @Override
    public void saveInt(String pkg, String setting, int value)
    {
        Cursor c;
        String[] params = new String[2];
        params[0] = pkg;
        params[1] = setting;
        // This lookup chooses between insert and update. With no matching row, a full row of pkg,
        // setting and value is inserted; otherwise only the value column of the matching rows is
        // rewritten.
        c = resolver.query(Uri.parse(settingsUri), null, "pkg=? AND setting=?", params, null);
        ContentValues values = new ContentValues();
        if(c == null || c.getCount() <= 0)
        {
            values.put("pkg", params[0]);
            values.put("setting", setting);
            values.put("value", Integer.toString(value));
            resolver.insert(Uri.parse(settingsUri), values);
            if(c != null)
                c.close();
        }
        else
        {
            values.put("value", Integer.toString(value));
            resolver.update(Uri.parse(settingsUri), values, "pkg=? AND setting=?", params);
            c.close();
        }
    }

    @Override
    public void saveString(String pkg, String setting, String value)
    {
        Cursor c;
        String[] params = new String[2];
        params[0] = pkg;
        params[1] = setting;
        c = resolver.query(Uri.parse(settingsUri), null, "pkg=? AND setting=?", params, null);
        ContentValues values = new ContentValues();
        // A null value never creates a row and removes an existing one, so restoreString then
        // returns null.
        if(c.getCount() <= 0)
        {
            if(value != null)
            {
                values.put("pkg", params[0]);
                values.put("setting", setting);
                values.put("value", value);
                resolver.insert(Uri.parse(settingsUri), values);
            }
        }
        else
        {
            if(value != null)
            {
                values.put("value", value);
                resolver.update(Uri.parse(settingsUri), values, "pkg=? AND setting=?", params);
            }
            else
                resolver.delete(Uri.parse(settingsUri), "pkg=? AND setting=?", params);
        }
        c.close();
    }

    /**
     * True when at least one background row exists for pkg; the image bytes are not read.
     */
    public boolean hasBackground(String pkg)
    {
        boolean result = false;
        String[] params = new String[1];
        params[0] = pkg;
        Cursor c = resolver.query(Uri.parse(backgroundsUri), null, "pkg=?", params, null);
        if(c != null && c.getCount() > 0)
            result = true;
        c.close();
        return result;
    }
    
    public void saveBackground(String pkg, Bitmap bg)
    {
        byte[] imgByte = null;
        
        String[] params = new String[1];
        params[0] = pkg;
        Cursor c = resolver.query(Uri.parse(backgroundsUri), null, "pkg=?", params, null);
        ContentValues values = new ContentValues();
        // Uses the same choice as saveString: insert when absent, update when present, and delete
        // the stored background when bg is null.
        if(c.getCount() <= 0)
        {
            if(bg != null)
            {
                values.put("pkg", params[0]);
                imgByte = encodeBitmap(bg);
                values.put("value", imgByte);
                resolver.insert(Uri.parse(backgroundsUri), values);
            }
        }
        else
        {
            if(bg != null)
            {
                imgByte = encodeBitmap(bg);
                values.put("value", imgByte);
                resolver.update(Uri.parse(backgroundsUri), values, "pkg=?", params);
            }
            else
                resolver.delete(Uri.parse(backgroundsUri), "pkg=?", params);
        }
        c.close();
    }

    /**
     * PNG is lossless, so the quality argument 0 is ignored and the bytes decode back to the same
     * pixels.
     */
    public static byte[] encodeBitmap(Bitmap bg)
    { 
        ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
        bg.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }
    
    public Bitmap loadBackground(String pkg)
    {
        Bitmap bg = null;
        String[] params = new String[1];
        params[0] = pkg;
        Cursor c = resolver.query(Uri.parse(backgroundsUri), null, "pkg=?", params, null);
        // Only the first matching row is decoded. decodeByteArray returns null for bytes it cannot
        // decode, and that null is passed back to the caller.
        if(c.getCount() > 0)
        {
            c.moveToFirst();
            byte[] imgByte = null;
            int idx = c.getColumnIndex("value");
            if(idx >= 0)
            {
                imgByte = c.getBlob(idx);
                bg = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
            }
        }
        c.close();
        return bg;
    }
    
}
