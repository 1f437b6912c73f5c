/*
 * Drives time, date and day-count triggers from the system time-zone, time-set and minute-tick
 * broadcasts through one shared instance. Each register method adds a trigger, fires it at once if
 * it already applies, and registers the receiver on first use. The receiver stays registered until
 * all three lists are empty. On each broadcast the cached date is refreshed, and date and day
 * triggers are checked only when the date changed. Day triggers measure whole days from a base
 * time kept in default shared preferences.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TimeBroadcastReceiver extends BroadcastReceiver{
	
	private static final String BASE_TIME_KEY = "baseTime";

	private static TimeBroadcastReceiver instance;

	/**
	 * Hold TimeTrigger, DateTrigger and DayTrigger objects respectively; all three share the
	 * single receiver registration.
	 */
	private ArrayList timeListeners, dateListeners, dayListeners;
	
	private boolean registered;
	private long nowMillis;
	/**
	 * Starts at -1 and is filled only by setBaseTime or getBaseTime, so day triggers see no base
	 * until one of them is called on this instance.
	 */
	private long baseTime;
	/**
	 * month is 1-based and day is the day of month.
	 */
	private int year, month, day;
	
	private TimeBroadcastReceiver(){
		timeListeners = new ArrayList();
		dateListeners = new ArrayList();
		dayListeners = new ArrayList();
		registered = false;
		baseTime = -1;
		// Fills the cache at creation; the changed flag it returns is ignored here.
		updateDate();
	}
	
	public static TimeBroadcastReceiver getInstance(){
		if( instance == null ){
			instance = new TimeBroadcastReceiver();
		}
		return instance;
	}
	
	/**
	 * refresh the cached current date; returns true if year, month or day changed
	 * */
	private boolean updateDate() {
		nowMillis = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(nowMillis);
		int newYear = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, so March comes back as 2 and is stored as 3.
		int newMonth = calendar.get(Calendar.MONTH) + 1;
		int newDay = calendar.get(Calendar.DAY_OF_MONTH);
		// The fields start at 0, so the first refresh always reports a change.
		boolean updated = (year != newYear) || (month != newMonth) || (day != newDay);
		year = newYear;
		month = newMonth;
		day = newDay;
		return updated;
	}

	public void registerDateListener( Context context, DateTrigger action ){
		if( !dateListeners.contains(action) ){
			dateListeners.add(action);
			// A new trigger is checked against the current cached state right away, so it need not
			// wait for the next broadcast.
			notifyDateListener(action);
			if( !registered ){
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				iFilter.addAction(Intent.ACTION_TIME_CHANGED);
				iFilter.addAction(Intent.ACTION_TIME_TICK);
				context.registerReceiver(this, iFilter);
				registered = true;
			}
		}
	}

	public void registerTimeListener( Context context, TimeTrigger action ){
		if( !timeListeners.contains(action) ){
			timeListeners.add(action);
			notifyTimeListener(action);
			if( !registered ){
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				iFilter.addAction(Intent.ACTION_TIME_CHANGED);
				iFilter.addAction(Intent.ACTION_TIME_TICK);
				context.registerReceiver(this, iFilter);
				registered = true;
			}
		}
	}

	public void registerDayListener( Context context, DayTrigger action ){
		if( !dayListeners.contains(action) ){
			dayListeners.add(action);
			notifyDayListener(action);
			if( !registered ){
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				iFilter.addAction(Intent.ACTION_TIME_CHANGED);
				iFilter.addAction(Intent.ACTION_TIME_TICK);
				context.registerReceiver(this, iFilter);
				registered = true;
			}
		}
	}
	
	public void unregisterDateListener( Context context, DateTrigger action ){
		if( dateListeners.contains(action) ){
			dateListeners.remove(action);
			if( timeListeners.size() == 0 && dateListeners.size() == 0 && dayListeners.size() == 0 ){
				context.unregisterReceiver(this);
				// Dropping the singleton means the next getInstance builds a new receiver with a
				// fresh date and baseTime back at -1.
				instance = null;
				registered = false;
			}
		}		
	}

	public void unregisterTimeListener( Context context, TimeTrigger action ){
		if( timeListeners.contains(action) ){
			timeListeners.remove(action);
			if( timeListeners.size() == 0 && dateListeners.size() == 0 && dayListeners.size() == 0 ){
				context.unregisterReceiver(this);
				instance = null;
				registered = false;
			}
		}		
	}

	public void unregisterDayListener( Context context, DayTrigger action ){
		if( dayListeners.contains(action) ){
			dayListeners.remove(action);
			if( timeListeners.size() == 0 && dateListeners.size() == 0 && dayListeners.size() == 0 ){
				context.unregisterReceiver(this);
				instance = null;
				registered = false;
			}
		}		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if( intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)){
			if( timeListeners.size() > 0 ){
				// Time is taken in the zone named by the broadcast's extra rather than the default
				// one; TimeZone falls back to GMT for an unknown ID.
				String tzID = intent.getStringExtra("time-zone");
				String nowTZ = TimeZone.getTimeZone(tzID).getID();
				Time t = new Time(nowTZ);
				t.setToNow();
				// Seconds since midnight in that zone, e.g. 01:30:00 gives 5400.
				long timeModeForCheck = t.hour * 3600 + t.minute *60 + t.second;				
				
				for( Object obj: timeListeners ){
					TimeTrigger trigger = (TimeTrigger)obj;
					if( trigger.enabled && trigger.isWithin(t) ){
						// seconds since the trigger's start time, wrapped over midnight
						long timeMode = timeModeForCheck -
								(trigger.fromHour * 3600 + trigger.fromMinute * 60);
						// Wraps over midnight: at 01:30 with a trigger from 23:00, 5400 - 82800 =
						// -77400, plus 86400 gives 9000 seconds.
						if( timeMode < 0 ) timeMode += 86400;
						trigger.fire(timeMode);
					}
				}				
			}			
			// Refreshed after the time triggers, so they use the new zone before the date check
			// runs.
			boolean updated = updateDate();
			if( dateListeners.size() > 0 && updated ){
				for( Object obj: dateListeners ){
					DateTrigger trigger = (DateTrigger)obj;
					if( trigger.enabled && 
							trigger.isInRange(month,day) ){
						// Date triggers in range get the fixed argument 10000000L, as in the other
						// re-sync paths.
						trigger.fire(10000000L);
					}
				}
			}
			if( dayListeners.size() > 0 && updated){
				// Day triggers are skipped while no base time is set.
				int dest = daysSinceBase(context);
				if( dest >= 0 ){
					for( Object obj: dayListeners ){
						DayTrigger trigger = (DayTrigger)obj;
						if( trigger.enabled &&
								trigger.isAtDistance(dest) ){
							trigger.fire(10000000L);
						}
					}
				}
			}

		} else if( intent.getAction().equals(Intent.ACTION_TIME_CHANGED)){
			// A manual time change refreshes the date first, then re-syncs time triggers the same
			// way as a zone change, but in the default zone.
			boolean updated = updateDate();
			if( timeListeners.size() > 0 ){
				Time t = new Time();
				t.set(nowMillis);
				long timeModeForCheck = t.hour * 3600 + t.minute *60 + t.second;
				
				for( Object obj: timeListeners ){
					TimeTrigger trigger = (TimeTrigger)obj;
					if( trigger.enabled && trigger.isWithin(t) ){
						long timeMode = timeModeForCheck -
								(trigger.fromHour * 3600 + trigger.fromMinute * 60);
						if( timeMode < 0 ) timeMode += 86400;
						trigger.fire(timeMode);
					}
				}				
			}			
			if( dateListeners.size() > 0 && updated ){
				for( Object obj: dateListeners ){
					DateTrigger trigger = (DateTrigger)obj;
					if( trigger.enabled &&
							trigger.isInRange(month,day) ){
						trigger.fire(10000000L);
					}
				}
			}		
			if( dayListeners.size() > 0 && updated){
				int dest = daysSinceBase(context);
				if( dest >= 0 ){
					for( Object obj: dayListeners ){
						DayTrigger trigger = (DayTrigger)obj;
						if( trigger.enabled &&
								trigger.isAtDistance(dest) ){
							trigger.fire(10000000L);
						}
					}
				}
			}

		} else if( intent.getAction().equals(Intent.ACTION_TIME_TICK)){
			// The minute tick is the regular path: time triggers fire without an argument when
			// matches accepts the current minute.
			boolean updated = updateDate();
			if( timeListeners.size() > 0 ){
				Time t = new Time();
				t.set(nowMillis);
				for( Object obj: timeListeners ){
					TimeTrigger trigger = (TimeTrigger)obj;
					if( trigger.enabled && trigger.matches(t)){
						trigger.fire();
					}
				}
			}			
			if( dateListeners.size() > 0 && updated ){
				for( Object obj: dateListeners ){
					DateTrigger trigger = (DateTrigger)obj;
					// On a tick, date triggers use isFromDate rather than the isInRange check the
					// re-sync paths use.
					if( trigger.enabled && trigger.isFromDate(month,day) ){
						trigger.fire();
					}
				}
			}
			if( dayListeners.size() > 0 && updated){
				int dest = daysSinceBase(context);
				if( dest >= 0 ){
					for( Object obj: dayListeners ){
						DayTrigger trigger = (DayTrigger)obj;
						if( trigger.enabled &&
								trigger.isAtDistance(dest) ){
							trigger.fire(10000000L);
						}
					}
				}
			}

			
		}
	}
	
	public void setBaseTime(Context context, long millis){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The value is kept in the field and committed synchronously to preferences, so a later
		// instance can reload it through getBaseTime.
		baseTime = millis;
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(BASE_TIME_KEY, millis);
		editor.commit();
	}
	
	public long getBaseTime(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Reloads from preferences into the field; the result is -1 when nothing was saved.
		baseTime = pref.getLong(BASE_TIME_KEY, -1);
		return baseTime;
	}
	
	/**
	 * number of days from the base time's date to today, or -1 if no base time is set
	 * */
	private int daysSinceBase(Context context){
		if( baseTime < 0 ) return -1;
		else{
			
			// Both ends are cut to midnight so the time of day is ignored: a base at 23:00 on 30
			// January and today 1 February give 2.
			DateTime bg = new DateTime(baseTime);
			DateTime dt = new DateTime(year, month, day, 0, 0);
			Days days = Days.daysBetween(
					new DateTime(bg.getYear(), bg.getMonthOfYear(), bg.getDayOfMonth(), 0, 0),
					dt);
			return days.getDays();
		}
	}

	private void notifyTimeListener( TimeTrigger trigger ){
		if( trigger.enabled ){
			Time t = new Time();
			t.set(nowMillis);
			if( trigger.isWithin(t) ){
				trigger.fire(10000000L);
			}
		}
	}

	private void notifyDateListener( DateTrigger trigger ){
		if( trigger.enabled &&
				trigger.isInRange(month,day) ){
			trigger.fire(10000000L);
		}
	}

	private void notifyDayListener( DayTrigger trigger ){
		if( trigger.enabled ){
			// The context comes from the trigger's host item, since this path has no broadcast
			// context.
			int dest = daysSinceBase(trigger.getHost().getItem().getContext());
			if( dest >= 0 &&
				trigger.isAtDistance(dest) ){
				trigger.fire(10000000L);
			}
		}		
	}

}
