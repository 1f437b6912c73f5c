/*
 * One section of the setting document: a title and an ordered list of items. loadScheme starts on
 * the section start tag and accepts title as its only attribute. For each child whose name
 * Item.isItem accepts, it builds the item with Item.newItem and lets that item parse up to its own
 * end tag. It returns on the section end tag, leaving the parser there for SettingManager's loop.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class Section {

    private SettingManager mManager;
    private String mTitle;
    /**
     * Positions in this list are the item indexes used in saved-setting keys, so reordering items
     * in the XML changes which saved values they read.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();

    public Section(SettingManager manager) {
        mManager = manager;
    }

    /**
     * Each item clears its own parts before the list is emptied.
     */
    public void clear() {
        for (Item item : mItems)
            item.clear();
        mItems.clear();
    }

    public SettingManager getManager() {
        return mManager;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getItemCount() {
        return mItems.size();
    }

    public Item getItem(int index) {
        return mItems.get(index);
    }

    public int getItemIndex(Item item) {
        return mItems.indexOf(item);
    }

    public ArrayList<Item> getItems() {
        // Returns the live list, not a copy.
        return mItems;
    }

    boolean loadScheme(XmlPullParser parser) {

        ArrayList<String> tagStack = new ArrayList<String>();

        try {
            while (true) {
                int type = parser.getEventType();
                String name = parser.getName();

                switch (type) {
                    case XmlPullParser.START_TAG: {
                        if (name.equals("section")) {
                            // Only the first event may be the section tag; a nested section is
                            // rejected.
                            if (tagStack.size() != 0)
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            // attributes
                            int count = parser.getAttributeCount();
                            // Attributes are read by position, so any attribute other than title
                            // fails the load. A missing title leaves mTitle null.
                            for (int i = 0; i < count; ++i) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);

                                if (attrName.equals("title")) {
                                    mTitle = attrValue;
                                } else {
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
                                }
                            }

                            LivebackLog.logFine("[LivebackSection.loadScheme]<" + name + ">");

                            tagStack.add(name); // for matching tag
                        } else if (Item.isItem(name)) {
                            // Items must sit directly inside this section.
                            if (!(tagStack.get(tagStack.size() - 1)).equals("section")) {
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            }

                            // create item and load scheme
                            Item item = Item.newItem(this, name);
                            // The item reads through its own end tag. Its failure is already
                            // reported, so it is simply returned.
                            if (!item.loadScheme(parser))
                                return false;

                            // Added only once fully loaded.
                            mItems.add(item);
                        } else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String startTagName = tagStack.get(tagStack.size() - 1);

                        LivebackLog.logFine("[LivebackSection.loadScheme]</" + parser.getName() + ">");

                        // Only section is ever on the stack, so any other end tag is an error.
                        if (!startTagName.equals(parser.getName())) {
                            LivebackLog.logFine("[LivebackSection.loadScheme]" + "loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        tagStack.remove(tagStack.size() - 1);

                        // Returning without next leaves the parser on the end tag for the caller.
                        if (startTagName.equals("section")) {
                            return true;
                        }
                        break;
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
