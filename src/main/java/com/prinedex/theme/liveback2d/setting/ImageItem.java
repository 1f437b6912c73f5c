/*
 * Reads one imageItem element into a selectable settings item. Attributes load through the
 * inherited loadProperties, and each nested imageTextPart is built by Part.newPart, loads itself
 * and is appended to mParts. The parser must be positioned on <imageItem>, and this returns when
 * it reaches </imageItem>.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ImageItem extends SelectableItem {
	public ImageItem(Section section) {
		super(section);
	}

	@Override
	public boolean loadScheme(XmlPullParser parser) {
		// Only imageItem is ever pushed, so at most one entry is held.
		List<String> tagStack = new ArrayList<String>();

		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagName.equals("imageItem")) {
						if (tagStack.size() != 0) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						if (loadProperties(parser) == false)
							return false;

						LivebackLog.logFine("[ImageItem.loadScheme]" + "<" + tagName + ">");
						tagStack.add(tagName);
					} else if (tagName.equals("imageTextPart")) {
						// An imageTextPart ahead of any imageItem start tag makes get(-1) throw,
						// which becomes an unknown error.
						if (tagStack.get(tagStack.size() - 1).equals("imageItem") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						Part imageTextPart = Part.newPart(tagName);

						// The part stops on its own end tag, and next() below skips it, so this
						// loop never sees </imageTextPart>.
						if (imageTextPart.loadScheme(parser) == false)
							return false;

						mParts.add(imageTextPart);
					} else {
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					break;
				case XmlPullParser.END_TAG:
					String startTagName = tagStack.get(tagStack.size() - 1);
					LivebackLog.logFine("[ImageItem.loadScheme]" + "</" + parser.getName() + ">");

					if (startTagName.equals(parser.getName()) == false) {
						LivebackLog.logFine("[ImageItem.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					} else {
						tagStack.remove(tagStack.size() - 1);
					}

					// The parser is left on </imageItem>, and the caller moves it on.
					if (startTagName.equals("imageItem")) {
						return true;
					}

					break;
				case XmlPullParser.TEXT:
					break;
				}

				parser.next();
			}
		} catch (Exception e) {
			// All exceptions from parsing or part loading end here, and the report's result is
			// what gets returned.
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
	}
}
