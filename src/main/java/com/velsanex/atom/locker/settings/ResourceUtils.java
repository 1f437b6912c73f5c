package com.velsanex.atom.locker.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velsanex.atom.locker.util.Logger;

/**
 * Names are looked up in the resources of the given context's own package, so passing a theme
 * context searches the theme package.
 */
public class ResourceUtils {
	
    // A value starting with '$' names a string resource; the first character is dropped to get the name
    public static String resolveString(Context ctx, String str) {
    	if (str == null) return null;
    	
    	// Example: "$title" resolves the string resource "title". Strings not starting with '$' are
    	// returned unchanged. An unknown name logs an error and gives null, and callers hide or leave that
    	// text blank.
    	if (str.startsWith("$")) {
    		String name = str.substring(1);
    		
			Resources resources = ctx.getResources();
			int id = 0;
			try {
				id = resources.getIdentifier(name, "string", ctx.getPackageName());
			} catch (Resources.NotFoundException ex) {
				id = 0;
			}
    		if (id == 0) {
				Logger.logError("String resource not found : " + str);
				str = null;
    		} else {
    			str = resources.getString(id);
    		}
    	}
    	
    	return str;
    }
    
    /**
     * The value is used directly as the drawable name. Null input gives null without logging, and
     * an unknown name logs an error and gives null.
     */
    public static Drawable resolveDrawable(Context ctx, String str) {
    	if (str == null) return null;
    	
		Resources resources = ctx.getResources();
		int id = 0;
		try {
			id = resources.getIdentifier(str, "drawable", ctx.getPackageName());
		} catch (Resources.NotFoundException ex) {
			id = 0;
		}
		if (id == 0) {				
			Logger.logError("Drawable resource not found : " + str);
			return null;
		} else {
			return resources.getDrawable(id);
		}
    }

    // Accepts either a plain integer or the name of a dimen resource
    public static int resolveDimension(Context ctx, String str) {
    	// Null or an unknown name gives 0. "12" is returned as 12 unscaled. A resource is
    	// converted to pixels, e.g. 8dp at density 2.0 gives 16.
    	if (str == null) return 0;

    	int result = 0;
    	try {
    		result = Integer.parseInt(str);
    	} catch (NumberFormatException ex) {
    		Resources resources = ctx.getResources();
    		int id = 0;
    		try {
    			id = resources.getIdentifier(str, "dimen", ctx.getPackageName());
    		} catch (Resources.NotFoundException ex2) {
    			id = 0;
    		}
    		if (id == 0) {
    			Logger.logError("dimen resource not found : " + str);
    			result = 0;
    		} else {
    			result = resources.getDimensionPixelSize(id);
    		}
    	}
    	
    	return result;
    }

}
