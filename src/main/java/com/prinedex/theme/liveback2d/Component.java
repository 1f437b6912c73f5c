/*
 * Abstract base for one themed drawable element that is read from XML, laid out from expression
 * attributes, drawn and touched. The constructor attaches the component's own Actioner under
 * either the parent component's scheduler or the manager's Actioner. parse must follow
 * setThemePackage, because without a theme package it returns false. parse fills the image and the
 * Function fields, layout evaluates those Functions against this component to set size, position,
 * scale, angle and alpha, and draw paints the image directly or hands off to a Transition. Touch,
 * battery and badge queries are forwarded to the item of the manager's Actioner.
 */
package com.prinedex.theme.liveback2d;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.action.ActionHost;
import com.prinedex.theme.liveback2d.action.ActionHost.GeometryHost;
import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.action.Function;
import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.transition.TransitionPage;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * 컴포넌트 객체의 추상 클래스
 */
public abstract class Component implements GeometryHost, TransitionPage {
	/**
	 * Image that draw paints. It is set by the src attribute, by setBitmap or by setLink's app
	 * icon, and layout resizes its bounds to width and height.
	 */
	protected BitmapDrawable imageDrawable;
	protected Context context;
	protected ComponentManager manager;
	protected Component parent;
	protected ThemePackage themePackage;	
    
	/**
	 * Holds the triggers and actions inflated from XML, the label and the extra, and most
	 * ActionHost calls delegate to it.
	 */
	protected Actioner actions;

	/**
	 * A null Function means the attribute was absent, and layout then falls back to a fixed
	 * default or the image size.
	 */
	protected Function topFunc;	// top 값
	protected Function leftFunc;	// left 값
	protected Function widthFunc;
	protected Function heightFunc;
	protected Function scaleFunc;
	protected Function angleFunc;
	protected Function alphaFunc;
	
	/**
	 * Set by layout from leftFunc/topFunc or by setX/setY/setPosition, and read back through
	 * getX/getLeft; draw itself paints at 0,0 without applying them.
	 */
	protected int offsetX;
	protected int offsetY;
	protected int width;
	protected int height;
	/**
	 * layout resets scale and alpha to 100 and angle to 0 whenever their Function is missing. An
	 * alpha of exactly 0 makes hitTest and handleTouch return false.
	 */
	protected int scale = 100;
	protected int angle = 0;
	protected int alpha = 100;
	protected Paint paint = new Paint();
	protected boolean visible = true;
	protected int fillColor = Color.RED;
	protected boolean dirty = false;
	
	public Component(Context context, ComponentManager manager, Component parent) {
		this.context = context;
		actions = new Actioner(this);
		// A top-level component (parent null) hangs under the manager's Actioner, so manager must
		// then be non-null; a nested one hangs under its parent's scheduler.
		actions.setParent(parent == null ? manager.getActions() : parent.getScheduler());
		this.parent = parent;
		this.manager = manager;
	}
	
	/**
	 * Cuts the drawable into divideCount equal vertical strips and returns strip index as a new
	 * bitmap; e.g. width 300, divideCount 3, index 1 gives cropWidth 100 and shows source pixels
	 * 100 to 199. Integer division drops any remainder columns. Returns null when context or
	 * drawable is null.
	 */
	public static Drawable cropDrawable(Context context, Drawable drawable, int divideCount, int index) {
		if(context == null || drawable == null) {
			return null;
		}
		
		int width = drawable.getIntrinsicWidth();
		int cropWidth = width / divideCount;
		
		int height = drawable.getIntrinsicHeight();
		
		Bitmap bitmap = Bitmap.createBitmap(cropWidth, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		// Shifting the whole drawable left by index strips puts the wanted strip at the bitmap's
		// origin, and the clip keeps only that strip.
		int startX = -1 * index * cropWidth;
		drawable.setBounds(startX, 0, startX + width, height);
		
		canvas.clipRect(0, 0, cropWidth, height);
		drawable.draw(canvas);
		
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	public void setThemePackage(ThemePackage themePackage) {
		this.themePackage = themePackage;
	}
	
	/**
	 * Handles only the parser's current event, so the caller drives the parser forward. Returns
	 * false when the theme package is missing, when inflation fails, when an attribute fails, or
	 * when the parser throws; attributes that are not listed are ignored.
	 */
	public boolean parse(XmlPullParser parser) {
		if(themePackage == null) {
			return false;
		}
		
		try {
			int parserEvent = parser.getEventType();
			String tag = parser.getName();

			switch (parserEvent) {
			case XmlPullParser.START_TAG:
				// Trigger tags and plain action tags both go to the Actioner for inflation instead
				// of being read as component attributes.
				if(Trigger.isValidType(tag)) {
					if(!actions.inflate(parser)) {
						return false;
					}
				}
				else if(tag.equals("action")) {
					if(!actions.inflate(parser)) {
						return false;
					}
				}
				else {
					int count = parser.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String name = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);

						if(name.equals("src")) {
							if(value.length() > 0) {
								// An empty src leaves the current image unchanged. A value the
								// theme package cannot resolve stops the parse with an error
								// report.
								imageDrawable = (BitmapDrawable)themePackage.getDrawable(value, true);
								if(imageDrawable == null) {
									return LivebackConstants.reportErrorAtLine("resource not found " + value, parser.getLineNumber());
								}
								
								// Bounds start at the intrinsic size until layout applies the
								// computed width and height.
								imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
							}
						}
						else if(name.equals("left")) {
							// All whitespace is removed before parsing, so "a + b" and "a+b" give
							// the same Function.
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							Function f = Function.parseFunction(input);
							if(f == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
							}
							leftFunc = f;
						}
						else if(name.equals("top")) {
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							Function f = Function.parseFunction(input);
							if(f == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
							}
							topFunc = f;
						}
						else if(name.equals("width")) {
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							Function f = Function.parseFunction(input);
							if(f == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
							}
							widthFunc = f;
						}
						else if(name.equals("height")) {
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							Function f = Function.parseFunction(input);
							if(f == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
							}
							heightFunc = f;
						}
						else if(name.equals("name")) {
							// The name attribute becomes the label of this component's Actioner.
							actions.setLabel(value);
						}
						else if(name.equals("alpha")) {
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							alphaFunc = Function.parseFunction(input);
							if(alphaFunc == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						}
						else if(name.equals("angle")) {
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							angleFunc = Function.parseFunction(input);
							if(angleFunc == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						}
						else if(name.equals("scale")) {
							StringBuffer input = new StringBuffer(value.replaceAll("\\s+", ""));
							scaleFunc = Function.parseFunction(input);
							if(scaleFunc == null) {
								return LivebackConstants.reportErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						}
						else if(name.equals("state")) {
							// Sets the Actioner's event name while parsing, from the state
							// attribute.
							actions.setEventNameAndFire(value, false);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	public void pause() {
		if(actions != null) {
			actions.pause();
		}
	}
	
	public void resume() {
		if(actions != null) {
			actions.resume();
		}
	}
	
	/**
	 * Without an image, a missing width or height Function leaves the previous value in place (0
	 * at first). With an image, the intrinsic size is the fallback; e.g. a 64x32 image whose width
	 * Function gives 128 and which has no height Function ends up 128x32. Functions are evaluated
	 * with this component as argument and their long results are truncated to int.
	 */
	public void layout() {
		if (imageDrawable == null) {
			if (widthFunc != null)
				width = (int) widthFunc.evalLong(this);
			
			if (heightFunc != null) {
				height = (int) heightFunc.evalLong(this);
			}
		}
		else {
			if (widthFunc != null)
				width = (int) widthFunc.evalLong(this);
			else {
				width = imageDrawable.getIntrinsicWidth();
			}
			
			if (heightFunc != null) {
				height = (int) heightFunc.evalLong(this);
			}
			else {
				height = imageDrawable.getIntrinsicHeight();
			}
			
			imageDrawable.setBounds(0, 0, width, height);
		}

		// Size is assigned before these run, so a position Function that reads this component's
		// width or height sees the new values.
		offsetX = (int)(leftFunc == null ? 0 : leftFunc.evalLong(this));	// left
		offsetY = (int)(topFunc == null ? 0 : topFunc.evalLong(this));	// top
		scale  = (int)(scaleFunc == null ? 100 : scaleFunc.evalLong(this));
		angle  = (int)(angleFunc == null ? 0 : angleFunc.evalLong(this));
		alpha = (int)(alphaFunc == null ? 100 : alphaFunc.evalLong(this));
		
		if(actions != null) {
			// Items are activated only after every geometry value has been computed.
			actions.activateItems();
		}
	}
	
	/**
	 * After release, themePackage is null, so any further parse call returns false.
	 */
	public void release() {
		if(actions != null) {
			actions.dispose();
		}
		themePackage = null;
	}

	/**
	 * A hidden component paints nothing. Without a transition the image bitmap is drawn at 0,0
	 * with the caller's paint, not the paint field. With a transition the effect draws using this
	 * component as its page, along with the effectOnTop flag.
	 */
	public void draw(Canvas canvas, Paint paint) {
		if (visible) {
			if (effect == null) {
		        if (imageDrawable != null && imageDrawable.getBitmap() != null) {
		            canvas.drawBitmap(imageDrawable.getBitmap(), 0, 0, paint);
		        }
			}
			else {
				effect.draw(canvas, this, effectOnTop, paint);
			}
		}
	}
	
	/**
	 * Every component made by ComponentManager gets a non-null manager, so the parent branch runs
	 * only for components built without one.
	 */
	public void invalidate() {
		if(manager != null) {
			manager.notifyChange();
		}
		else if(parent != null) {
			parent.invalidate();
		}
	}
	
	@Override
	public Actioner findScheduler(String name) {
		if(actions != null) {
			return actions.findActioner(name);
		}
		return null;
	}

	/**
	 * Resolves a named child Actioner and returns the item it controls, or null when there is no
	 * Actioner or no match.
	 */
	@Override
	public ActionHost findHost(String name) {
		if(actions != null) {
			Actioner actionerChild = actions.findActioner(name);
			if(actionerChild != null) {
				return actionerChild.getItem();
			}
		}
		
		return null;
	}
	

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Actioner getScheduler() {
		return actions;
	}

	@Override
	public void suspendTasks() {
		actions.suspendTasks();
	}

	@Override
	public void unsuspendTasks() {
		actions.unsuspendTasks();
	}

	@Override
	public void clearTasks() {
		actions.clearTasks();
	}

	@Override
	public void setEventName(String name) {
		actions.setEventName(name);
	}
	
	@Override
	public int getX() {
		return offsetX;
	}

	@Override
	public int getY() {
		return offsetY;
	}

	@Override
	public void setX(int x) {
		offsetX = x;
	}

	@Override
	public void setY(int y) {
		offsetY = y;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * Touch, battery and badge values are shared page state, read from the item of the manager's
	 * Actioner; this needs a manager whose page supplied that Actioner.
	 */
	@Override
	public int getTouchX() {
		return manager.getActions().getItem().getTouchX();
	}

	@Override
	public int getTouchY() {
		return manager.getActions().getItem().getTouchY();
	}

	@Override
	public int getTouchDeltaX() {
		return manager.getActions().getItem().getTouchDeltaX();
	}

	@Override
	public int getTouchDeltaY() {
		return manager.getActions().getItem().getTouchDeltaY();
	}

	@Override
	public int getBatteryLevel() {
		return manager.getActions().getItem().getBatteryLevel();
	}

	@Override
	public int getCallBadgeCount() {
		return manager.getActions().getItem().getCallBadgeCount();
	}

	@Override
	public int getMessageBadgeCount() {
		return manager.getActions().getItem().getMessageBadgeCount();
	}

	@Override
	public void setPosition(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public int getCurrentAngle() {
		return angle;
	}

	@Override
	public void setCurrentAngle(int angle) {
		this.angle = angle;
	}

	@Override
	public int getCurrentScale() {
		return scale;
	}

	@Override
	public void setCurrentScale(int scale) {
		this.scale = scale;
	}

	@Override
	public int getCurrentAlpha() {
		return alpha;
	}

	@Override
	public void setCurrentAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	@Override
	public void setBitmap(BitmapDrawable d) {
		imageDrawable = d;
	}
	
	
	/**
	 * overlayDrawable is the image drawNewPage paints during a transition. effect and effectOnTop
	 * are set together by setBitmapAnimated, and a null effect means plain drawing.
	 */
	private BitmapDrawable overlayDrawable;
	private Transition effect;
	private boolean effectOnTop;

	@Override
	public boolean isTriggerEnabled(String itemName) {
		if(actions != null) {
			return actions.isItemEnabled(itemName);
		}
		return false;
	}

	/**
	 * Toggles visibility only. A hidden component still answers hitTest, which checks alpha alone.
	 */
	@Override
	public void setEnabled(boolean enabled) {	// enabled는 visible로 사용함
		if(visible != enabled) {
			visible = enabled;
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public ThemePackage getThemePackage() {
		return themePackage;
	}

	/**
	 * onStop and onStart release and acquire the manager's update token, so calls must come in
	 * matched pairs.
	 */
	@Override
	public void onStop() {
		manager.updateToken.release();
	}
	
	@Override
	public void onStart() {
		manager.updateToken.acquire();
	}

	/**
	 * Touch is delegated to the Actioner unless the component is fully transparent.
	 */
	public boolean hitTest(int x, int y) {
		if(alpha == 0) {
			return false;
		}
		return actions.hitTest(x, y);
	}
	
	public boolean handleTouch(int action, int x, int y) {
		if(alpha == 0) {
			return false;
		}
		
		return actions.hitTestAt(action, x, y);
	}

	@Override
	public float getScaleY() {
		return manager.scaleY;
	}

	@Override
	public float getScaleX() {
		return manager.scaleX;
	}
	
	@Override
	public void setOverlayBitmap(BitmapDrawable d) {
		overlayDrawable = d;
	}

	@Override
	public void setBitmapAnimated(Transition transition, boolean bitmapOnTop) {
		effect = transition;
		effectOnTop = bitmapOnTop;
	}

	/**
	 * Expects "prefix;rest". A null path or one equal to the current extra is ignored.
	 * "app;pkg;cls" resolves that activity and renders its icon into a width-by-height bitmap, so
	 * layout must have set a nonzero size first. "web" and "intent" only store the path, and any
	 * other prefix, or a path without ';', leaves everything unchanged.
	 */
	@Override
	public void setLink(String path) {
		if(path == null || path.equals(getScheduler().getExtra())) {
			return;
		}
		
		int prefixIndex = path.indexOf(";");
		if(prefixIndex >= 0) {
			String pathPrefix = path.substring(0, prefixIndex);
			String pathSuffix = path.substring(prefixIndex + 1);
			
			if(pathPrefix.equals("app")) {
				int prefixPackageIndex = pathSuffix.indexOf(";");
				// For "app;pkg.name;pkg.name.Main" this splits into package "pkg.name" and class
				// "pkg.name.Main".
				String packageName = pathSuffix.substring(0, prefixPackageIndex);
				String className = pathSuffix.substring(prefixPackageIndex + 1);
				
				ComponentName runnable = new ComponentName(packageName, className);
				
				Intent intent = new Intent();
				intent.setComponent(runnable);
				PackageManager pm = getContext().getPackageManager();
				List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
				if(resolveInfos != null && resolveInfos.size() > 0) {
					Drawable drawable = resolveInfos.get(0).loadIcon(pm);
					// Icons need not be bitmaps (adaptive icons), so the icon is drawn at this size.
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, width, height);
					drawable.draw(new Canvas(bitmap));
					imageDrawable = new BitmapDrawable(bitmap);
				}
			}
			else if(pathPrefix.equals("web") || pathPrefix.equals("intent")) {
				// no icon to load; only the extra is stored
			}
			else {
				return;
			}
			
			// Stored as the extra, so the same link passed again returns at the first check.
			actions.setExtra(path);
		}
	}

	@Override
	public void setTriggerEnabled(String itemName, boolean enabled) {
		if(actions != null) {
			actions.setItemEnabledByName(itemName, enabled);
		}
	}

	/**
	 * Accepts the same nine tag names that ComponentManager.createComponent turns into components.
	 */
	public static boolean isValidType(String type) {
		return type != null && (type.equals("image") || type.equals("text") || type.equals("textDate") || type.equals("textClock")
		     || type.equals("analogClock") || type.equals("digitalClock") || type.equals("textBattery") || type.equals("date") || type.equals("battery"));
	}
	
	/**
	 * A transition uses two pages: the old one is the current image, and the new one is the
	 * overlay set by setOverlayBitmap.
	 */
	@Override
	public void drawOldPage(Canvas canvas, Paint paint) {
		if (imageDrawable != null) {
			canvas.drawBitmap(imageDrawable.getBitmap(), 0, 0, paint);
		}
	}

	@Override
	public void drawNewPage(Canvas canvas, Paint paint) {
		if ( overlayDrawable != null ) {
			canvas.drawBitmap(overlayDrawable.getBitmap(), 0, 0, paint);
		}
	}

	@Override
	public int getLeft() {
		return offsetX;
	}

	@Override
	public int getTop() {
		return offsetY;
	}
}
