/*
 * Front end owning the single AssetThemeProvider created in its constructor. It forwards theme
 * opening, closing and package-info lookups to that provider, passing itself as the manager the
 * provider requires to be non-null. The two preview methods instead read preview_bg.png or
 * preview_fg.png straight from themes/themeName in the assets, bypassing the provider, its cache
 * and any parent directory. Each preview is decoded as RGB_565 and scaled to the display density,
 * and a missing or undecodable image returns null.
 */
package com.prinedex.theme.themepackage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ThemeManager {
	private final static String THEMES_DIR = "themes";

	private final Context context;
	private ThemePackage themeProvider;
	private AssetManager assets;

	public ThemeManager(Context context) {
		this.context = context;
		themeProvider = new AssetThemeProvider(context);
		assets = context.getAssets();
	}

	public ThemePackage getThemePackage() {
		return themeProvider;
	}

	public boolean isOpen() {
		return themeProvider.isOpen();
	}

	public boolean openTheme(String parentDir, String themeName) {
		// Returns false when the theme's info file cannot be loaded, in which case the provider
		// keeps any theme already open.
		return themeProvider.openTheme(parentDir, themeName, this);
	}

	public void closeTheme() {
		themeProvider.close();
	}

	public Drawable getPreviewBg(String themeName) {
		Drawable result = null;
		// Example: themeName "blue" reads themes/blue/preview_bg.png, so a theme under a parent
		// directory has no preview here.
		String previewImgPath = THEMES_DIR + File.separator + themeName + File.separator + "preview_bg.png";

		InputStream is = null;
		try {
			is = assets.open(previewImgPath);
			result = decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		return result;
	}

	public Drawable getPreviewFg(String themeName) {		
		Drawable result = null;
		String previewImgPath = THEMES_DIR + File.separator + themeName + File.separator + "preview_fg.png";

		InputStream is = null;
		try {
			is = assets.open(previewImgPath);
			result = decodeStream(is);		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		return result;		
	}
	
	private Drawable decodeStream(InputStream is) {
		Drawable result = null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			// No Resources or source name are given; the display density is applied afterwards
			// through setTargetDensity.
			result = Drawable.createFromResourceStream(null, null, is, null, opts);
		} catch(Exception e) {
			e.printStackTrace();
		}

		if (result != null && result instanceof BitmapDrawable) {
			((BitmapDrawable)result).setTargetDensity(context.getResources().getDisplayMetrics());
		}

		return result;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	public ThemePackageInfo loadThemePackageInfo(String parentDir, String themeName) {
		return themeProvider.loadThemePackageInfo(parentDir, themeName);
	}

	public ArrayList loadThemePackageInfo(String parentDir) {
		return themeProvider.loadThemePackageInfo(parentDir);	
	}	
}
