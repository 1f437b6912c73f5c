/*
 * Reads one checkPart element, which has no attributes of its own; every nested action element is
 * passed to the inherited loadPartActionScheme. The parser must start on <checkPart>. On success
 * this returns with the parser on </checkPart>, so the calling item loader's next() steps past it.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckPart extends Part {
	@Override
	public boolean loadScheme(XmlPullParser parser) {
		// Only checkPart is ever pushed, so the stack holds zero or one entry.
		List<String> tagStack = new ArrayList<String>();

		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagName.equals("checkPart")) {
						if (tagStack.size() != 0) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						LivebackLog.logFine("[CheckPart.loadScheme]" + "<" + tagName + ">");
						tagStack.add(tagName);
					} else if (tagName.equals("action")) {
						// An action before any checkPart makes get(-1) throw, which ends in the
						// unknown-error report.
						if (tagStack.get(tagStack.size() - 1).equals("checkPart") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						// Once this returns, next() below moves on. A closing </action> seen by
						// this loop would not match checkPart and would fail the load.
						if (loadPartActionScheme(parser) == false)
							return false;
					} else {
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					break;
				case XmlPullParser.END_TAG:
					String startTagName = tagStack.get(tagStack.size() - 1);
					LivebackLog.logFine("[CheckPart.loadScheme]" + "</" + parser.getName() + ">");

					if (startTagName.equals(parser.getName()) == false) {
						LivebackLog.logFine("[CheckPart.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					} else {
						tagStack.remove(tagStack.size() - 1);
					}

					// Returns while the parser is still on </checkPart>.
					if (startTagName.equals("checkPart")) {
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
