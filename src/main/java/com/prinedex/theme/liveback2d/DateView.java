/*
 * Renders a date as a group of child components built from a theme scheme. parse reads XML from an
 * opening <date> tag and creates a number component for each of month, day and year, a frame
 * component for week, and image widgets for separators; trigger and action tags go to the
 * inherited parse. Every child goes into children, and the typed ones are also kept in their own
 * fields. Each draw pushes the current calendar values into those typed children, then draws all
 * children inside this widget's transformed and clipped canvas.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;

public class DateView extends TimeWidget {

    /**
     * Set by parse when its tag is seen and null if the scheme omits it, in which case draw skips
     * that value. A repeated tag replaces the field, but the earlier component stays in children
     * and is still drawn.
     */
    private NumberItemComponent month;
    private NumberItemComponent day;
    private NumberItemComponent year;
    private FrameComponent week;
    /**
     * Children in document order, which is also the order of drawing and of pause, resume, release
     * and layout calls.
     */
    private ArrayList children = new ArrayList();

    public DateView(Context context, ComponentManager manager, Component parent) {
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
        // Own alpha is a percentage clamped to 0..100 that scales the caller's paint alpha, or 255
        // without a paint: paint alpha 200 with alpha 50 gives 200 * 50 / 100 = 100. A result of 0
        // skips drawing entirely, children included.
        int computedAlpha = (int) ((null != p ? p.getAlpha() : 255) * Math.min(100, Math.max(0, alpha)) / 100.0f);
        if (computedAlpha == 0) {
            return;
        }
        updateTime();
        // The translate, the rotation and scale about the centre, and the clip to width by height
        // apply until the restore at the end, so the children draw under them too.
        c.save();
        c.translate(offsetX, offsetY);
        // Whole turns skip rotation; scale is a percentage where 100 means unchanged, so 150
        // scales by 1.5 around (width / 2, height / 2).
        if (angle % 360 != 0) {
            c.rotate(angle, width / 2, height / 2);
        }
        if (scale != 100) {
            c.scale(scale / 100.0f, scale / 100.0f, width / 2, height / 2);
        }

        {
            // Do clipping
            c.clipRect(0, 0, width, height);
        }

        // Reuses this widget's own Paint: it copies the caller's settings when given, overrides
        // only the alpha, and the same object goes to the inherited draw and to every child.
        Paint p2 = this.paint;
        if (null != p) {
            p2.set(p);
        }
        p2.setAlpha(computedAlpha);

        super.draw(c, p2);

        Calendar calendar = getCalendar();
        if (null != month) {
            int m = calendar.get(Calendar.MONTH);
            // Calendar.MONTH counts from 0, so January (0) becomes frame 1 and December (11) frame
            // 12.
            this.month.setFrame(m + 1);
        }
        if (null != day) {
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            this.day.setFrame(d);
        }
        if (null != year) {
            int y = calendar.get(Calendar.YEAR);
            this.year.setFrame(y);
        }
        if (null != week) {
            int w = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so frames run 0 (Sunday) to 6
            // (Saturday).
            this.week.setFrame(w - 1);
        }
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ((Component) it.next()).draw(c, p2);
        }
        c.restore();
    }

    /**
     * Expects the parser on the opening <date> tag, because each pass reads the current event
     * before advancing. Without a theme package it returns false at once, since every child is
     * given that package.
     */
    @Override
    public boolean parse(XmlPullParser xp) {
        if (null == themePackage) {
            return false;
        }

        // Stack of open tags; only "date" is ever pushed, so any end tag seen here other than
        // </date> is rejected.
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
                    if (tag.equals("date")) {
                        if (!super.parse(xp)) {
                            return false;
                        }
                        LivebackLog.logVerbose("[Date.loadScheme]<" + tag + ">");
                        parents.add(tag);
                    }
                    else if (tag.equals("month")) {
                        // A child tag before <date> meets an empty stack, and the exception this
                        // throws is reported by the catch below.
                        if (!parents.get(parents.size() - 1).equals("date")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        NumberItemComponent c = new NumberItemComponent(context, manager, this, "month");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        month = c;
                        children.add(c);
                    }
                    else if (tag.equals("day")) {
                        if (!parents.get(parents.size() - 1).equals("date")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        NumberItemComponent c = new NumberItemComponent(context, manager, this, "day");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        day = c;
                        children.add(c);
                    }
                    else if (tag.equals("year")) {
                        if (!parents.get(parents.size() - 1).equals("date")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        NumberItemComponent c = new NumberItemComponent(context, manager, this, "year");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        year = c;
                        children.add(c);
                    }
                    else if (tag.equals("separator")) {
                        if (!parents.get(parents.size() - 1).equals("date")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        // Separators are parsed as image widgets: the temporary "separator" extra
                        // tag lets ImageWidget.parse accept it as its root. With no field, a
                        // separator never has its frame set.
                        ImageWidget c = new ImageWidget(context, manager, this);
                        c.setThemePackage(themePackage);
                        c.addTag(tag);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        c.removeTag(tag);

                        children.add(c);
                    }
                    else if (tag.equals("week")) {
                        if (!parents.get(parents.size() - 1).equals("date")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        FrameComponent c = new FrameComponent(context, manager, this, "week");
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            return false;
                        }
                        week = c;
                        children.add(c);
                    }
                    else if (Trigger.isValidType(tag)) {
                        if (!parents.get(parents.size() - 1).equals("date")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        if (!super.parse(xp)) {
                            return false;
                        }
                    }
                    else if (tag.equals("action")) {
                        if (!parents.get(parents.size() - 1).equals("date")) {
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
                        // A close tag must match the innermost open tag; closing date returns
                        // true, leaving the parser on </date>.
                        String parentTag = (String) parents.get(parents.size() - 1);
                        LivebackLog.logVerbose("[Date.loadScheme]</" + xp.getName() + ">");
                        if (!parentTag.equals(xp.getName())) {
                            LivebackLog.logVerbose("[Date.loadScheme]loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        else {
                            parents.remove(parents.size() - 1);
                            if (parentTag.equals("date")) {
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
            // Any exception, XML and I/O errors included, is printed and reported as the generic
            // error.
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }
    }

}
