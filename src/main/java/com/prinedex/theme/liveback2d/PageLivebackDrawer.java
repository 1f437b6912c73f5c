/*
 * Reads the liveback element of a paged theme: an optional flick trigger, a transition whose type
 * must be one of the known transition names, and, under the transition, one background element per
 * page. Each background becomes a LivebackPage with this drawer as parent, is loaded by that
 * page's own loadScheme, and is appended to pages in document order. After parsing, paging turns
 * on when more than one page was read, and the first page becomes current.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * liveback drawer with paging function
 */
public class PageLivebackDrawer extends ActionDrawer {

    // ----------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------
    public PageLivebackDrawer(Context context) {
        super(context);
        name = "page";
    }

    // ----------------------------------------------------------
    // Methods
    // ----------------------------------------------------------

    /**
     * function to set file handle to read
     * 
     * the file read state will handles inside if read completed return true,
     * otherwise parser's position is where you left
     * 
     * @return false if occurs an error during read
     */
    @Override
    public boolean loadScheme(XmlPullParser parser) {
        // Each page receives this theme package, so loading cannot start without it.
        if (theme == null)
            return false;

        String tag = null;

        ArrayList<String> scope = new ArrayList<String>();

        // The parser arrives positioned on the opening liveback element, which is pushed first so
        // trigger and transition can check for it as their parent.
        tag = parser.getName();
        LivebackLog.logVerbose("[PageLivebackDrawer.loadScheme]<" + tag + ">");
        scope.add(tag);

        try {
            while (true) {
                int eventType = parser.getEventType();

                tag = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only interval and type are accepted on a trigger; interval is read and
                        // ignored, and type must be flick.
                        if (tag.equals("trigger")) {
                            String parentTag = scope.get(scope.size() - 1);
                            if (!parentTag.equals("liveback"))
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            int cnt = parser.getAttributeCount();
                            for (int i = 0; i < cnt; i++) {
                                final String attr = parser.getAttributeName(i);
                                final String value = parser.getAttributeValue(i);
                                if (attr.equals("interval")) {
                                    // accepted but not used
                                } else if (attr.equals("type")) {
                                    // only supporting flick
                                    if (!value.equals("flick"))
                                        return LivebackConstants.reportErrorAtLine("invalid attribute value", parser.getLineNumber());
                                } else {
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attr, parser.getLineNumber());
                                }
                            }
                            LivebackLog.logVerbose("[PageLivebackDrawer.loadScheme]<" + tag + ">");
                            scope.add(tag);
                        } else if (tag.equals("transition")) {
                            final String parentTag = scope.get(scope.size() - 1);
                            if (!parentTag.equals("liveback")) {
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            }

                            // Exactly one attribute, type, is allowed, and its value must appear
                            // in TRANSITION_NAMES before createTransition is called. The result
                            // goes into the inherited transition field, so a later transition
                            // element replaces an earlier one.
                            if (parser.getAttributeCount() != 1) {
                                return LivebackConstants.reportErrorAtLine("incorrect attribute count", parser.getLineNumber());
                            }

                            final String attribute = parser.getAttributeName(0);
                            if (!attribute.equals("type")) {
                                return LivebackConstants.reportErrorAtLine("unknown attribute" + attribute, parser.getLineNumber());
                            }
                            final String typeValue = parser.getAttributeValue(0);
                            boolean found = false;
                            for (int i = 0; i < LivebackConstants.TRANSITION_NAMES.length; i++) {
                                if (typeValue.equals(LivebackConstants.TRANSITION_NAMES[i])) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                return LivebackConstants.reportErrorAtLine("unknown attribute value " + typeValue, parser.getLineNumber());
                            }

                            transition = Transition.createTransition(typeValue);
                            LivebackLog.logVerbose("[PageLivebackDrawer.loadScheme]<" + tag + ">");
                            scope.add(tag);
                        } else if (tag.equals("background")) {
                            // construct page
                            final String parentTag = scope.get(scope.size() - 1);
                            // Backgrounds are accepted only inside transition. The page returns on
                            // the background's end tag without advancing, so that end tag never
                            // reaches this loop and scope stays matched.
                            if (!parentTag.equals("transition")) {
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            }
                            // create background drawer
                            final LivebackPage page = new LivebackPage(context, this);
                            page.setThemePackage(theme);
                            // adding new page
                            if (!page.loadScheme(parser)) {
                                return false;
                            }
                            // Pages keep document order, so index 0 is the first background in the
                            // file.
                            pages.add(page);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String myTag = scope.get(scope.size() - 1);
                        LivebackLog.logVerbose("[PageLivebackDrawer.loadScheme]</" + parser.getName() + ">");
                        // Every end tag seen here must close the innermost tag on scope; a
                        // mismatch fails the load.
                        if (!myTag.equals(parser.getName())) {
                            LivebackLog.logVerbose("[PageLivebackDrawer.loadScheme]loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        scope.remove(scope.size() - 1);
                        break;
                    default:
                        break;
                }

                // The loop stops at END_DOCUMENT rather than at the closing liveback tag.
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
        // check for paging function
        paged = pages.size() > 1;
        // set to first page
        currentIndex = 0;
        // destroy scope
        scope.clear();
        return true;
    }
}
