/*
 * Serves one theme's files from the app's bundled assets under themes/[parentDir/]themeName,
 * optionally caching decoded drawables by their relative path. openTheme must succeed first: it
 * loads and parses the theme's liveback_info.xml and only then records the directory and name that
 * getDrawable, readText and openFileDescriptor join into asset paths. Calling close(), or passing
 * openTheme a null manager or an empty name, clears that state so isOpen is false. An info file
 * that fails to load leaves the previously open theme in place. Theme listing applies the same
 * info-file loading to every entry of a themes directory.
 */
package com.prinedex.theme.themepackage;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class AssetThemeProvider extends ThemePackage {	

	private static final String TAG = "ThemeService";
	private static final String THEMES_DIR = "themes";
	private static final String INFO_FILE_NAME = "liveback_info.xml";

	
	/**
	 * Size of the char buffer used to read an info file: 1024 * 256 = 262144 chars.
	 */
	private static final int BUFFER_SIZE = 1024 * 256;
	
	private static final boolean DEBUG = false;
	private static final boolean TRACE = false;

	private Context context;
	private AssetManager assets;
	private String parentDir;
	private String themeName = "";

	private HashMap drawableCache = new HashMap();

	public AssetThemeProvider(Context context) {
		this.context = context;
		this.assets = context.getAssets();
	}

	@Override
	public void close() {
		if (drawableCache != null) {
			drawableCache.clear();
		}
		this.parentDir = null;
		// A null name makes isOpen false and makes getDrawable return null without reading assets.
		this.themeName = null;
	}

	@Override
	public String getParentDir() {
		return parentDir;
	}

	@Override
	public String getThemeName() {
		return themeName;
	}

	/**
	 * The cache key is filePath alone, without the theme name; openTheme and close() clear the
	 * cache. A null decode result is also cached when requested, and later calls return that null
	 * without reopening the asset.
	 */
	@Override
	public Drawable getDrawable(String filePath, boolean bCollectToCache) {		
		if (themeName == null || themeName.length() == 0) return null;
		
		// find in cache
		if (drawableCache.containsKey(filePath)) {
			return (Drawable)drawableCache.get(filePath);
		} else {
			String pathThemeFile;
			// Example: parentDir "pack", themeName "blue" and filePath "bg.png" give
			// themes/pack/blue/bg.png; with no parentDir the path is themes/blue/bg.png.
			if (parentDir != null && parentDir.length() != 0) {
				pathThemeFile = THEMES_DIR + File.separator + parentDir + File.separator + themeName + File.separator + filePath;				
			} else {
				pathThemeFile = THEMES_DIR + File.separator + themeName + File.separator + filePath;
			}

			InputStream is = null;
			try {
				is = assets.open(pathThemeFile);
				Drawable d = decodeDrawable(is, filePath);
				if (bCollectToCache) {
					drawableCache.put(filePath, d);
				}

				return d;

			} catch (Exception e) {
				// A missing asset is only printed and falls through to return null; nothing is
				// cached because put runs after a successful open.
				e.printStackTrace();

			} finally {
				closeQuietly(is);
			}
		}
		return null;
	}

	private Drawable decodeDrawable(InputStream is, String filePath) {
		Drawable result = null;

		// Only names ending in lowercase .png or .jpg are decoded; any other name yields null,
		// which the caller still caches when asked.
		if (filePath.endsWith(".png") || filePath.endsWith(".jpg")) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 keeps no alpha and uses two bytes per pixel, half of ARGB_8888.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				result = Drawable.createFromResourceStream(null, null, is, filePath, opts);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sets the bitmap's target density to the device display so it is scaled for the screen
		// when drawn.
		if (result != null && result instanceof BitmapDrawable) {
			((BitmapDrawable) result).setTargetDensity(context.getResources().getDisplayMetrics());			
		}

		return result;
	}

	@Override
	public String readText(String filePath) {
		String pathThemeFile;
		if (parentDir != null && parentDir.length() != 0) {
			pathThemeFile = THEMES_DIR + File.separator + parentDir + File.separator + themeName + File.separator + filePath;			
		} else {
			pathThemeFile = THEMES_DIR + File.separator + themeName + File.separator + filePath;
		}

		InputStream is = null;
		try {
			is = assets.open(pathThemeFile);

			if (is != null) {
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				return writer.toString();
			}

		} catch (IOException e) {
			// Failures return an empty string, never null, so a missing file reads the same as an
			// empty one.
			Log.d(TAG, e.getMessage());

		} finally {
			closeQuietly(is);
		}
		return "";
	}

	@Override
	public boolean isOpen() {
		return (themeName != null && themeName.length() > 0);
	}

	@Override
	public boolean openTheme(String parentDir, String themeName, ThemeManager themeManager) {
		boolean res = false;

		if (themeManager == null || themeName == null || themeName.length() == 0) {
			close();
		} else {
			// The info file is the only validity check; the parsed info is discarded and only its
			// presence decides whether the theme opens.
			ThemePackageInfo packageInfo = loadThemePackageInfo(parentDir, themeName);
			if (packageInfo != null) {
				// Cached images belong to the theme open before.
				drawableCache.clear();
				this.parentDir = parentDir;				
				this.themeName = themeName;
				res = true;
			}
		}
		return res;
	}

	/**
	 * Close errors are swallowed so that cleanup in finally blocks cannot throw over the method's
	 * result.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	@Override
	public ArrayList loadThemePackageInfo(String parentDir){
		ArrayList result = null;
		
		String pathThemesDir = THEMES_DIR;
		if(parentDir != null && parentDir.length() != 0){
			pathThemesDir += File.separator + parentDir;
		}
		
		try {
			String[] entries = assets.list(pathThemesDir);
			
			if(entries == null){
				return result;
			}						
			
			// Every entry is tried as a theme name and skipped when its info file is unreadable or
			// has no theme name; with none accepted the result stays null rather than an empty
			// list.
			for(int i=0; i<entries.length; i++){
				ThemePackageInfo themePkgInfo = loadThemePackageInfo(parentDir, entries[i]);
				if(themePkgInfo != null){					
					if(result == null){
						result = new ArrayList();
					}					
					result.add(themePkgInfo);
				}									
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;		
	}
	
	@Override
	public ThemePackageInfo loadThemePackageInfo(String parentDir, String themeName){
		ThemePackageInfo result = null;

		if(themeName != null && themeName.length() != 0){
			String pathThemeDir = THEMES_DIR;
			if(parentDir != null && parentDir.length() != 0){
				pathThemeDir += File.separator + parentDir + File.separator + themeName;				
			}else{
				pathThemeDir += File.separator + themeName;
			}
			
			result = loadInfoFromDir(parentDir, themeName, pathThemeDir);			
		}
		
		return result;		
	}
	
	private ThemePackageInfo loadInfoFromDir(String parentDir, String themeName, String strDirPath) {
		ThemePackageInfo result = null;
		
		String strPathIniFile = strDirPath + File.separator + INFO_FILE_NAME;
		
		BufferedInputStream bis = null;
		InputStreamReader sr = null;

		InputStream iniIs = null;
		try {
			// Any failure opening, reading or parsing is printed and leaves result null, which
			// callers treat as not a theme.
			iniIs = assets.open(strPathIniFile);
			bis = new BufferedInputStream(iniIs);
			sr = new InputStreamReader(bis, "utf-8");
			
			StringBuilder sb = new StringBuilder();
	        int n = 0;
	        char[] buffer = new char[BUFFER_SIZE];    	
	        while ((n = sr.read(buffer)) != -1) {
	        	sb.append(buffer, 0, n);
	        }        			        
	        
	        result = ThemePackageInfo.parse(themeName, sb.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(iniIs);
			closeQuietly(bis);
			closeQuietly(sr);
		}
	
		return result;
	}

	@Override
	public AssetFileDescriptor openFileDescriptor(String filePath) {
		AssetFileDescriptor result = null;
		
		String pathThemeFile;
		if (parentDir != null && parentDir.length() != 0) {
			pathThemeFile = THEMES_DIR + File.separator + parentDir + File.separator + themeName + File.separator + filePath;			
		} else {
			pathThemeFile = THEMES_DIR + File.separator + themeName + File.separator + filePath;
		}
		
		try {
			// openFd only works for assets stored uncompressed in the package; otherwise it throws
			// and null is returned.
			result = assets.openFd(pathThemeFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
