/*
 * Parses one imageTextPart element from an XML pull parser. It reads the inherited text-part
 * attributes plus a required src attribute, and turns each nested action element into a
 * PartAction. The parser must start on the opening tag. loadScheme walks events until the matching
 * closing tag and returns with the parser left on it, so the caller's own loop advances past it.
 * Each structural problem is reported through LivebackConstants and becomes a false return.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ImageTextPart extends TextPart {

    /**
     * Path taken from the required src attribute; it stays null until loadProperties succeeds.
     */
    private String mSrc;

    public String getSource() {
        return mSrc;
    }

    @Override
    public boolean loadScheme(XmlPullParser parser) {

        // Holds open element names so each end tag can be checked against its start tag. Only
        // imageTextPart is ever pushed, because each action consumes its own end tag.
        ArrayList<String> tagStack = new ArrayList<String>();

        try {
            while (true) {
                int type = parser.getEventType();
                String name = parser.getName();

                switch (type) {
                    case XmlPullParser.START_TAG: {
                        // This tag is expected as the first event. A second imageTextPart inside
                        // the first is rejected because the stack is no longer empty.
                        if (name.equals("imageTextPart")) {
                            if (tagStack.size() != 0)
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            // attributes
                            LivebackLog.logFine("[ImageTextPart.loadScheme]<" + name + ">");

                            if (!loadProperties(parser))
                                return false;

                            tagStack.add(name); // for matching tag
                        } else if (name.equals("action")) {
                            if (!(tagStack.get(tagStack.size() - 1)).equals("imageTextPart")) {
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            }

                            // PartAction.loadScheme consumes events up to the action's end tag, so
                            // this loop never sees that end tag.
                            if (!loadPartActionScheme(parser))
                                return false;
                        } else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String startTagName = tagStack.get(tagStack.size() - 1);

                        LivebackLog.logFine("[ImageTextPart.loadScheme]</" + parser.getName() + ">");

                        if (!startTagName.equals(parser.getName())) {
                            LivebackLog.logFine("[ImageTextPart.loadScheme]" + "loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        tagStack.remove(tagStack.size() - 1);

                        // Returning here, rather than calling next, leaves the parser on the
                        // closing tag for the enclosing loader.
                        if (startTagName.equals("imageTextPart")) {
                            return true;
                        }
                        break;
                    }
                }
                // Text, whitespace and other event types reach this point without being handled
                // and are skipped.
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }
    }

    @Override
    protected boolean loadProperties(XmlPullParser parser) {
        if (!super.loadProperties(parser)) {
            return false;
        }

        // src
        String temp = parser.getAttributeValue(null, "src");
        if (temp == null) {
            return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
        }
        mSrc = temp;

        return true;
    }
}
