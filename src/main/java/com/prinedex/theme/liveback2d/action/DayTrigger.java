/*
 * Fires on a day count: distance is parsed from a dayTrigger XML element or a JSON object, and
 * isAtDistance compares a given count with it. On activation it stores the current time as the
 * base time in TimeBroadcastReceiver if no base exists, which shows as a negative value. It then
 * registers as a day listener with the host item's context. Any "do" content goes to the Trigger
 * base loader.
 */
package com.prinedex.theme.liveback2d.action;

import java.io.IOException;
import java.util.ArrayList;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DayTrigger extends Trigger
{
	/**
	 * Whole number with no range check, so zero and negative values are accepted; it stays 0 until
	 * loaded.
	 */
	private int	distance;

	public DayTrigger(Actioner host)
	{
		super(host);
	}

	/**
	 * Exact equality: with distance 7, only 7 matches.
	 */
	public boolean isAtDistance(int distance) {
		return distance == this.distance;
	}
	
	@Override
	public void activate() {
		super.activate();
		// set base date if none is stored yet
		if (TimeBroadcastReceiver.getInstance().getBaseTime(host.getItem().getContext()) < 0) {
			// Wall-clock milliseconds since the epoch.
			long now = System.currentTimeMillis();
			TimeBroadcastReceiver.getInstance().setBaseTime(host.getItem().getContext(), now);
		}
		// Registration comes after the base time is stored.
		TimeBroadcastReceiver.getInstance().registerDayListener(host.getItem().getContext(), this);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		TimeBroadcastReceiver.getInstance().unregisterDayListener(host.getItem().getContext(), this);
	}
	
	@Override
	public boolean loadAction(XmlPullParser xpp) {
		ArrayList schemeStack = new ArrayList();
		
		try {
			while(true){
				int eventType = xpp.getEventType();
				String tagName = xpp.getName();

				if(eventType == XmlPullParser.START_TAG){
					if(tagName.equals("dayTrigger")){
						int attributeCount = xpp.getAttributeCount();

						for(int i=0; i<attributeCount; i++){
							String attribute = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i); 

							if(attribute.equals("name")){
								if(value.length() > 0){
									this.name = value;
								}
							}else if(attribute.equals("enable")){
								this.enabled = Boolean.parseBoolean(value);
							}else if(attribute.equals("distance")){
								// Reset before parsing so a failed parse leaves 0; "7" gives 7,
								// while "7d" fails and aborts the load.
								distance = 0;
								try {
									distance = Integer.parseInt(value);
								} catch (NumberFormatException e) {
									return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								}
							}else{
								return LivebackConstants.reportErrorAtLine("unknown attribute " + attribute, xpp.getLineNumber());
							}
						}

						LivebackLog.logVerbose("[DayTrigger.loadScheme]<" + tagName + ">");
						schemeStack.add(tagName);
					}else if(tagName.equals("do")){
						// A "do" element is accepted only directly inside dayTrigger.
						if (!((String)schemeStack.get(schemeStack.size() - 1)).equals("dayTrigger")) return LivebackConstants.reportErrorAtLine("invalid scheme", xpp.getLineNumber());
						if (!super.loadAction(xpp)) return false;
					}else{
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, xpp.getLineNumber());
					}
				}else if(eventType == XmlPullParser.END_TAG){
					String top = (String) schemeStack.get(schemeStack.size() - 1);

					LivebackLog.logVerbose("[DayTrigger.loadScheme]</" + xpp.getName() + ">");

					if(!top.equals(xpp.getName())){
						LivebackLog.logVerbose("[DayTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", xpp.getLineNumber());
					}
	
					schemeStack.remove(schemeStack.size() - 1);

					// Closing dayTrigger ends the loop without advancing, so the parser stays on
					// that end tag.
					if(top.equals("dayTrigger"))
						break;
				}

				xpp.next();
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
	public boolean loadActions(JSONObject actions) {
		if (actions != null) {
			try {
				if (actions.has("name")) {
					String name = actions.getString("name");
					if (name.length() > 0) {
						this.name = name;
					}
				}
				if (actions.has("enable")) {
					this.enabled = actions.getBoolean("enable");
				}
				if (actions.has("distance")) {
					// The value is read as a string and parsed, so a non-numeric string makes the
					// load fail.
					String sDistance = actions.getString("distance");
					distance = 0;
					try {
						distance = Integer.parseInt(sDistance);
					} catch (NumberFormatException e) {
						return false;
					}
				}
				if (actions.has("do")) {
					if (!super.loadActions(actions)) return false;
				}
				// Missing keys still succeed; a null object or a JSONException returns false.
				return true;
			} catch (JSONException e) {
			}
		}
		return false;
	}

	@Override
	public Trigger copy(Actioner parent) {
		DayTrigger copy = new DayTrigger(parent); 
		// Only distance is copied here, and copyTo passes the base Trigger state to the copy.
		copy.distance = distance;
		copyTo(copy);
		return copy;
	}
}
