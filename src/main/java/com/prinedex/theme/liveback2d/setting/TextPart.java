/*
 * Parses one textPart element: loadProperties reads its required title, and each nested action
 * element is handed to the inherited loadPartActionScheme. The walk mirrors TextItem's tag stack,
 * with textPart as the only pushed tag and action allowed only directly inside it. The loop ends
 * on the matching textPart end tag without advancing, so the item loader that called it moves the
 * parser on.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TextPart extends Part {
	/**
	 * Set only by loadProperties, so it stays null until a start tag with a title attribute has
	 * been read.
	 */
	private String mTitle = null;

	public String getTitle() {
		return mTitle;
	}

	@Override
	public boolean loadScheme(XmlPullParser parser) {
		ArrayList tagList = new ArrayList();

		try {
			while (true) {
				int nEvent = parser.getEventType();
				String strName = parser.getName();

				if (nEvent == XmlPullParser.START_TAG) {
					if (strName.equals(SettingScheme.ELEMENT_SETTING_TEXT_PART)) {
						if (tagList.size() != 0) {
							return LivebackConstants.reportErrorAtLine(
									"invalid scheme", parser.getLineNumber());
						}

						if (loadProperties(parser) == false) {
							return false;
						}
						
						LivebackLog.logFine("[TextPart.loadScheme]<" + strName + ">");							
						tagList.add(strName);
					} else if (strName.equals(SettingScheme.ELEMENT_SETTING_PART_ACTION)) {
						if (((String) tagList.get(tagList.size() - 1)).equals(SettingScheme.ELEMENT_SETTING_TEXT_PART) == false) {
							return LivebackConstants.reportErrorAtLine(
									"invalid scheme", parser.getLineNumber());
						}

						// Because action is never pushed, an action end tag seen by this loop
						// would mismatch the stack top; parsing succeeds only if
						// loadPartActionScheme leaves the parser on that end tag.
						if(loadPartActionScheme(parser) == false){
							return false;
						}
					}else{
						return LivebackConstants.reportErrorAtLine(
								"invalid scheme", parser.getLineNumber());
					}
				}else if (nEvent == XmlPullParser.END_TAG) {
					String strLastTagName = (String) tagList.get(tagList
							.size() - 1);

					LivebackLog.logFine("[TextPart.loadScheme]</" + parser.getName() + ">");
					if (strLastTagName.equals(parser.getName())) {
						tagList.remove(tagList.size() - 1);

						if (strLastTagName.equals(SettingScheme.ELEMENT_SETTING_TEXT_PART)) {
							break;
						}
					} else {
						LivebackLog.logFine("[TextPart.loadScheme]loadScheme : not match tag!");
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

	protected boolean loadProperties(XmlPullParser parser) {
		String strTitle = parser.getAttributeValue(null,
				SettingScheme.PROPERTY_SETTING_TEXT_PART_TITLE);
		// A missing title fails the whole part; an empty title string is accepted.
		if (strTitle == null) {
			return LivebackConstants.reportErrorAtLine(
					"attribute not found", parser.getLineNumber());
		}

		mTitle = strTitle;
		return true;
	}

}
