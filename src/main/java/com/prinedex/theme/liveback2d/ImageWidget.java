/*
 * Image component that can hold nested child components and routes drawing, lifecycle calls and
 * touches to them. parse accepts "image" as its root, or any tag in extraTags, which lets other
 * widgets reuse it under their own element name. Children are created through the manager for each
 * recognised component tag and drawn in order after the inherited draw. Hit tests and touches try
 * children from last to first in this widget's local coordinates, then fall back to the inherited
 * handling.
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
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class ImageWidget extends Component {

    /**
     * Children in document order; the last one draws on top and is tried first for hit tests and
     * touches.
     */
    private ArrayList children = new ArrayList();

    /*package*/ ArrayList extraTags = new ArrayList();

    public ImageWidget(Context context, ComponentManager manager, Component parent) {
        super(context, manager, parent);
    }

    @Override
    public void draw(Canvas c, Paint p) {
        if (!visible) {
            return;
        }
        // Clamped percentage of the caller's paint alpha, or of 255 with no paint; for example 128
        // * 75 / 100 = 96. Zero skips the whole subtree.
        int computedAlpha = (int) ((null != p ? p.getAlpha() : 255) * Math.min(100, Math.max(0, alpha)) / 100.0f);
        if (computedAlpha == 0) {
            return;
        }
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

        // This widget's own Paint takes the caller's settings and the computed alpha, and is
        // reused for the inherited draw and every child.
        Paint p2 = this.paint;
        if (null != p) {
            p2.set(p);
        }
        p2.setAlpha(computedAlpha);

        super.draw(c, p2);

        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ((Component) it.next()).draw(c, p2);
        }
        c.restore();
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
    public boolean parse(XmlPullParser xp) {
        if (null == themePackage) {
            return false;
        }

        ArrayList parents = new ArrayList();

        try {
            int eventType;
            String tag;
            parseLoop:
            while (true) {
                eventType = xp.getEventType();
                tag = xp.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // "image" is a root only when nothing is open yet, while an extra tag is
                    // accepted at any depth.
                    if ((parents.size() == 0 && tag.equals("image")) || extraTags.contains(tag)) {
                        if (!super.parse(xp)) {
                            return false;
                        }
                        LivebackLog.logVerbose("[Image.loadScheme]<" + tag + ">");
                        parents.add(tag);
                    }
                    else if (Trigger.isValidType(tag)) {
                        if (!parents.get(parents.size() - 1).equals("image")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        if (!super.parse(xp)) {
                            return false;
                        }
                    }
                    else if (tag.equals("action")) {
                        if (!parents.get(parents.size() - 1).equals("image")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        if (!super.parse(xp)) {
                            return false;
                        }
                    }
                    else if (Component.isValidType(tag)) {
                        // A null from the manager means no component exists for this tag and is
                        // reported as an invalid scheme.
                        Component c = manager.createComponent(tag, this);
                        if (null == c) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        c.setThemePackage(themePackage);
                        if (!c.parse(xp)) {
                            // When a child fails to parse, it is not kept and parse returns the
                            // value of isDebugEnabled().
                            return LivebackConstants.isDebugEnabled();
                        }

                        children.add(c);
                    }
                    else {
                        return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (true) {
                        // Close tags must match the innermost open tag; once the stack empties on
                        // a root or extra tag, the loop exits with the parser on that end tag.
                        String parentTag = (String) parents.get(parents.size() - 1);
                        LivebackLog.logVerbose("[Image.loadScheme]</" + xp.getName() + ">");
                        if (!parentTag.equals(xp.getName())) {
                            LivebackLog.logVerbose("[Image.loadScheme]loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", xp.getLineNumber());
                        }
                        else {
                            parents.remove(parents.size() - 1);
                            if (parents.size() == 0 && (parentTag.equals("image") || extraTags.contains(parentTag))) {
                                // this is tailEndTag
                                break parseLoop;
                            }
                        }
                    }
                    break;
                }
                xp.next();
            }
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        } catch (IOException e) {
        	e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }

        parents.clear();

        return true;
    }

    @Override
    public boolean hitTest(int x, int y) {
        int size = children.size();
        if (size > 0) {
            // Converts to child coordinates by subtracting the scaled position: x 150 with getX()
            // 50 and scale 2 gives 150 - 100 = 50.
            int x2 = x - (int) (getX() * getScaleX());
            int y2 = y - (int) (getY() * getScaleY());
            for (int i = size - 1; i >= 0; --i) {
                Component c = (Component) children.get(i);
                if (c.hitTest(x2, y2)) {
                    return true;
                }
            }
        }
        // With no child hit, the untranslated point goes to the inherited test.
        return super.hitTest(x, y);
    }

    @Override
    public boolean handleTouch(int action, int x, int y) {
        int size = children.size();
        if (size > 0) {
            int x2 = x - (int) (getX() * getScaleX());
            int y2 = y - (int) (getY() * getScaleY());
            // The first child, from the top down, that handles the event consumes it; otherwise
            // the inherited handler gets the original coordinates.
            for (int i = size - 1; i >= 0; --i) {
                Component c = (Component) children.get(i);
                if (c.handleTouch(action, x2, y2)) {
                    return true;
                }
            }
        }
        return super.handleTouch(action, x, y);
    }

    /*package*/ void addTag(String tag) {
        if (!extraTags.contains(tag)) {
            extraTags.add(tag);
        }
    }

    /*package*/ void removeTag(String tag) {
        // Removes the single stored occurrence; unknown tags are ignored.
        if (extraTags.contains(tag)) {
            extraTags.remove(tag);
        }
    }
}
