/*
 * Reads one action element into a target, a command and an optional list of parameters. loadScheme
 * starts on the action start tag and accepts only the target, command and param attributes. It
 * returns true on the action end tag, leaving the parser there for the enclosing part's loop to
 * advance.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public final class PartAction {

    private String mTarget;
    private String mCommand;
    /**
     * Stays null until a non-empty param attribute is read.
     */
    private String mParams[]; // param;param;param

    public String getTarget() {
        return mTarget;
    }

    public String getCommand() {
        return mCommand;
    }

    public String[] getParams() {
        return mParams;
    }

    /**
     * Package-private, so only loaders in this package fill an action.
     */
    boolean loadScheme(XmlPullParser parser) {

        try {
            while (true) {
                int type = parser.getEventType();
                String name = parser.getName();

                switch (type) {
                    case XmlPullParser.START_TAG: {
                        // Any nested element other than action is an error. A nested action would
                        // reread attributes into the same fields.
                        if (!name.equals("action")) {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        // attributes
                        LivebackLog.logFine("[LivebackSettingItemAction.loadScheme]<" + name + ">");

                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; ++i) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);

                            if (attrName.equals("target")) {
                                mTarget = attrValue;
                            } else if (attrName.equals("command")) {
                                mCommand = attrValue;
                            } else if (attrName.equals("param")) {
                                // An empty param leaves mParams as it was, so it stays null on a
                                // fresh action.
                                if (attrValue != null && attrValue.length() > 0) {
                                    // StringTokenizer skips empty tokens. For example, "a;;b;"
                                    // gives countTokens 2 and mParams {"a","b"}, so the array is
                                    // sized exactly to the tokens stored.
                                    StringTokenizer tokenizer = new StringTokenizer(attrValue, ";");

                                    int size = tokenizer.countTokens();

                                    mParams = new String[size];

                                    int index = 0;
                                    while (tokenizer.hasMoreTokens()) {
                                        String token = tokenizer.nextToken();
                                        mParams[index] = token;

                                        ++index;
                                    }
                                }
                            } else {
                                // An unknown attribute fails the whole load rather than being
                                // ignored.
                                return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName,
                                        parser.getLineNumber());
                            }
                        }

                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        LivebackLog.logFine("[LivebackSettingItemAction.loadScheme]</" + parser.getName() + ">");

                        // Only action can be open at this point, so any other end tag means the
                        // structure is wrong.
                        if (!("action".equals(parser.getName()))) {
                            LivebackLog.logFine("[LivebackSettingItemAction.loadScheme]" + "loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        // Returning without next leaves the parser on this end tag for the caller.
                        return true;

                    }
                }
                parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }
    }

}
