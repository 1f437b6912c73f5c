/*
 * Defines how one theme is opened, by parent directory and name, and how its files are read:
 * drawables, with a cache choice, text, and asset file descriptors.
 */
package com.prinedex.theme.themepackage;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A source of theme files: the theme engine reads a theme's scheme, images and other files through
 * it. AssetThemeProvider reads them from the app's assets.
 */
public abstract class ThemePackage {

	public abstract boolean openTheme(String parentDir, String themeName, ThemeManager themeManager);

	public abstract void close();

	public abstract boolean isOpen();

	public abstract String getParentDir();

	public abstract String getThemeName();

	public abstract Drawable getDrawable(String filePath, boolean bCollectToCache);

	public abstract String readText(String filePath);

	public abstract AssetFileDescriptor openFileDescriptor(String filePath);

	/**
	 * The list form returns info for every theme under parentDir; the overload below returns it
	 * for one named theme.
	 */
	public abstract ArrayList loadThemePackageInfo(String parentDir);

	public abstract ThemePackageInfo loadThemePackageInfo(String parentDir, String themeName);
}
