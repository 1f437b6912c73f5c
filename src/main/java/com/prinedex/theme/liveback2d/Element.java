/*
 * Abstract base for scheme-loaded elements that keeps the context, drawing surface, theme, size, a
 * running flag and a grid position. start and stop only toggle running, release drops the theme,
 * and reset and applySettings do nothing here.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.prinedex.theme.liveback2d.setting.SettingManager;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base for scheme-driven elements. Subclasses load their layout from XML, receive bitmaps by
 * handle and redraw through apply().
 */
public abstract class Element {

	protected Context context;
	protected SurfaceHolder surfaceHolder;
	protected TextureView textureView;
	protected ThemePackage theme;
	
	/**
	 * Width starts at 1 and height at 0 until setWidth and setHeight are called.
	 */
	protected int width = 1;
	protected int height = 0;
	
	protected float scale;
	
	protected String name;
	protected boolean running = false;
	private int gridX;
	private int gridY;
	
	public Element(Context context) {
		this.context = context;
	}
	
	abstract public boolean loadScheme(XmlPullParser parser);
	abstract public void setBitmap(int handle, Bitmap bitmap);
	
	public void setSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;
	}
	
	public void setTextureView(TextureView texture) {
		textureView = texture;
	}
	
	public abstract void apply();
	
	public String getName() {
		return name;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Stores its argument in scale; no separate offset is kept.
	 */
	public void setOffset(float scale) {
		this.scale = scale;
	}
	
	public void stop() {
		running = false;
	}
	
	public void start() {
		running = true;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void reset() {
		
	}
	
	public void applySettings(SettingManager manager) {
		
	}
	
	public void setTheme(ThemePackage theme) {
		this.theme = theme;
	}
	
	/**
	 * Only the theme reference is cleared; context and surface references stay set.
	 */
	public void release() {
		theme = null;
	}
	
    /*package*/ void setGridPosition(int gridX, int gridY) {
        // Package-private, so only classes in this package can set or read the grid position.
        this.gridX = gridX;
        this.gridY = gridY;
    }
    /*package*/ int getGridX() {
        return gridX;
    }
    /*package*/ int getGridY() {
        return gridY;
    }
}
