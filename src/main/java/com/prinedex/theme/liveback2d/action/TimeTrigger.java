/*
 * Ties do items to a clock time and can test whether a time lies in a from-to window. Loading
 * reads "from" and "to" as "hour:minute" strings, checks their ranges, hands do items to the base
 * and then sets overnight when the end falls before the start. activate registers with the
 * TimeBroadcastReceiver singleton and deactivate unregisters. matches compares only against the
 * start time, while isWithin uses the whole window.
 */
package com.prinedex.theme.liveback2d.action;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TimeTrigger extends Trigger {
	/**
	 * True when the end time is earlier than the start. It is derived at the end of each load and
	 * carried by copy, never read directly from input.
	 */
	private boolean overnight = false;
	/**
	 * Package-private; each defaults to 0, so a missing from or to reads as 00:00.
	 */
	int fromHour, fromMinute, toHour, toMinute;

	public TimeTrigger(Actioner host) {
		super(host);
	}

	/**
	 * Exact match on start hour and minute only; seconds, date and the end time are ignored, so
	 * from 07:30 matches any Time at 07:30.
	 */
	public boolean matches(Time time) {
		return time.hour == fromHour && time.minute == fromMinute;
	}

	/**
	 * Inclusive window check. For overnight windows the end hour and early-morning hours are
	 * shifted by 24. Example: from 22:00 to 06:30 gives endHour 30; at 03:15 h becomes 27, which lies
	 * between 22 and 30, so true. From 08:30 to 08:10, 08:05 is before the start minute and
	 * becomes 32, so true.
	 */
	public boolean isWithin(Time time) {
		int endHour = overnight ? (toHour + 24):toHour, h = time.hour;
		if (overnight &&(time.hour < fromHour || time.hour == fromHour &&time.minute < fromMinute || time.hour > 24))
			h += 24;
		int m = time.minute;
		// Both ends are inclusive to the minute: with from 09:00 to 17:00, 17:00 gives true and
		// 17:01 gives false because m 1 exceeds toMinute 0.
		if (h > fromHour || h == fromHour &&m >= fromMinute)
			if (h < endHour || h == endHour &&m <= toMinute)
				return true;
		return false;
	}

	@Override
	public void activate() {
		super.activate();
		// Registers using the host item's Context; deactivate passes this same listener and
		// context to unregister.
		TimeBroadcastReceiver.getInstance().registerTimeListener(
			host.getItem().getContext(), this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		TimeBroadcastReceiver.getInstance().unregisterTimeListener(
			host.getItem().getContext(), this);
	}

	/**
	 * Same stack-based walk as the other trigger loaders, over the timeTrigger element, accepting
	 * name, enable, from and to. The closing tag leaves the loop with break instead of returning,
	 * so overnight is derived only on that normal exit.
	 */
	@Override
	public boolean loadAction(XmlPullParser parser) {
		ArrayList tagEnclosed = new ArrayList();
		try    {
			while (true) {
				int event = parser.getEventType();
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("timeTrigger")) {
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attr = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if (attr.equals("name")) {
								if (value.length() > 0)
									name = value;
							}
							else if (attr.equals("enable"))
								enabled = Boolean.parseBoolean(value);
							else if (attr.equals("from")) {
								// Splits at the first colon: "7:05" gives hour 7 and minute 5. A
								// value with no colon is rejected, and "7:" leaves an empty minute
								// string that parseInt rejects.
								int pos = value.indexOf(":");
								if (pos < 0 || pos == value.length())
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
								try {
									fromHour = Integer.parseInt(value.substring(0, pos));
									fromMinute = Integer.parseInt(value.substring(pos + 1));
								}catch (NumberFormatException e) {
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
								}
								// Accepts hours 0 to 24 and minutes 0 to 60, both ends inclusive.
								if (!(fromHour >= 0 && fromHour <= 24))
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
								if (!(fromMinute >= 0 && fromMinute <= 60))
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
							}
							else if (attr.equals("to")) {
								// Parsed and range-checked exactly as from.
								int pos = value.indexOf(":");
								if (pos < 0 || pos == value.length())
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
								try {
									toHour = Integer.parseInt(value.substring(0, pos));
									toMinute = Integer.parseInt(value.substring(pos + 1));
								}catch (NumberFormatException e) {
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
								}
								if (!(toHour >= 0 && toHour <= 24))
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
								if (!(toMinute >= 0 && toMinute <= 60))
									return LivebackConstants.reportErrorAtLine(
											"invalid attribute value " + value, parser
											.getLineNumber());
							}
							else
								return LivebackConstants.reportErrorAtLine("unknown attribute "
										+ attr, parser.getLineNumber());
						}
						LivebackLog.logVerbose("[TimeTrigger.loadScheme]<" + tag + ">");
						tagEnclosed.add(tag);
					}
					else if (tag.equals("do")) {
						// A do element is passed to the base loader only when the innermost open
						// tag is timeTrigger.
						String pre = (String)tagEnclosed.get(tagEnclosed.size() - 1);
						if (pre.equals("timeTrigger")) {
							if (!super.loadAction(parser))
								return false;
						}
						else
							return LivebackConstants.reportErrorAtLine("invalid scheme", parser
									.getLineNumber());
					}
					else
						return LivebackConstants.reportErrorAtLine("unknown element " + tag,
								parser.getLineNumber());
				}
				else if (event == XmlPullParser.END_TAG) {
					String pre = (String)tagEnclosed.get(tagEnclosed.size() - 1);
					LivebackLog.logVerbose("[TimeTrigger.loadScheme]</" + parser.getName()
							+ ">");
					// An end tag must close the innermost open tag; otherwise the scheme is
					// reported invalid.
					if (pre.equals(parser.getName())) {
						tagEnclosed.remove(tagEnclosed.size() - 1);
						if (pre.equals("timeTrigger"))
							break;
					}
					else {
						LivebackLog.logVerbose("[TimeTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser
								.getLineNumber());
					}
				}
				parser.next();
			}
		} 
		catch (XmlPullParserException e) {
			// Only parser and IO failures are caught here; they are reported as a generic error.
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		catch (IOException e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		// Examples: from 22:00 to 06:30 has toHour 6 below 22, so overnight; from 08:30 to 08:10
		// ties on the hour and is overnight by the minute; equal times are not overnight.
		if (toHour < fromHour)
			overnight = true;
		else if (toHour == fromHour &&toMinute < fromMinute)
			overnight = true;
		return true;
	}

	/**
	 * JSON counterpart with the same keys and range checks. Any failed check, JSON error or
	 * failing do list returns false with no error report.
	 */
	@Override
	public boolean loadActions(JSONObject actions) {
		boolean ret = false;
		if (actions == null)
			return ret;
		try {
			if (actions.has("name")) {
				String val = actions.getString("name");
				if (val.length() > 0)
					name = val;
			}
			if (actions.has("enable"))
				enabled = actions.getBoolean("enable");
			
			if (actions.has("from")) {
				String value = actions.getString("from");
				int pos = value.indexOf(":");
				if (pos < 0 || pos == value.length())
					return ret;
				try {
					fromHour = Integer.parseInt(value.substring(0, pos));
					fromMinute = Integer.parseInt(value.substring(pos + 1));
				}
				catch (NumberFormatException e) {
					return ret;
				}
				if (!(fromHour >= 0 && fromHour <= 24))
					return ret;
				if (!(fromMinute >= 0 && fromMinute <= 60))
					return ret;
			}
			if (actions.has("to")) {
				String value = actions.getString("to");
				int pos = value.indexOf(":");
				if (pos < 0 || pos == value.length())
					return ret;
				try {
					toHour = Integer.parseInt(value.substring(0, pos));
					toMinute = Integer.parseInt(value.substring(pos + 1));
				}
				catch (NumberFormatException e) {
					return ret;
				}
				if (!(toHour >= 0 && toHour <= 24))
					return ret;
				if (!(toMinute >= 0 && toMinute <= 60))
					return ret;
			}
			// A present but failing do list returns false before overnight is derived.
			if (actions.has("do") &&!super.loadActions(actions))
				return ret;
			if (toHour < fromHour)
				overnight = true;
			else if (toHour == fromHour &&toMinute < fromMinute)
				overnight = true;
			ret = true;
		}
		catch (JSONException e) { }
		return ret;
	}

	/**
	 * Copies the window fields and the already derived overnight flag, so the copy needs no
	 * reload; copyTo adds name, enabled and fresh do items.
	 */
	@Override
	public Trigger copy(Actioner host) {
		TimeTrigger trigger = new TimeTrigger(host);
		trigger.fromHour = this.fromHour;
		trigger.fromMinute = this.fromMinute;
		trigger.toHour = this.toHour;
		trigger.toMinute = this.toMinute;
		trigger.overnight = this.overnight;
		copyTo(trigger);
		return trigger;
	}
}
