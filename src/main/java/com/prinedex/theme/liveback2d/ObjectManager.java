/*
 * Hosts the live objects parsed from theme XML and the elements they draw. parseElement builds an
 * object per recognised tag once a theme source is set. Objects hand elements back through
 * addDrawable or addPendingDrawable, which store them and signal the update token. draw paints the
 * elements in insertion order, while touch tests walk the list from last to first. pause and
 * resume fan out to objects and elements, guarded by the running flag. clear tears everything down
 * and drops the page and theme. Host getters delegate to the page or scheduler, with -1 or 0 when
 * either is absent.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.prinedex.theme.liveback2d.action.Actioner;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public final class ObjectManager implements ObjectHost {
	/**
	 * Parsed objects, in parse order; every fan-out method walks this list.
	 */
	private ArrayList objects = new ArrayList();
	/**
	 * Elements drawn each frame and hit-tested on touch; later entries are tested first.
	 */
	private ArrayList drawables = new ArrayList();
	/**
	 * Elements also tracked here so removePending can take them back out of drawables.
	 */
	private ArrayList pendingDrawables = new ArrayList();
	private Context context;
	private Actioner action;
	private ActionDrawer drawer;
	private LivebackPage page = null;
	private ThemePackage themeSource;
	private boolean running = false;
	private UpdateToken updateToken = null;
	private boolean initialized = false;
	/**
	 * Stays 1 until the first draw while running copies the page or drawer scale.
	 */
	float scaleX = 1f;
	float scaleY = 1f;
	
	/**
	 * Only an ActionDrawer supplies a scheduler and update token; any other element leaves both
	 * null, so getWidth and getHeight return -1.
	 */
	public ObjectManager(Context context, Element element) {
		this.context = context;
		if (element == null) return;
		if (element instanceof ActionDrawer) {
			ActionDrawer ad = (ActionDrawer)element;
			action = ad.getScheduler();
			drawer = ad;
			updateToken = drawer.tracker;
		}
	}
	
	/**
	 * A null page leaves action, update token and page null; the page getters then return -1 or 0.
	 */
	public ObjectManager(Context context, LivebackPage page) {
		this.page = page;
		this.context = context;
		if (page != null) {
			action = page.getScheduler();
			updateToken = page.animator;
		}
	}
	
	public final Actioner getAction() {
		return action;
	}
	
	public void setThemeSource(ThemePackage themeSource) {
		this.themeSource = themeSource;
	}
	
	/**
	 * "object" and "simpleObject" are recognised; any other name yields null, which makes
	 * parseElement return false.
	 */
	private LiveObject createObject(String type) {
		if (type.equals("object")) {
			return new LinearMoveObjectType(this);
		} else if (type.equals("simpleObject")) {
			return new SimpleObjectType(this);
		}
		return null;
	}
	
	/**
	 * Resets objects and releases elements but keeps both lists, unlike clear, which empties them.
	 */
	public void release() {
		Iterator i = objects.iterator();
		while (i.hasNext()) {
			LiveObject o = (LiveObject)i.next();
			o.reset();
		}
		
		i = drawables.iterator();
		while (i.hasNext()) {
			LivebackElement e = (LivebackElement)i.next();
			e.release();
		}
	}
	
	public void draw(Canvas canvas, Paint paint) {
		if (running) {
			// Scale is read once, on the first draw while running. When both a page and a drawer
			// are set, the drawer's scale wins, and later changes to either are not seen.
			if (!initialized) {
				if (page != null) {
					scaleX = page.scaleX;
					scaleY = page.scaleY;
				}
				
				if (drawer != null) {
					scaleX = drawer.getScaleX();
					scaleY = drawer.getScaleY();
				}
				initialized = true;
			}			
			
			synchronized (drawables) {
				Iterator i = drawables.iterator();
				while (i.hasNext()) {
					LivebackElement e = (LivebackElement)i.next();
					e.draw(canvas, paint);
				}
			}
		}
	}
	
	public void pause() {
		if (running) {
			LivebackLog.logNotice("[ObjectManager.pause]");
			Iterator i = objects.iterator();
			while (i.hasNext()) {
				LiveObject o = (LiveObject)i.next();
				o.pause();
			}
			
			i = drawables.iterator();
			while (i.hasNext()) {
				LivebackElement e = (LivebackElement)i.next();
				e.stop();
			}
			running = false;
		}
	}
	
	public void resume() {
		if (!running) {
			LivebackLog.logNotice("[ObjectManager.resume]");
			Iterator i = objects.iterator();
			while (i.hasNext()) {
				LiveObject o = (LiveObject)i.next();
				o.resume();
			}
			
			i = drawables.iterator();
			while (i.hasNext()) {
				LivebackElement e = (LivebackElement)i.next();
				e.start();
			}
			running = true;
		}
	}

	/**
	 * Returns false when no theme source is set, the tag is unrecognised or the object's parse
	 * fails. Only a successful object is kept, and the theme is set before parse so parse can read
	 * from it.
	 */
	public boolean parseElement(XmlPullParser parser) {
		boolean ok = false;
		String name;
		LiveObject obj;

		if (themeSource != null) {
			name = parser.getName();
			obj = createObject(name);
			if (obj != null) {
				obj.setThemeSource(themeSource);
				if (obj.parse(parser)) {
					objects.add(obj);
					ok = true;
				}
			}
		}
		return ok;
	}
	
	public void clear() {
		ArrayList array = drawables;
		int size = array.size();
		if (size > 0) {
			Iterator i = array.iterator();
			while (i.hasNext()) {
				LivebackElement e = (LivebackElement)i.next();
				e.stop();
				e.reset();
			}
			array.clear();
		}
	
		array = objects;
		if (array.size() > 0) {
			Iterator i = array.iterator();
			while (i.hasNext()) {
				LiveObject o = (LiveObject)i.next();
				o.pause();
				o.dispose();
			}
			array.clear();
		}
		// Clears the pool kept by LinearMoveObjectType, after its objects have been disposed.
		LinearMoveObjectType.clearPool();
		page = null;
		themeSource = null;
	}
	
	public void start() {
		Iterator i = objects.iterator();
		while (i.hasNext()) {
			LiveObject obj = (LiveObject)i.next();
			obj.start();
		}
	}
	
	public void onDrag(int dx, int dy) {
		Iterator i = objects.iterator();
		while (i.hasNext()) {
			LiveObject o = (LiveObject)i.next();
			o.onDrag(dx, dy);
		}
	}
	
	/**
	 * Each object adds this fraction to its duration in getDuration, so 0.5 makes a 1000 duration
	 * read as 1500.
	 */
	void setScale(float scale) {
		Iterator i = objects.iterator();
		while (i.hasNext()) {
			LiveObject o = (LiveObject)i.next();
			o.setScale(scale);
		}
	}

	@Override
	public void addPendingDrawable(LivebackElement drawable, boolean wait) {
		// The element goes only into the pending list, not into drawables. With wait set, the
		// token is released rather than an update requested.
		synchronized (pendingDrawables) {
			pendingDrawables.add(drawable);
			if (updateToken != null) {
				if (wait)
					updateToken.release();
				else
					updateToken.requestUpdate();
			}
		}
	}
	
	@Override
	public void addDrawable(LivebackElement drawable, boolean wait) {
		// The element's action is resumed only while the manager runs; one added while paused
		// keeps its action state as it was.
		if (drawable.action != null && running) {
			drawable.action.resume();
		}
		
		synchronized (drawables) {
			drawables.add(drawable);
			if (updateToken != null) {
				// With wait set, the update token is acquired. A matching release comes from
				// addPendingDrawable or releaseUpdate.
				if (wait)
					updateToken.acquire();
				else
					updateToken.requestUpdate();
			}
		}
	}
	
	@Override
	public void releaseUpdate() {
		if (updateToken != null)	updateToken.release();
	}
	
	@Override
	public void acquireUpdate() {
		if (updateToken != null)	updateToken.acquire();
	}

	/**
	 * Each pending element is removed from drawables if present and then reset. An entry never
	 * added to drawables is only reset, since ArrayList.remove returns false for it.
	 */
	public void removePending() {
		Iterator i = pendingDrawables.iterator();
		while(i.hasNext()) {
			LivebackElement e = (LivebackElement)i.next();
			drawables.remove(e);
			e.reset();
		}
		pendingDrawables.clear();
	}

	public void restartDrawables() {
		Iterator i = drawables.iterator();
		while (i.hasNext()) {
			LivebackElement e = (LivebackElement)i.next();
			e.updateLayout();
		}
	}

	/**
	 * Only the first SimpleObjectType whose action label equals name is used; the break skips
	 * later matches. name must be non-null, because name.equals is called on it.
	 */
	void updateNamedElement(String name, int repeat, int frame) {
		Iterator i = objects.iterator();
		while (i.hasNext()) {
			LiveObject lo = (LiveObject)i.next();
			if (!(lo instanceof SimpleObjectType)) continue;
			
			SimpleObjectType so = (SimpleObjectType)lo;
			if (name.equals(so.action.getLabel())) {
				LivebackElement e = so.createDrawable(repeat, frame);
				e.release();
				break;
			}
		}
	}

	/**
	 * Scans from the last index down and stops at the first hit. With three elements, index 2 is
	 * tested first. An empty list returns false.
	 */
	public boolean onTouchDown(int x, int y) {
		boolean ok = false;
		ArrayList array = this.drawables;
		int i = array.size();
		while (--i >= 0) {
			LivebackElement e = (LivebackElement)array.get(i);
			if (e.liveObject.hitTest(e, x, y)) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	public boolean onTouchMove(int motionAction, int x, int y) {
		boolean ok = false;
		ArrayList array = this.drawables;
		int i = array.size();
		while (--i >= 0) {
			LivebackElement e = (LivebackElement)array.get(i);
			if (e.liveObject.hitTest(e, motionAction, x, y)) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	/**
	 * Only SimpleObjectItem elements count; an element whose action label is null never matches.
	 */
	public int countNamedDrawables(String name) {
		int count = 0;
		Iterator i = drawables.iterator();
		while (i.hasNext()) {
			LivebackElement e = (LivebackElement)i.next();
			if (e instanceof SimpleObjectItem) {
				SimpleObjectItem s = (SimpleObjectItem)e;
				String label = s.liveObject.action.getLabel();
				if (label != null && label.equals(name)) count++;
			}
		}
		return count;
	}

	@Override
	public int getHeight() {
		// Size comes from the scheduler's item, so a manager built from a non-drawer element or a
		// null page reports -1.
		return action != null ? action.getItem().getHeight() : -1;
	}

	@Override
	public int getWidth() {
		return action != null ? action.getItem().getWidth() : -1;
	}

	@Override
	public int getTouchX() {
		return page != null ? page.getTouchX() : -1;
	}

	@Override
	public int getTouchY() {
		return page != null ? page.getTouchY() : -1;
	}

	@Override
	public int getTouchDeltaX() {
		return page != null ? page.getTouchDeltaX() : -1;
	}

	@Override
	public int getTouchDeltaY() {
		return page != null ? page.getTouchDeltaY() : -1;
	}

	@Override
	public int getBatteryLevel() {
		// The page-derived counts fall back to 0, not -1, when no page is set.
		return page != null ? page.getBatteryLevel() : 0;
	}

	@Override
	public int getCallBadgeCount() {
		return page != null ? page.getCallBadgeCount() : 0;
	}

	@Override
	public int getMessageBadgeCount() {
		return page != null ? page.getMessageBadgeCount() : 0;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}

	@Override
	public float getScaleY() {
		return scaleY;
	}
}
