/*
 * Holds a yearly date window, from one month/day to another, read from a dateTrigger XML element
 * or a JSON object. It answers whether a date is the start day or lies inside the window. Nested
 * "do" content is passed to the Trigger base loader. crossesYear is worked out only after loading,
 * so isInRange depends on a finished load or a copy. While active, the trigger is registered as a
 * date listener with TimeBroadcastReceiver, using the host item's context, and deactivate removes
 * it.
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

/**
 * Field values stay 0 until a load sets them, so an unloaded trigger has a month of 0, which the
 * loaders never accept.
 */
class DateTrigger extends Trigger
{
	private int	fromMonth;	//1~12
	private int	fromDay;	//1~31
	private int	toMonth;	//1~12
	private int	toDay;		//1~31
	/**
	 * Set once XML or JSON loading ends, when the end date falls before the start date, e.g. from
	 * 11/15 to 2/10.
	 */
	private boolean crossesYear = false;

	public DateTrigger(Actioner host)
	{
		super(host);
	}

	/**
	 * Matches only the exact start day and ignores the end date; with from 11/15, only month 11
	 * with day 15 returns true.
	 */
	public boolean isFromDate(int month, int day) {
		return fromMonth == month && fromDay == day;
	}
	
	/**
	 * Expects month 1–12 and day 1–31, and both ends of the window are inclusive; for a window
	 * that stays in one year, from 3/1 to 5/31, endMonth is 5 and 4/30 passes because 4 > 3 and 4
	 * < 5.
	 */
	public boolean isInRange(int month, int day) {
		// a range that wraps past December is checked on a 24-month scale
		int endMonth = !crossesYear ? toMonth : (toMonth + 12);
		// With from 11/15 and to 2/10, endMonth is 14. January 5 becomes month 13, which is after
		// 11/15 and before month 14, so it is in range. 2/10 is month 14 with day 10 <= 10, so it
		// is in range too. 11/14 is before fromDay, so it is not. With from 3/20 and to 3/10, 3/5
		// is before fromDay and becomes month 15, so it is in range.
		if (crossesYear && (month < fromMonth || (month == fromMonth && day < fromDay) || month > 12)) month = month + 12;
		// Lower bound: any later month passes, and in the start month only days on or after
		// fromDay pass.
		if (month > fromMonth || (month == fromMonth && day >= fromDay)) {
			if (month < endMonth) {
				return true;
			} else if (month == endMonth) {
				// In the end month, toDay itself is still inside the window.
				return day <= toDay;
			}
		}
		return false;
	}
	
	@Override
	public void activate() {
		super.activate();
		// The base activation runs before registration; deactivate follows the same order when
		// unregistering.
		TimeBroadcastReceiver.getInstance().registerDateListener(host.getItem().getContext(), this);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		TimeBroadcastReceiver.getInstance().unregisterDateListener(host.getItem().getContext(), this);
	}

	@Override
	public boolean loadAction(XmlPullParser xpp) {
		// Holds the names of open elements so each end tag can be checked against the most recent
		// start tag.
		ArrayList schemeStack = new ArrayList();
		
		try {
			// Reads the current event before advancing, so the first pass handles the start tag
			// the parser is already on; it expects to begin at dateTrigger.
			while(true){
				int eventType = xpp.getEventType();
				String tagName = xpp.getName();

				if(eventType == XmlPullParser.START_TAG){
					if(tagName.equals("dateTrigger")){
						int attributeCount = xpp.getAttributeCount();

						for(int i=0; i<attributeCount; i++){
							String attribute = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i); 

							if(attribute.equals("name")){
								if(value.length() > 0){
									// An empty name keeps whatever name was already set.
									this.name = value;
								}
							}else if(attribute.equals("enable")){
								// Any value other than "true", ignoring case, gives false.
								this.enabled = Boolean.parseBoolean(value);
							}else if (attribute.equals("from")) {
								// Format is "month/day", for example "11/15" gives month 11 and
								// day 15; a value with no slash, or text such as "11/" that fails
								// parseInt, is reported as invalid.
								int dot = value.indexOf("/");
								if (dot < 0 || dot == value.length()) return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								try {
									fromMonth = Integer.parseInt(value.substring(0, dot));
									fromDay = Integer.parseInt(value.substring(dot + 1));
								} catch (NumberFormatException e) {
									return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								}
								// Only the ranges 1–12 and 1–31 are checked, so a day past the end
								// of its month, such as 2/31, is accepted.
								if (fromMonth < 1 || fromMonth > 12) return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								if (fromDay < 1 || fromDay > 31) return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
							}else if (attribute.equals("to")) {
								int dot = value.indexOf("/");
								if (dot < 0 || dot == value.length()) return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								try {
									toMonth = Integer.parseInt(value.substring(0, dot));
									toDay = Integer.parseInt(value.substring(dot + 1));
								} catch (NumberFormatException e) {
									return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								}
								if (toMonth < 1 || toMonth > 12) return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
								if (toDay < 1 || toDay > 31) return LivebackConstants.reportErrorAtLine("invalid attribute value " + value, xpp.getLineNumber());
							}else{
								// Any other attribute makes the whole load fail.
								return LivebackConstants.reportErrorAtLine("unknown attribute " + attribute, xpp.getLineNumber());
							}
						}

						LivebackLog.logVerbose("[DateTrigger.loadScheme]<" + tagName + ">");
						schemeStack.add(tagName);
					}else if(tagName.equals("do")){
						// A "do" element is accepted only directly inside dateTrigger.
						if (!((String)schemeStack.get(schemeStack.size() - 1)).equals("dateTrigger")) return LivebackConstants.reportErrorAtLine("invalid scheme", xpp.getLineNumber());
						if (!super.loadAction(xpp)) return false;
					}else{
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, xpp.getLineNumber());
					}
				}else if(eventType == XmlPullParser.END_TAG){
					String top = (String) schemeStack.get(schemeStack.size() - 1);

					LivebackLog.logVerbose("[DateTrigger.loadScheme]</" + xpp.getName() + ">");

					if(!top.equals(xpp.getName())){
						LivebackLog.logVerbose("[DateTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", xpp.getLineNumber());
					}
	
					schemeStack.remove(schemeStack.size() - 1);

					// Closing dateTrigger ends the loop before xpp.next(), so the parser stays on
					// that end tag for the caller.
					if(top.equals("dateTrigger"))
						break;
				}

				xpp.next();
			}
		} catch (XmlPullParserException e) {
			// Parser and I/O failures give a generic error, and its result becomes the return
			// value.
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		
		// Runs after all attributes are read, so their order does not matter; equal dates such as
		// 3/10 to 3/10 do not cross the year.
		if (toMonth < fromMonth) crossesYear = true; else
		if (toMonth == fromMonth && toDay < fromDay) crossesYear = true;
		return true;
	}
	
	@Override
	public boolean loadActions(JSONObject actions) {
		// A null object, or a JSONException that falls through the empty catch, returns false.
		if (actions != null) {
			try {
				// Each key is optional, and a missing "from" or "to" leaves that date as it was.
				if (actions.has("name")) {
					String name = actions.getString("name");
					if (name.length() > 0) {
						this.name = name;
					}
				}
				if (actions.has("enable")) {
					this.enabled = actions.getBoolean("enable");
				}
				if (actions.has("from")) {
					String fromDate = actions.getString("from");
					int dot = fromDate.indexOf("/");
					// Same format and range rules as the XML path, but failures return false
					// without reporting an error.
					if (dot < 0 || dot == fromDate.length()) return false;
					try {
						fromMonth = Integer.parseInt(fromDate.substring(0, dot));
						fromDay = Integer.parseInt(fromDate.substring(dot + 1));
					} catch (NumberFormatException e) {
						return false;
					}
					if (fromMonth < 1 || fromMonth > 12 || fromDay < 1 || fromDay > 31) {
						return false;
					}
				}
				if (actions.has("to")) {
					String toDate = actions.getString("to");
					int dot = toDate.indexOf("/");
					if (dot < 0 || dot == toDate.length()) return false;
					try {
						toMonth = Integer.parseInt(toDate.substring(0, dot));
						toDay = Integer.parseInt(toDate.substring(dot + 1));
					} catch (NumberFormatException e) {
						return false;
					}
					if (toMonth < 1 || toMonth > 12 || toDay < 1 || toDay > 31) {
						return false;
					}
				}
				if (actions.has("do")) {
					// The base loader receives the whole object, not only the "do" value.
					if (!super.loadActions(actions)) return false;
				}
				if (toMonth < fromMonth) crossesYear = true; else
				if (toMonth == fromMonth && toDay < fromDay) crossesYear = true;
				return true;
			} catch (JSONException e) {
			}
		}
		return false;
	}

	@Override
	public Trigger copy(Actioner parent) {
		DateTrigger copy = new DateTrigger(parent); 
		copy.fromMonth = fromMonth;
		copy.fromDay = fromDay;
		copy.toMonth = toMonth;
		copy.toDay = toDay;
		// crossesYear is derived only at the end of loading, so it is copied rather than
		// recomputed.
		copy.crossesYear = crossesYear;
		// The date fields are set first, then copyTo passes the base Trigger state to the new
		// instance bound to parent.
		copyTo(copy);
		return copy;
	}
}
