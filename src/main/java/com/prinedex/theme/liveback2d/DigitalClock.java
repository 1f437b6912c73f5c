/*
 * Renders a digital clock as child components built from a theme scheme. parse reads XML from an
 * opening <digitalClock> tag and creates number components for hour and minute, a frame component
 * for amPm, and image widgets for separators; trigger and action tags go to the inherited parse.
 * On each draw the hour, minute and am/pm values from the inherited time methods become frame
 * numbers on the typed children, and all children then draw under this widget's transform and
 * clip. Lifecycle calls are passed to the children list in insertion order.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;

public class DigitalClock extends TimeWidget {

    /**
     * Each field stays null if the scheme omits its tag, and draw then leaves that part alone; a
     * repeated tag replaces the field while the older child remains in children.
     */
    private FrameComponent amPm;
    private NumberItemComponent hour;
    private NumberItemComponent minute;
    /**
     * Holds every child parse creates, separators included; only this list is drawn and receives
     * lifecycle calls.
     */
    private ArrayList children = new ArrayList();

    public DigitalClock(Context context, ComponentManager manager, Component parent) {
        super(context, manager, parent);
    }

    @Override
    public void pause() {
        super.pause();
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ((Component) it.next()).pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ((Component) it.next()).resume();
        }
    }

    @Override
    public void release() {
        if (null != actions) {
            actions.dispose();
        }
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ((Component) it.next()).release();
        }
    }

    @Override
	public void layout() {
		super.layout();
		for (Iterator it = children.iterator(); it.hasNext(); ) {
			((Component) it.next()).layout();
		}
	}
    
    @Override
    public void draw(Canvas c, Paint p) {
        if (!visible) {
            return;
        }
        // Same alpha rule as the rest of the widgets: clamped percentage of the caller's paint
        // alpha, or of 255 without one, for example 255 * 40 / 100 = 102 after int truncation;
        // zero draws nothing.
        int computedAlpha = (int) ((null != p ? p.getAlpha() : 255) * Math.min(100, Math.max(0, alpha)) / 100.0f);
        if (computedAlpha == 0) {
            return;
        }
        updateTime();
        c.save();
        c.translate(offsetX, offsetY);
        if(angle % 360 != 0) {
            c.rotate(angle, width / 2, height / 2);
        }
        if (scale != 100) {
            c.scale(scale / 100.0f, scale / 100.0f, width / 2, height / 2);
        }

        {
            // Do clipping
            c.clipRect(0, 0, width, height);
        }

        // Copies the caller's paint into this widget's own Paint and sets only the computed alpha,
        // so one object serves the inherited draw and every child.
        Paint p2 = this.paint;
        if (null != p) {
            p2.set(p);
        }
        p2.setAlpha(computedAlpha);

        super.draw(c, p2);

        updateTime();

        if (null != hour) {
            // The local int shadows the field of the same name, so this.hour is needed to reach
            // the component.
            int hour = getHour();
            this.hour.setFrame(hour);
        }

        if (null != minute) {
            int minute = getMinute();
            this.minute.setFrame(minute);
        }

        if (null != amPm) {
            int amPm = getAmPm();
            // Any nonzero getAmPm() value maps to frame 1 and zero to frame 0, so the amPm
            // component uses exactly two frames.
            this.amPm.setFrame(amPm == 0 ? 0 : 1);
        }

        // Children draw after the frames are set, so each pass shows the time just read, in parse
        // order.
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ((Component) it.next()).draw(c, p2);
        }
        c.restore();
    }

    /**
     * Must be called with the parser on <digitalClock>, since the loop reads the current event
     * first. Returns false with no theme package because every child is given it.
     */
    @Override
    public boolean parse(XmlPullParser xp) {
        if (null == themePackage) {
            return false;
        }

        // Only "digitalClock" is pushed, so each child check requires it as the innermost open
        // tag, and any other end tag here is a mismatch.
        ArrayList parents = new ArrayList();

        try {
            int eventType;
            String tag;
            while (true) {
                eventType = xp.getEventType();
                tag = xp.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (tag.equals("digitalClock")) {
                        if (!super.parse(xp)) {
                            return false;
                        }
                        LivebackLog.logVerbose("[DigitalClock.loadScheme]<" + tag + ">");
                        parents.add(tag);
                    }
                    else if (tag.equals("amPm")) {
                        // A child tag before the root finds the stack empty; the exception this
                        // throws ends in the catch as the generic error.
                        if (!parents.get(parents.size() - 1).equals("digitalClock")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        FrameComponent c = new FrameComponent(context, manager, this, "amPm");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        amPm = c;
                        children.add(c);
                    }
                    else if (tag.equals("hour")) {
                        if (!parents.get(parents.size() - 1).equals("digitalClock")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        NumberItemComponent c = new NumberItemComponent(context, manager, this, "hour");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        hour = c;
                        children.add(c);
                    }
                    else if (tag.equals("minute")) {
                        if (!parents.get(parents.size() - 1).equals("digitalClock")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        NumberItemComponent c = new NumberItemComponent(context, manager, this, "minute");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        minute = c;
                        children.add(c);
                    }
                    else if (tag.equals("separator")) {
                        if (!parents.get(parents.size() - 1).equals("digitalClock")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        // Adding "separator" to its extra tags lets ImageWidget.parse accept this
                        // element as its root; the tag is removed once parsing finishes.
                        ImageWidget c = new ImageWidget(context, manager, this);
                        c.setThemePackage(themePackage);
                        c.addTag(tag);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        c.removeTag(tag);

                        children.add(c);
                    }
                    else if (Trigger.isValidType(tag)) {
                        if (!parents.get(parents.size() - 1).equals("digitalClock")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        if (!super.parse(xp)) {
                            return false;
                        }
                    }
                    else if (tag.equals("action")) {
                        if (!parents.get(parents.size() - 1).equals("digitalClock")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        if (!super.parse(xp)) {
                            return false;
                        }
                    }
                    else {
                        return LivebackConstants.reportErrorAtLine("unknown element " + tag, xp.getLineNumber());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (true) {
                        // The end tag must match the innermost open tag; closing digitalClock
                        // returns true with the parser left on it.
                        String parentTag = (String) parents.get(parents.size() - 1);
                        LivebackLog.logVerbose("[DigitalClock.loadScheme]</" + xp.getName() + ">");
                        if (!parentTag.equals(xp.getName())) {
                            LivebackLog.logVerbose("[DigitalClock.loadScheme]loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        else {
                            parents.remove(parents.size() - 1);
                            if (parentTag.equals("digitalClock")) {
                                // this is tailEndTag
                                return true;
                            }
                        }
                    }
                    break;
                }
                xp.next();
            }
        } catch (Exception e) {
            // Every exception is printed and turned into the generic error report.
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }
    }

}
