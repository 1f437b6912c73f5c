/*
 * A selectable item whose element carries two thumbnail names and a base size, and which accepts
 * only textPart children. loadScheme starts on the positionItem start tag and validates attributes
 * through the chained loadProperties of Item, SelectableItem and this class. Each textPart is
 * handed to a part built by Part.newPart, and the method returns on the matching end tag with the
 * parser left on it. Any structural or attribute error becomes a false return reported through
 * LivebackConstants.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PositionItem extends SelectableItem {
	
	private String mThumbnailBg;
	private String mThumbnailItem;
	/**
	 * Base width and height come straight from integer attributes; no range is checked.
	 */
	private int mBaseWidth;
	private int mBaseHeight;

	public PositionItem(Section parent) {
		super(parent);
	}
	
	public String getThumbnailBackground() {
		return mThumbnailBg;
	}
	
	public String getThumbnailItem() {
		return mThumbnailItem;
	}
	
	public int getBaseWidth() {
		return mBaseWidth;
	}
	
	public int getBaseHeight() {
		return mBaseHeight;
	}

	@Override
    public boolean loadScheme(XmlPullParser parser) {

        ArrayList<String> tagStack = new ArrayList<String>();

        try {
            while (true) {
                int type = parser.getEventType();
                String name = parser.getName();

                switch (type) {
                    case XmlPullParser.START_TAG: {
                        // A positionItem may only appear as the first event; once it is pushed, a
                        // nested one is rejected.
                        if (name.equals("positionItem")) {
                            if (tagStack.size() != 0)
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            if (!loadProperties(parser))
                                return false;

                            // attributes
                            LivebackLog.logFine("[PositionItem.loadScheme]<" + name + ">");

                            // Pushed only after the attributes load, so a failed attribute check
                            // returns before the stack changes.
                            tagStack.add(name); // for matching tag
                        } else if (name.equals("textPart")) {
                            if (!(tagStack.get(tagStack.size() - 1)).equals("positionItem")) {
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            }

                            // create part and load scheme
                            Part part = Part.newPart(name);
                            // The part consumes events through its own end tag, so this loop does
                            // not see that end tag.
                            if (!part.loadScheme(parser))
                                return false;

                            // Added only after a successful load, so mParts holds only complete
                            // parts, in document order.
                            mParts.add(part);
                        } else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String startTagName = tagStack.get(tagStack.size() - 1);

                        LivebackLog.logFine("[PositionItem.loadScheme]</" + parser.getName() + ">");

                        // Only positionItem is ever on the stack, so any other end tag here fails.
                        if (!startTagName.equals(parser.getName())) {
                            LivebackLog.logFine("[PositionItem.loadScheme]" + "loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        tagStack.remove(tagStack.size() - 1);

                        if (startTagName.equals("positionItem")) {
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

	@Override
	protected boolean loadProperties(XmlPullParser parser) {
		// Runs the title, desc, icon, id and default handling first.
		if (!super.loadProperties(parser))
			return false;
		
		// thumbnail_bg
		String temp = parser.getAttributeValue(null, "thumbnail_background");
        if (temp == null)
        	return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
        mThumbnailBg = temp;
        
        // thumbnail_item
        temp = parser.getAttributeValue(null, "thumbnail_item");
        if (temp == null)
        	return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
        mThumbnailItem = temp;
        
        // base_width
        temp = parser.getAttributeValue(null, "base_width");
        if (temp == null)
        	return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
        // For example, base_width="320" gives 320. A non-numeric value throws
        // NumberFormatException, which the try block in loadScheme catches and reports as an
        // unknown error.
        mBaseWidth = Integer.parseInt(temp);
        
        // base_height
        temp = parser.getAttributeValue(null, "base_height");
        if (temp == null)
        	return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
        mBaseHeight = Integer.parseInt(temp);
        
        // selected
        temp = parser.getAttributeValue(null, "default");
        mSelected = Integer.parseInt(temp);
		
		return true;
	}

}
