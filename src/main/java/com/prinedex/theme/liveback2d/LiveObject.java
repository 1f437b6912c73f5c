/*
 * Base for objects read from theme XML that produce drawable elements for a host. A subclass fills
 * its fields in parse, then builds elements through createDrawable. pause, resume and dispose
 * forward to the optional action scheduler and keep the running flag in step. hitTest defers to an
 * element's scheduler when it has one.
 */
package com.prinedex.theme.liveback2d;

import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;

public abstract class LiveObject {
	protected ObjectHost host;
	protected Actioner action;
	protected ThemePackage themeSource;
	protected long duration = -1;
	protected boolean running = false;
	protected float scale = 0f;
	
	public LiveObject(ObjectHost host) {
		this.host = host;
	}
	
	public final Actioner getAction() {
		return action;
	}
	
	/**
	 * Without a sub-scheduler the element tests its own bounds; otherwise the element's own
	 * triggers, the copies bound to it, are tested.
	 */
	public boolean hitTest(LivebackElement element, int x, int y) {
		Actioner sub = element.getScheduler();
		if (sub == null)
			return element.isInside(x, y);

		return sub.hitTestFor(sub, x, y);
	}
	
	public boolean hitTest(LivebackElement element, int motionAction, int x, int y) {
		Actioner sub = element.getScheduler();
		if (sub == null)
			return element.isInsideBounds(x, y);

		return sub.hitTestForId(sub, motionAction, x, y);
	}

	public void dispose() {
		// The action is paused before disposal only when the object is running, so an already
		// paused action is not paused again.
		if (running) pause();
		themeSource = null;
		if (action != null) action.dispose();
	}
	
	public void pause() {
		if (action != null) action.pause();
		running = false;
	}
	
	public void resume() {
		if (action != null) action.resume();
		running = true;
	}
	
	public void reset() {
	}
	
	public void setScale(float value) {
		scale = value;
	}
	
	public void setThemeSource(ThemePackage themeSource) {
		this.themeSource = themeSource;
	}
	
	public ThemePackage getThemeSource() {
		return themeSource;
	}
	
	public abstract boolean parse(XmlPullParser parser);
	
	/**
	 * Scale adds a fraction of the base. Duration 1000 with scale 0.5 gives 1000 + 500 = 1500, and
	 * the cast truncates the added part. With the defaults, duration -1 and scale 0, the result
	 * stays -1.
	 */
	public long getDuration() {
		return duration + (long) (duration * scale);
	}
	
	public abstract LivebackElement createDrawable();
	
	public abstract LivebackElement createDrawable(int limit, int duration);
	
	public abstract void start();
	
	public abstract void onDrag(int dx, int dy);
}
