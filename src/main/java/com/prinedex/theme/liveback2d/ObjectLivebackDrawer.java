/*
 * Loads an "object" liveback scheme, starting on the parser's current root tag and reading to the
 * end of the document. Each background child becomes a page, and every object child goes to one
 * shared object manager created on first use. Both must sit directly under a root named liveback.
 * A scheme with more than one page is rejected; otherwise the drawer starts on page 0.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * Drawer of Object Liveback
 */
public class ObjectLivebackDrawer extends ActionDrawer {
    public ObjectLivebackDrawer(Context context) {
        super(context);
        // Sets the name this drawer is known by.
        name = "object";
    }

    @Override
    public boolean loadScheme(XmlPullParser parser) {
        // A theme must be set before loading, because pages and objects load their resources from
        // it.
        if (theme == null) {
            return false;
        }

        // Only the root tag is pushed here; child loaders read their own elements, so the top of
        // the stack stays the root while children are handled.
        ArrayList<String> stack = new ArrayList<String>();
        String eventName = parser.getName();
        LivebackLog.logVerbose("[ObjectLivebackDrawer.loadScheme]<" + eventName
                + ">");
        stack.add(eventName);

        try {
            while (true) {
                int eventTag = parser.getEventType();
                eventName = parser.getName();
                if (eventTag == XmlPullParser.START_TAG) {
                    String last = stack.get(stack.size() - 1);
                    if (eventName.equals("background")) {
                        // Backgrounds are accepted only when the innermost open tag, which is the
                        // root, is named liveback.
                        if (!last.equals("liveback")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                    parser.getLineNumber());
                        }
                        LivebackPage page = new LivebackPage(context, this);
                        page.setThemePackage(theme);
                        if (!page.loadScheme(parser)) {
                            return false;
                        }
                        pages.add(page);
                    } else if (eventName.equals("object")) {
                        if (!last.equals("liveback")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                    parser.getLineNumber());
                        }
                        // Objects share one manager, created on the first object element and given
                        // the theme then.
                        if (objectGroup == null) {
                            objectGroup = new ObjectManager(context, this);
                            objectGroup.setThemeSource(theme);
                        }
                        if (!objectGroup.parseElement(parser)) {
                            return false;
                        }
                    }
                } else if (eventTag == XmlPullParser.END_TAG) {
                    String last = stack.get(stack.size() - 1);

                    LivebackLog.logVerbose("[ObjectLivebackDrawer.loadScheme]</"
                            + parser.getName() + ">");
                    if (!last.equals(parser.getName())) {
                        LivebackLog.logVerbose("[ObjectLivebackDrawer.loadScheme]not match tag!");
                        return LivebackConstants.reportErrorAtLine(
                                "invalid scheme", parser.getLineNumber());
                    }
                    stack.remove(stack.size() - 1);
                }

                // Unlike the component parsers, this loop runs until the end of the document
                // rather than stopping on a matching end tag.
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        } catch (IOException e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }

        // Zero or one page is accepted, with the drawer starting at index 0. Two or more pages set
        // paged and report an error.
        paged = pages.size() > 1;
        if (paged) {
            return LivebackConstants.reportError("object type liveback have only one page");
        } else {
            currentIndex = 0;
        }
        stack.clear();
        return true;
    }
}
