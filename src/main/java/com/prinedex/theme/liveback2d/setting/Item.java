/*
 * Base for one setting entry inside a Section. It holds the attributes common to all items, and
 * mParts receives the Parts that a subclass's loadScheme adds. The static isItem and newItem check
 * the same five tag names, so a name accepted by isItem always yields a non-null item from
 * newItem. Subclasses call loadProperties while their parser sits on the item's start tag.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public abstract class Item {

    /**
     * Filled by subclasses during loadScheme. The order of this list gives the part index used in
     * saved-setting keys.
     */
    protected ArrayList<Part> mParts = new ArrayList<Part>();

    private Section mParent;
    private String mId;
    private String mTitle;
    private String mDesc;
    private String mIcon;

    public Item(Section parent) {
        mParent = parent;
    }

    /**
     * Clears each part's actions before dropping the parts themselves.
     */
    public void clear() {
        for (Part part : mParts)
            part.clear();
        mParts.clear();
    }

    public abstract boolean loadScheme(XmlPullParser parser);

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getIcon() {
        return mIcon;
    }

    public Section getSection() {
        return mParent;
    }

    public SettingManager getManager() {
        // Delegates through the owning section, so it depends on that section having been built
        // with a manager.
        return mParent.getManager();
    }

    public ArrayList<Part> getParts() {
        // Returns the live list, not a copy.
        return mParts;
    }

    public Part getPart(int index) {
        return mParts.get(index);
    }

    public int getPartIndex(Part part) {
        return mParts.indexOf(part);
    }

    protected boolean loadProperties(XmlPullParser parser) {
        String temp;

        // Title
        temp = parser.getAttributeValue(null, "title");
        if (temp == null)
            return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
        mTitle = temp;

        // Description
        mDesc = parser.getAttributeValue(null, "desc");

        // Icon
        mIcon = parser.getAttributeValue(null, "icon");

        // ID
        mId = parser.getAttributeValue(null, "id");

        return true;
    }

    public static boolean isItem(String name) {
        return name.equals("checkItem") || name.equals("imageItem") || name.equals("textItem")
                || name.equals("positionItem") || name.equals("appLinkItem");
    }

    /**
     * Returns null for any name outside the five checked here.
     */
    public static Item newItem(Section parent, String name) {
        Item item = null;

        if (name.equals("checkItem")) {
            item = new CheckItem(parent);
        } else if (name.equals("imageItem")) {
            item = new ImageItem(parent);
        } else if (name.equals("textItem")) {
            item = new TextItem(parent);
        } else if (name.equals("positionItem")) {
            item = new PositionItem(parent);
        } else if (name.equals("appLinkItem")) {
            item = new AppLinkItem(parent);
        }

        return item;
    }

}
