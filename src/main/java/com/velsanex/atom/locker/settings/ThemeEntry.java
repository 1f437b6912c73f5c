/*
 * Describes one lock-screen theme: either a built-in one, marked themed, whose class name is one
 * of the fixed names in themeNames, or one provided by an installed package's activity that
 * answers the locker action and category. createEntry builds either kind, and for installed ones
 * applyResources reads the class name, display name, setting activity and background size from
 * that package's string resources. Preview images are loaded lazily and held only through weak
 * references, so they are reloaded after the garbage collector clears them. Entries order by their
 * toString text, which combines package and class name.
 */
package com.velsanex.atom.locker.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.prinedex.theme.themepackage.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class ThemeEntry implements Comparable
{
	/**
	 * Set only for installed themes; the non-themed preview loaders and applyResources read its
	 * package name through it.
	 */
	ResolveInfo resolveInfo;
	/**
	 * Fixed class names of the built-in themes; createEntry falls back to the first, and the
	 * registry builds one entry per element.
	 */
	static String[] themeNames = new String[2];
	
	static
	{
		themeNames[0] = "default1";
		themeNames[1] = "default2";
	}
	
	private String settingActivity;
	private String packageName;
	private String className;
	private String displayName;
	/**
	 * Weak so the preview drawables can be reclaimed under memory pressure; the getters rebuild
	 * them on demand.
	 */
	private WeakReference previewBgRef;
	private WeakReference previewFgRef;
	/**
	 * -1 means no size is known; applyResources keeps -1 when the resource is missing or not an
	 * integer.
	 */
	private int backgroundWidth = -1;
	private int backgroundHeight = -1;
	/**
	 * True for built-in entries, which load their previews through ThemeManager instead of a
	 * package's resources.
	 */
	boolean themed = false;
	boolean visible = true;
  
	@Override
	public int compareTo(Object another)
	{
		// Throws ClassCastException when compared with anything but a ThemeEntry.
		return compareText((ThemeEntry) another);
	}

	public ThemeEntry(String packageName)
	{
		this.packageName = packageName;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public void setSettingActivity(String className)
	{
		settingActivity = className;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setBackgroundWidth(int backgroundWidth)
	{
		this.backgroundWidth = backgroundWidth;
	}

	public void setBackgroundHeight(int backgroundHeight)
	{
		this.backgroundHeight = backgroundHeight;
	}

	public String getClassName()
	{
		return className;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public int getBackgroundWidth()
	{
		return backgroundWidth;
	}

	public int getBackgroundHeight()
	{
		return backgroundHeight;
	}

	public Drawable getPreviewBg(Context context)
	{
		Drawable ret;
		// A null loaded drawable is wrapped too, so a missing preview is looked up again on every
		// call.
		if(previewBgRef == null || previewBgRef.get() == null)// If reference has been cleared or null
		{
			ret = loadPreviewBg(context);
			previewBgRef = new WeakReference(ret);
		}
		else
		{
			ret = (Drawable)previewBgRef.get();
		}
		return ret;
	}

	public Drawable getPreviewFg(Context context)
	{
		Drawable ret;
		// Same lazy rule as the background preview, with its own reference.
		if(previewFgRef == null || previewFgRef.get() == null)// If reference has been cleared or null
		{
			ret = loadPreviewFg(context);
			previewFgRef = new WeakReference(ret);
		}
		else
		{
			ret = (Drawable)previewFgRef.get();
		}
		return ret;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String toString()
	{
		return "pkgName : " + packageName + " clsName : " + className;
	}

	public int compareText(ThemeEntry entry)
	{
		// Compares the combined text, so entries with equal package and class name compare as 0,
		// and the package part is compared before the class part.
		return toString().compareTo(entry.toString());
	}

	public Context getPackageContext(Context context)
	{
		Context ret;
		try
		{
			// For the app's own package the caller's context is returned as is, skipping
			// createPackageContext.
			if(packageName.equals(context.getPackageName()))
				return context;

			ret = context.createPackageContext(
					packageName, 	Context.CONTEXT_IGNORE_SECURITY	| 	Context.CONTEXT_INCLUDE_CODE);

		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// A missing package yields null, so callers must check the result.
			ret = null;
		}
		return ret;
	}
	
	public static ThemeEntry createEntry(Context context, String packageName, String className, boolean themed)
	{
		ThemeEntry ret = null;
		// The themed path never queries the package manager, and className must be non-null;
		// "default2" keeps that name, while an unknown name such as "x" becomes "default1".
		if(themed)
		{
			String theme = null;
			for(int i = 0; i < themeNames.length; i++)
			{
				if(className.equals(themeNames[i]))
				{
					theme = themeNames[i];
					break;
				}
			}
			
			if(theme == null)
				theme = themeNames[0];
			
			ret = new ThemeEntry(packageName);
			ret.setClassName(theme);
			ret.themed = true;
			
			return ret;
		}
		else
		{
			Intent intent=new Intent();
			intent.setPackage(packageName);
			// Explicit package and class plus the locker action and category, so only that one
			// activity can match, and only if it declares both.
			intent.setClassName(packageName, className);
			intent.setAction("com.velsanex.atom.locker.intent.action.ATOM_LOCK_APP");
			intent.addCategory("com.velsanex.atom.locker.category.ATOM_LOCK_APP");
	
			PackageManager pm=context.getPackageManager();
			List<ResolveInfo> entryList=pm.queryIntentActivities(intent,0);
			if(entryList==null || entryList.size()==0)
				return null;
	
			ResolveInfo info = entryList.get(0);
			// The entry takes its package from the resolved activity; its class and display names
			// are filled in by applyResources next.
			ret = new ThemeEntry(info.activityInfo.packageName);
			ret.resolveInfo = info;
	
			// The result is null only when the package context cannot be created.
			if(applyResources(context, ret))
				return ret;
		}
		
		return null;
	}
	
	private Drawable loadPreviewBg(Context context)
	{
		Drawable ret = null;
		if(themed)
		{
			ThemeManager themeMan = new ThemeManager(context);
			ret = themeMan.getPreviewBg(getClassName());
		}
		else
		{
			Context pkgContext = null;
			try
			{
				pkgContext = context.createPackageContext(
						resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			if(pkgContext == null)
				return ret;
			// Two-step lookup: the string resource atomlocker_preview_bg_name holds the name of a
			// drawable in the same package. A missing or empty string, or no drawable of that
			// name, leaves the result null.
			int resNum = pkgContext.getResources().getIdentifier(
					"atomlocker_preview_bg_name", "string", resolveInfo.activityInfo.packageName);
			String name = null;
			if(resNum != 0)
			{
				name = pkgContext.getResources().getString(resNum);
			}
			
			if(name != null && name.length() > 0)
			{
				resNum = pkgContext.getResources().getIdentifier(
						name, "drawable", resolveInfo.activityInfo.packageName);
				if(resNum != 0)
					ret = pkgContext.getResources().getDrawable(resNum);
			}
		}
		return ret;
	}
	
	private Drawable loadPreviewFg(Context context)
	{
		Drawable ret = null;
		if(themed)
		{
			ThemeManager themeMan = new ThemeManager(context);
			ret = themeMan.getPreviewFg(getClassName());
		}
		else
		{
			Context pkgContext = null;
			try
			{
				pkgContext = context.createPackageContext(
						resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			if(pkgContext == null)
				return ret;
			// The same two-step lookup as the background, through atomlocker_preview_fg_name.
			int resNum = pkgContext.getResources().getIdentifier(
					"atomlocker_preview_fg_name", "string", resolveInfo.activityInfo.packageName);
			
			String name = null;
			if(resNum != 0)
			{
				name = pkgContext.getResources().getString(resNum);
			}
			
			if(name != null && name.length() > 0)
			{
				resNum = pkgContext.getResources().getIdentifier(
						name, "drawable", resolveInfo.activityInfo.packageName);
				if(resNum != 0)
					ret = pkgContext.getResources().getDrawable(resNum);
			}
		}
		return ret;
	}
	
	/**
	 * Fills the class name, display name, setting activity and background size of an
	 * installed-theme entry from its package's string resources; currentItem.resolveInfo must be
	 * set. Returns false only when the package context cannot be created.
	 */
	static boolean applyResources(Context context, ThemeEntry currentItem)
	{
		Context pkgContext = null;
		try
		{
			pkgContext = context.createPackageContext(
					currentItem.resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY
							| Context.CONTEXT_INCLUDE_CODE);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if(pkgContext == null)
			return false;

		int resNum = pkgContext.getResources().getIdentifier(
				"atomlocker_class_name", "string", currentItem.resolveInfo.activityInfo.packageName);
		String className = null;
		if(resNum != 0)
		{
			className = pkgContext.getResources().getString(resNum);
		}
		else
		{
			// Without the resource, the resolved activity's name serves as class name; the display
			// name below uses the same fallback.
			className = currentItem.resolveInfo.activityInfo.name;
		}

		currentItem.setClassName(className);

		resNum = pkgContext.getResources().getIdentifier(
				"atomlocker_display_name", "string", currentItem.resolveInfo.activityInfo.packageName);
		String displayName = null;
		if(resNum != 0)
		{
			displayName = pkgContext.getResources().getString(resNum);
		}
		else
		{
			displayName = currentItem.resolveInfo.activityInfo.name;
		}

		currentItem.setDisplayName(displayName);
		
		resNum = pkgContext.getResources().getIdentifier(
				"atomlocker_plus_setting_activity", "string", currentItem.resolveInfo.activityInfo.packageName);
		String settingActivityName = null;
		if(resNum != 0)
		{
			settingActivityName = pkgContext.getResources().getString(resNum);
		}
		else
		{
			// An empty string, not null, marks a theme with no setting activity.
			settingActivityName = "";
		}
		currentItem.setSettingActivity(settingActivityName);
		
		resNum = pkgContext.getResources().getIdentifier(
				"atomlocker_background_width", "string", currentItem.resolveInfo.activityInfo.packageName);
		
		int backgroundWidth = -1;
		String widthStr = "";
		if(resNum != 0)
		{
			widthStr= pkgContext.getResources().getString(resNum);
		}

		// A missing resource leaves "", which fails to parse, so the width stays -1; "720" gives
		// 720, while text such as "720px" also keeps -1.
		try
		{
			backgroundWidth = Integer.parseInt(widthStr);
		}
		catch(NumberFormatException e)
		{
		}
		
		currentItem.setBackgroundWidth(backgroundWidth);
		resNum = pkgContext.getResources().getIdentifier(
				"atomlocker_background_height", "string", currentItem.resolveInfo.activityInfo.packageName);
		
		int backgroundHeight = -1;
		String heightStr = "";
		if(resNum != 0)
		{
			heightStr = pkgContext.getResources().getString(resNum);
		}
		
		// The height follows the same parse rule, defaulting to -1.
		try
		{
			backgroundHeight = Integer.parseInt(heightStr);
		}
		catch(NumberFormatException e)
		{
		}
		currentItem.setBackgroundHeight(backgroundHeight);
		
		return true;
	}
}
