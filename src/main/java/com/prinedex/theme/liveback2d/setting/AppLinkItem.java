/*
 * Reads one appLinkItem element of a settings scheme from a pull parser. The item's attributes go
 * through the inherited loadProperties. Each nested appLinkPart is built by Part.newPart, loads
 * itself and is appended to mParts. The parser must be on <appLinkItem> when this is called, and
 * loading stops at the matching end tag.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AppLinkItem extends Item {
	public AppLinkItem(Section section) {
		super(section);
	}

	@Override
	public boolean loadScheme(XmlPullParser parser) {
		// Only appLinkItem is ever pushed, and only onto an empty stack, so this holds zero or one
		// entry.
		List<String> tagStack = new ArrayList<String>();

		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagName.equals("appLinkItem")) {
						if (tagStack.size() != 0) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						if (loadProperties(parser) == false)
							return false;

						LivebackLog.logFine("[AppLinkItem.loadScheme]" + "<" + tagName + ">");
						tagStack.add(tagName);
					} else if (tagName.equals("appLinkPart")) {
						// A part that comes before any appLinkItem makes get(-1) throw, and the
						// catch reports that as an unknown error.
						if (tagStack.get(tagStack.size() - 1).equals("appLinkItem") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						Part appLinkPart = Part.newPart(tagName);

						// The part loader returns with the parser on </appLinkPart>. The next()
						// below steps past that tag, so this loop never sees it.
						if (appLinkPart.loadScheme(parser) == false)
							return false;

						mParts.add(appLinkPart);
					} else {
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					break;
				case XmlPullParser.END_TAG:
					String startTagName = tagStack.get(tagStack.size() - 1);
					LivebackLog.logFine("[AppLinkItem.loadScheme]" + "</" + parser.getName() + ">");

					if (startTagName.equals(parser.getName()) == false) {
						LivebackLog.logFine("[AppLinkItem.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					} else {
						tagStack.remove(tagStack.size() - 1);
					}

					// Returns with the parser still on </appLinkItem>; the caller advances it.
					if (startTagName.equals("appLinkItem")) {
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
