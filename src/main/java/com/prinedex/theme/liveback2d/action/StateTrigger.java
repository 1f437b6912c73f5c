/*
 * A trigger bound to one state name, read from a stateTrigger element or JSON object, that fires
 * on activation only when the host's current event name equals that state.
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

public class StateTrigger extends Trigger {
	/**
	 * Null until loaded, and with no state the trigger never matches.
	 */
	private String state; 
	
	public StateTrigger(Actioner actioner) {
		super(actioner);
	}

	public boolean matchesState(String currentState) {
		// Exact, case-sensitive comparison; a null state matches nothing, and a null current state
		// never matches because equals(null) is false.
		return state != null && state.equals(currentState);
	}
	
	@Override
	public boolean loadAction(XmlPullParser parser) {
		ArrayList scheme = new ArrayList();
		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					boolean isReading = true;

					// 엘리먼트별 처리
					if (tagName.equals("stateTrigger")) {
						// 어트리뷰트 처리
						final int length = parser.getAttributeCount();
						for (int i = 0; i < length; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if (attrName.equals("name")) {
								if(attrValue.length() > 0) {
									name = attrValue;
								}
							}
							else if (attrName.equals("enable")) {
								enabled = Boolean.parseBoolean(attrValue);
							}
							else if (attrName.equals("state")) {
								// Stored as given; an empty value then matches only an empty event
								// name.
								state = attrValue;
							}
							else {
								return LivebackConstants.reportErrorAtLine("unknown attribute "
										+ attrName, parser.getLineNumber());
							}
						}
					}
					else if (tagName.equals("do")) {
						// do is accepted only directly inside stateTrigger, and its content goes
						// to the base parser; isReading keeps it off the stack.
						String lastTagName = (String) scheme.get(scheme.size() - 1);
						if (lastTagName.equals("stateTrigger") == false) {
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						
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
						LivebackLog.logVerbose("[StateTrigger.loadScheme]<" + tagName + ">");
						scheme.add(tagName);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String lastTagName = (String) scheme.get(scheme.size() - 1);
					LivebackLog.logVerbose("[StateTrigger.loadScheme]</" + parser.getName() + ">");
					if (lastTagName.equals(parser.getName()) == false) {
						LivebackLog.logVerbose("[StateTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					scheme.remove(scheme.size() - 1);
					
					if (lastTagName.equals("stateTrigger")) {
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
		if (dataObj != null) {
			try {
				// state is required: a missing or empty state returns false, and the other keys
				// are read only when it is present.
				if (dataObj.has("state")) {
					String value = dataObj.getString("state");
					if (value.length() == 0)
						return false;
					state = value;
					
					if (dataObj.has("name")) {
						String nameValue = dataObj.getString("name");
						if(nameValue.length() > 0)
							name = nameValue;
					}
					
					if (dataObj.has("enable")) {
						enabled = dataObj.getBoolean("enable");
					}
					
					// The actions are optional, so an object without do still loads.
					if(dataObj.has("do")) {
						boolean ok = super.loadActions(dataObj);
						if (!ok)
							return false;
					}
					
					return true;
				}
			} catch(JSONException e) {
				
			}
		}
		
		return false;
	}

	@Override
	public void activate() {
		super.activate();
		// Unlike InstantTrigger, enabled is not checked here; the state comparison alone decides.
		if (matchesState(host.getEventName())) {
			fire();
		}
	}

	@Override
	public Trigger copy(Actioner actioner) {
		StateTrigger trigger = new StateTrigger(actioner);
		// state is copied along with the base fields.
		trigger.state = state;
		copyTo(trigger);

		return trigger;
	}
}
