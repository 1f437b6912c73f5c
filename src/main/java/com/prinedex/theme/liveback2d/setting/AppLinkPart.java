/*
 * Reads one appLinkPart element: its attributes fill the fields below, and each nested action
 * element is handed to the inherited loadPartActionScheme. The parser must be on the part's start
 * tag on entry. A successful return leaves it on the matching end tag, which is where the
 * enclosing item loader expects it before calling next().
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AppLinkPart extends Part {
	/**
	 * Position is kept as the raw attribute text; nothing here parses it as a number.
	 */
	private String mLeft;
	private String mTop;
	private String mSrc;
	private String mBackground;
	/**
	 * Once loadProperties has succeeded, this holds the parsed enable attribute rather than this
	 * initial value.
	 */
	private boolean mEnable = true;

	public String getLeft() {
		return mLeft;
	}

	public String getTop() {
		return mTop;
	}

	public String getSource() {
		return mSrc;
	}

	public String getBackground() {
		return mBackground;
	}

	public boolean isEnable() {
		return mEnable;
	}

	@Override
	public boolean loadScheme(XmlPullParser parser) {
		// Only appLinkPart is ever pushed, and only onto an empty stack, so END_TAG always
		// compares against that single entry.
		List<String> tagStack = new ArrayList<String>();

		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagName.equals("appLinkPart")) {
						if (tagStack.size() != 0) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						LivebackLog.logFine("[AppLinkPart.loadScheme]" + "<" + tagName + ">");

						if (loadProperties(parser) == false)
							return false;

						tagStack.add(tagName);
					} else if (tagName.equals("action")) {
						if (tagStack.get(tagStack.size() - 1).equals("appLinkPart") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						// After this returns, next() below moves on. Any closing </action> that
						// this loop sees would not match the stack top and would fail the load.
						if (loadPartActionScheme(parser) == false)
							return false;
					} else {
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					break;
				case XmlPullParser.END_TAG:
					// An end tag reached before any appLinkPart start tag makes get(-1) throw,
					// which ends in the unknown-error report.
					String startTagName = tagStack.get(tagStack.size() - 1);
					LivebackLog.logFine("[AppLinkPart.loadScheme]" + "</" + parser.getName() + ">");

					if (startTagName.equals(parser.getName()) == false) {
						LivebackLog.logFine("[AppLinkPart.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					} else {
						tagStack.remove(tagStack.size() - 1);
					}

					if (startTagName.equals("appLinkPart")) {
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

	/**
	 * Left, top, src and enable are required, checked in that order. The first one missing is
	 * reported and makes this return false, while fields read before it stay assigned. Background
	 * is optional and is null when absent.
	 */
	protected boolean loadProperties(XmlPullParser parser) {
		String left = parser.getAttributeValue(null, "left");
		if (left == null)
			return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());

		mLeft = left;

		String top = parser.getAttributeValue(null, "top");
		if (top == null)
			return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());

		mTop = top;

		String src = parser.getAttributeValue(null, "src");
		if (src == null)
			return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());

		mSrc = src;

		mBackground = parser.getAttributeValue(null, "background");

		// Boolean.parseBoolean gives true only for "true" in any letter case, so values like "yes"
		// or "1" disable the part.
		String enable = parser.getAttributeValue(null, "enable");
		if (enable == null)
			return LivebackConstants.reportErrorAtLine("attribute not found", parser.getLineNumber());
		else
			mEnable = Boolean.parseBoolean(enable);

		return true;
	}
}
