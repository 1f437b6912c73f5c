/*
 * Reads one checkItem element from a pull parser into a selectable settings item. The inherited
 * loadProperties takes the item's attributes, then every nested checkPart is created by
 * Part.newPart, loads itself and is added to mParts. The parser must be on <checkItem> on entry,
 * and this returns once it reaches </checkItem>.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckItem extends SelectableItem {
	public CheckItem(Section section) {
		super(section);
	}

	@Override
	public boolean loadScheme(XmlPullParser parser) {
		// Holds at most the single checkItem entry; part end tags never reach this loop.
		List<String> tagStack = new ArrayList<String>();

		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagName.equals("checkItem")) {
						if (tagStack.size() != 0) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						if (loadProperties(parser) == false)
							return false;

						LivebackLog.logFine("[CheckItem.loadScheme]" + "<" + tagName + ">");
						tagStack.add(tagName);
					} else if (tagName.equals("checkPart")) {
						// A checkPart before any checkItem start tag makes get(-1) throw, and the
						// catch turns that into an unknown error.
						if (tagStack.get(tagStack.size() - 1).equals("checkItem") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						Part checkPart = Part.newPart(tagName);

						// The part loader stops on </checkPart>. The next() at the bottom of this
						// loop then moves past it, so the stack never has to match it.
						if (checkPart.loadScheme(parser) == false)
							return false;

						mParts.add(checkPart);
					} else {
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					break;
				case XmlPullParser.END_TAG:
					String startTagName = tagStack.get(tagStack.size() - 1);
					LivebackLog.logFine("[CheckItem.loadScheme]" + "</" + parser.getName() + ">");

					if (startTagName.equals(parser.getName()) == false) {
						LivebackLog.logFine("[CheckItem.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					} else {
						tagStack.remove(tagStack.size() - 1);
					}

					// Leaves the parser on </checkItem> for the caller to advance.
					if (startTagName.equals("checkItem")) {
						return true;
					}

					break;
				case XmlPullParser.TEXT:
					break;
				}

				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
	}
}
