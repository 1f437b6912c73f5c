/*
 * Owns the top-level components of a page in parse order, lays them out, draws them in that order,
 * and offers touches in reverse order so the last drawn gets the first chance. resume and pause
 * start and stop each component's actions and register or unregister time and battery broadcast
 * receivers. Both receivers call notifyChange, which asks the page's update token for a redraw.
 * The page supplies the shared Actioner, the update token and the draw scale.
 */
package com.prinedex.theme.liveback2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * 컴포넌트들의 전체적인 관리를 담당하는 클래스
 *
 */
public final class ComponentManager {
	private Context context;
	/**
	 * Untyped list holding only Component instances; insertion order is both the draw order and
	 * the reverse touch order.
	 */
	private ArrayList components;
	private Actioner actions;
	private boolean resumed = false;
	/**
	 * Static, so it is shared by every manager. BatteryReceiver writes it as a 0 to 100 value, and
	 * it stays 0 until the first battery broadcast arrives.
	 */
	static int batteryLevel = 0;
	
	/**
	 * Taken from the page's animator; with no page it stays null and notifyChange does nothing.
	 */
	protected UpdateToken updateToken = null;
	private LivebackPage page;
	
	public ComponentManager(Context context, LivebackPage page) {
		this.context = context;
		components = new ArrayList();
		if(page != null) {
			this.page = page;
			actions = page.getScheduler();
			updateToken = page.animator;
		}
	}
		
	public void apply() {
		LivebackLog.logTrace("[ComponentManager.apply]");
		for(Object c : components) {
			Component component = (Component)c;
			component.layout();
		}
	}
	
	/**
	 * The resumed flag makes repeated pause or resume calls no-ops, so receivers are never
	 * registered or unregistered twice.
	 */
	public void pause() {
		if(resumed) {
			LivebackLog.logTrace("[ComponentManager.pause]");
			for(Object c : components) {
				Component component = (Component)c;
				component.pause();
			}
			if(timeReceiver != null) {
				context.unregisterReceiver(timeReceiver);
				timeReceiver = null;
			}
			if(batteryReceiver != null) {
				context.unregisterReceiver(batteryReceiver);
				batteryReceiver = null;
			}
			
			resumed = false;
		}
	}
	
	public void resume() {
		if(!resumed) {
			LivebackLog.logTrace("[ComponentManager.resume]");
			for(Object c : components) {
				Component component = (Component)c;
				component.resume();
			}
			if(timeReceiver == null) {			
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				
				timeReceiver = new TimeReceiver(this);
				context.registerReceiver(timeReceiver, filter);
			}
			
			if(batteryReceiver == null) {
				IntentFilter filter = new IntentFilter();
				// Battery change is a sticky broadcast, so registering normally delivers the
				// current level soon after.
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				batteryReceiver = new BatteryReceiver(this);
				context.registerReceiver(batteryReceiver, filter);
			}
			
			resumed = true;
		}
	}
	
	/**
	 * Works whether or not the manager is resumed: it unregisters whatever receivers remain and
	 * empties the list.
	 */
	public void destroy() {
		for(Object c : components) {
			Component component = (Component)c;
			component.release();
		}
		
		if(timeReceiver != null) {
			context.unregisterReceiver(timeReceiver);
			timeReceiver = null;
		}
		if(batteryReceiver != null) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		
		components.clear();
	}
	
	/**
	 * Top-level components have no parent. The theme package is set before parse because parse
	 * fails without it, and a component is added only if its parse succeeds.
	 */
	public boolean parseComponent(XmlPullParser parser, ThemePackage themePackage) {
		String type = parser.getName();
		Component component = createComponent(type, null);
		
		if (component == null) {
			return LivebackConstants.reportErrorAtLine("invalid component " + type, parser.getLineNumber());
		}
		
		component.setThemePackage(themePackage);
		if (component.parse(parser)) {
			components.add(component);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null for any type outside the nine listed names.
	 */
	Component createComponent(String type, Component parent) {
		Component component = null;
		if(type.equals("image")) {
			component = new ImageWidget(context, this, parent);
		}
		else if(type.equals("text")) {
			component = new TextWidget(context, this, parent);
		}
		else if(type.equals("analogClock")) {
			component = new AnalogClock(context, this, parent);
		}
		else if(type.equals("digitalClock")) {
			component = new DigitalClock(context, this, parent);
		}
		else if(type.equals("textClock")) {
			component = new TextClockElement(context, this, parent);
		}
		else if(type.equals("textDate")) {
			component = new TextDateObject(context, this, parent);
		}
		else if(type.equals("textBattery")) {
			component = new TextBatteryElement(context, this, parent);
		}
		else if(type.equals("date")) {
			component = new DateView(context, this, parent);
		}
		else if(type.equals("battery")) {
			component = new BatteryDrawer(context, this, parent);
		}
		
		return component;
	}

	float scaleX = 1.f;
	float scaleY = 1.f;
	private boolean scaleInitialized = false;
	
	/**
	 * Scale is copied from the page once, on the first draw, and components read it through
	 * getScaleX/getScaleY; this needs a non-null page.
	 */
	public void draw(Canvas canvas, Paint paint) {
		if (!scaleInitialized) {
			scaleX = page.getScaleX();
			scaleY = page.getScaleY();
			scaleInitialized = true;
		}
		
		for(Object c : components) {
			Component component = (Component)c;
			component.draw(canvas, paint);
		}
	}
	
	public void notifyChange() {
		LivebackLog.logTrace("[ComponentManager.onChange]");
		if (updateToken != null) {
			updateToken.requestUpdate();
		}
	}
	
	private TimeReceiver timeReceiver = null;
	private BatteryReceiver batteryReceiver = null;
	
	private static class BatteryReceiver extends BroadcastReceiver {
		private ComponentManager manager;
		
		public BatteryReceiver(ComponentManager manager) {
			this.manager = manager;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			    if(level >= 0 && scale > 0) {
			    	// For example, level 45 on scale 50 gives 90. An invalid level or scale keeps
			    	// the old value but still triggers a redraw.
			    	batteryLevel = level * 100 / scale;
			    }
				manager.notifyChange();
			}
		}
	}
	
	private static class TimeReceiver extends BroadcastReceiver {

		private ComponentManager manager;
		
		public TimeReceiver(ComponentManager manager) {
			this.manager = manager;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				manager.notifyChange();
			}
		}
		
	}

	public final Actioner getActions() {
		return actions;
	}

	/**
	 * Walks from the last component to the first and stops at the first one that accepts the
	 * touch.
	 */
	public boolean dispatchTouch(int x, int y) {
		for(int i = components.size() - 1; i >= 0; i--) {
			Component component = (Component)components.get(i);
			if(component.hitTest(x, y)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean dispatchDrag(int action, int x, int y) {
		for(int i = components.size() - 1; i >= 0; i--) {
			Component component = (Component)components.get(i);
			if(component.handleTouch(action, x, y)) {
				return true;
			}
		}
		
		return false;
	}
}
