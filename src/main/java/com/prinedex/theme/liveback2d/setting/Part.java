/*
 * Base for a part of an item, holding the actions loaded from nested action elements. newPart maps
 * four tag names to concrete parts and returns null for any other name. Subclasses call
 * loadPartActionScheme when their parser reaches an action start tag.
 */
package com.prinedex.theme.liveback2d.setting;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public abstract class Part {

    protected ArrayList<PartAction> mPartActions = new ArrayList<PartAction>();

    public void clear() {
        mPartActions.clear();
    }

    public abstract boolean loadScheme(XmlPullParser parser);

    public int getPartActionCount() {
        return mPartActions.size();
    }

    public PartAction getPartAction(int index) {
        return mPartActions.get(index);
    }

    /**
     * Any tag other than action is ignored and counts as success. A failed action load leaves
     * mPartActions unchanged.
     */
    protected boolean loadPartActionScheme(XmlPullParser parser) {
        String name = parser.getName();

        if (name.equals("action")) {
            PartAction action = new PartAction();

            if (!action.loadScheme(parser))
                return false;

            mPartActions.add(action);
        }

        return true;
    }

    public static Part newPart(String name) {
        Part part = null;

        if (name.equals("checkPart")) {
            part = new CheckPart();
        } else if (name.equals("imageTextPart")) {
            part = new ImageTextPart();
        } else if (name.equals("textPart")) {
            part = new TextPart();
        } else if (name.equals("appLinkPart")) {
            part = new AppLinkPart();
        }

        return part;
    }

}
