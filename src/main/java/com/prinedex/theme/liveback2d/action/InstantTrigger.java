/*
 * Reads an instantTrigger element or JSON object carrying a name, an enable flag and optional do
 * actions, and fires on each activation while enabled.
 */
package com.prinedex.theme.liveback2d.action;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

/**
 * Fires each time it is activated while it is enabled.
 */
public class InstantTrigger extends Trigger {
	public InstantTrigger(Actioner actioner) {
		super(actioner);
	}

	@Override
	public boolean loadAction(XmlPullParser parser) {
		// Stack of open elements; the loop ends when instantTrigger closes.
		ArrayList scheme = new ArrayList();
		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					boolean isReading = true;

					// 엘리먼트별 처리
					if (tagName.equals("instantTrigger")) {
						// 어트리뷰트 처리
						final int length = parser.getAttributeCount();
						for (int i = 0; i < length; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser
									.getAttributeValue(i);
							if (attrName.equals("name")) {
								if(attrValue.length() > 0) {
									name = attrValue;
								}
							}
							else if (attrName.equals("enable")) {
								enabled = Boolean.parseBoolean(attrValue);
							}
							else {
								// Only name and enable are known attributes; anything else ends
								// parsing with the reported error.
								return LivebackConstants.reportErrorAtLine("unknown attribute "
										+ attrName, parser.getLineNumber());
							}
						}
					}
					else if (tagName.equals("do")) {
						// A do element is accepted only directly inside instantTrigger; its
						// content goes to the base parser, and isReading is cleared so it is not
						// pushed onto the stack.
						String lastTagName = (String) scheme.get(scheme.size() - 1);
						if (lastTagName.equals("instantTrigger") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						
						// A failure inside the actions fails the whole trigger.
						boolean ok = super.loadAction(parser);
						if (!ok) {
							return false;
						}
						
						isReading = false;
					}
					else {
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, parser.getLineNumber());
					}
					
					if (isReading) {
						LivebackLog.logVerbose("[InstantTrigger.loadScheme]<" + tagName + ">");
						scheme.add(tagName);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String lastTagName = (String) scheme.get(scheme.size() - 1);
					LivebackLog.logVerbose("[InstantTrigger.loadScheme]</" + parser.getName() + ">");
					if (lastTagName.equals(parser.getName()) == false) {
						LivebackLog.logVerbose("InstantTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					scheme.remove(scheme.size() - 1);
					
					if (lastTagName.equals("instantTrigger")) {
						break;
					}
				}

				parser.next();

			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		
		return true;
	}
	
	@Override
	public boolean loadActions(JSONObject dataObj) {
		// Every key is optional; the result is false only for a null object, a JSON type error or
		// a do block the base loader rejects. Example: {"enable":false} gives true with enabled
		// set to false.
		boolean ok = false;

		if (dataObj != null) {
			try {
				if(dataObj.has("name")) {
					final String nameValue = dataObj.getString("name");
					// An empty name keeps the current one.
					if (nameValue.length() > 0) {
						name = nameValue;
					}
				}
				if (dataObj.has("enable")) {
					enabled = dataObj.getBoolean("enable");
				}
				if (dataObj.has("do")) {
					// The whole object is passed to the base loader, and its failure fails this
					// trigger.
					boolean okDo = super.loadActions(dataObj);
					if (!okDo) { // actions error
						return false;
					}
				}

				ok = true;
			} catch (JSONException e) {
				// ignore parse error
			}
		}
		
		return ok;
	}

	@Override
	public void activate() {
		super.activate();

		// fire runs after the base activation has completed, as the receivers fire, only when enabled.
		if (enabled) fire();
	}

	@Override
	public Trigger copy(Actioner actioner) {
		// There are no fields beyond those copyTo handles.
		InstantTrigger trigger = new InstantTrigger(actioner);
		copyTo(trigger);

		return trigger;
	}
}
