/*
 * Keeps one process-wide list of lock-screen themes: the built-in entries named in
 * ThemeEntry.themeNames, followed by entries for installed activities that answer the locker
 * action and category. loadThemes fills the list once and returns the cached list until asked to
 * reload. The find methods scan that list, so it must be loaded first. reset drops the list and
 * the shared instance so the next getInstance starts over.
 */
package com.velsanex.atom.locker.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velsanex.atom.locker.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThemeRegistry {
    private static ThemeRegistry instance;
    private Context context;
    private ArrayList themes;
    private boolean loaded;
    
	public static ThemeRegistry getInstance(Context context) {
		// The first caller's context is kept; contexts passed later are ignored until reset.
		if (ThemeRegistry.instance == null) {
			ThemeRegistry.instance = new ThemeRegistry(context);
		}
		
		return ThemeRegistry.instance;
	}
	
	private ThemeRegistry(Context context) {
		this.context = context;
		themes = new ArrayList(5);
		loaded = false;
	}
	
	public void reset() {
		if (themes != null) {
		    themes.clear();
		}
		themes = null;
		ThemeRegistry.instance = null;
	}
	
	/**
	 * Checks loadThread between steps and returns null once it is interrupted, leaving the list
	 * partly filled and loaded unchanged; a null loadThread also makes it return null before
	 * anything is added.
	 */
	ArrayList loadThemes(boolean reload, Thread loadThread) {
		if (loaded && !reload) {
			return themes;
		}
		// a reload starts from an empty list, so no theme is listed twice
		if (themes != null) {
			themes.clear();
		}

		List lockerActivities = queryLockerActivities(context);
		
		String packageName = context.getPackageName();
		
		for (int i = 0; i < ThemeEntry.themeNames.length; i++) {
			if (loadThread == null || loadThread.isInterrupted()) {
				return null;
			}
			ThemeEntry entry = new ThemeEntry(packageName);
    		entry.setClassName(ThemeEntry.themeNames[i]);
    		entry.themed = true;
    		// Built-ins get a localized name and a fixed 720 by 1230 background size; index 0 uses
    		// default_theme1 and any other index default_theme2.
    		int nameResId = i == 0 ? R.string.default_theme1 : R.string.default_theme2;
    		entry.setDisplayName(context.getResources().getString(nameResId));
    		entry.setBackgroundWidth(720);
    		entry.setBackgroundHeight(1230);

    		if (loadThread == null || loadThread.isInterrupted()) {
				return null;
			}
    		if (themes != null) {
    			// reset() may have released the list while loading
    			themes.add(entry);
    		}
		}
		
		// Walks the query result from its end, so installed themes appear in the reverse of the
		// package manager's order; entries that fail to resolve are skipped.
		for (int i = lockerActivities.size() - 1; i >= 0; i--) {
			if (loadThread == null || loadThread.isInterrupted()) {
				return null;
			}
			ResolveInfo lockerActivity = (ResolveInfo) lockerActivities.get(i);
			ThemeEntry entry = toEntry(context, lockerActivity);
			
			if (loadThread == null || loadThread.isInterrupted()) {
				return null;
			}
			
			if (entry != null && themes != null) {
				// reset() may have released the list while loading
			    themes.add(entry);
			}
		}

		loaded = true;
		
		return themes;
	}
	
	ThemeEntry findTheme(String packageName, String className) {
		// Linear scan that returns the first entry matching both package and class name, or null.
		for (Iterator i = themes.iterator(); i.hasNext(); ) {
			ThemeEntry entry = (ThemeEntry)i.next();
			if (entry.getPackageName().equals(packageName) &&
				entry.getClassName().equals(className)) {
				return entry;
			}
		}
		
		return null;
	}
	
    ThemeEntry findThemeByPackage(String packageName) {
		// Returns the first entry of the package, which for the app's own package is the first
		// built-in theme, since built-ins are added first.
		for (Iterator i = themes.iterator(); i.hasNext(); ) {
			ThemeEntry entry = (ThemeEntry)i.next();
			if (entry.getPackageName().equals(packageName)) {
				return entry;
			}
		}
		
  		return null;
	}
    
    List queryLockerActivities(Context context) {
		Intent intent = new Intent();
	        
	    // No package is set, so the activities of every installed package that declare this action
	    // and category match.
	    intent.setAction("com.velsanex.atom.locker.intent.action.ATOM_LOCK_APP");
	    intent.addCategory("com.velsanex.atom.locker.category.ATOM_LOCK_APP");

	    PackageManager pm = context.getPackageManager();
	    return pm.queryIntentActivities(intent, 0);
    }
    
    private ThemeEntry toEntry(Context context, ResolveInfo info) {
    	ThemeEntry entry = new ThemeEntry(info.activityInfo.packageName);
		entry.resolveInfo = info;
		
		if (resolveEntry(context, entry)) {
            return entry;
		}

		return null;
    }
    
    private boolean resolveEntry(Context context, ThemeEntry entry) {
        Context  pkgContext=null;
  		try {
			pkgContext=context.createPackageContext(
					entry.resolveInfo.activityInfo.packageName, 
					Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
  		if (pkgContext == null) {
  			return false;
  		}

  		ThemeEntry.applyResources(context, entry);

  		return true;
    }
};
