/*
 * Parses one textItem element from an XmlPullParser already positioned on its start tag, reading
 * the item's properties and adding a Part for each textPart child to the inherited mParts list. A
 * stack of open tag names enforces nesting: textItem must be outermost, textPart must sit directly
 * under it, and each end tag must match the top of the stack. Any other tag, a mismatch or an
 * exception reports an error and returns false.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TextItem extends SelectableItem {
	
	public TextItem(Section parent) {
		super(parent);
	}

	@Override
	public boolean loadScheme(XmlPullParser parser) {		
		ArrayList tagList = new ArrayList();
		
		try {
			while (true) {
				int nEvent = parser.getEventType();
				String strName = parser.getName();

				if (nEvent == XmlPullParser.START_TAG) {
					if (strName.equals(SettingScheme.ELEMENT_SETTING_TEXT_ITEM)) {
						if (tagList.size() != 0) {
							return LivebackConstants.reportErrorAtLine(
									"invalid scheme", parser.getLineNumber());
						}

						if (loadProperties(parser) == false) {
							return false;
						}
						
						LivebackLog.logFine("[TextItem.loadScheme]<" + strName + ">");							
						tagList.add(strName);
					} else if (strName.equals(SettingScheme.ELEMENT_SETTING_TEXT_PART)) {
						if (((String) tagList.get(tagList.size() - 1)).equals(SettingScheme.ELEMENT_SETTING_TEXT_ITEM) == false) {
							return LivebackConstants.reportErrorAtLine(
									"invalid scheme", parser.getLineNumber());
						}

						// The part loader stops on its own end tag, so next() below steps past it
						// and that tag is never matched against this stack, which holds only
						// textItem.
						Part part = Part.newPart(strName);
						if (part.loadScheme(parser) == false) {
							return false;
						}

						mParts.add(part);
					} else {
						return LivebackConstants.reportErrorAtLine(
								"invalid scheme", parser.getLineNumber());
					}					
				} else if (nEvent == XmlPullParser.END_TAG) {
					String strLastTagName = (String) tagList.get(tagList.size() - 1);

					LivebackLog.logFine("[TextItem.loadScheme]</" + parser.getName() + ">");
					if (strLastTagName.equals(parser.getName())) {
						tagList.remove(tagList.size() - 1);

						if (strLastTagName
								.equals(SettingScheme.ELEMENT_SETTING_TEXT_ITEM)) {
							// Exits without next(), leaving the parser on the closing textItem
							// tag.
							break;
						}
					} else {
						LivebackLog.logFine("[TextItem.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine(
								"invalid scheme", parser.getLineNumber());
					}
				}
				parser.next();
			}			
		} catch (Exception e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}

		return true;
	}
}
