/*
 * Keeps a receiver registered for screen-off and screen-on, and on KitKat and later also for
 * user-present and a browse action. Every screen-off then brings up the selected lock screen,
 * unless a call is ringing or active or the locker is turned off. The theme is resolved the same
 * way as in the boot receiver. After launching the lock screen, when no lock pattern is set, the
 * service holds a screen-bright wake lock and posts timeoutTask after the system screen-off
 * timeout. A link received through the browse action is opened on the next user-present. Static
 * helpers schedule or cancel a repeating alarm that starts the service again.
 */
package com.velsanex.atom.locker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velsanex.atom.locker.settings.ThemeEntry;
import com.velsanex.atom.locker.util.Logger;

public class LockerService extends Service {
	private Handler handler = new Handler();
	
	/**
	 * Posted on handler after the screen-off timeout each time the service takes the wake lock.
	 */
	private Runnable timeoutTask = new WakeLockReleaser(this);
    private ScreenReceiver screenReceiver;
    
    private TelephonyManager telephonyManager;
    
    /**
     * Set by the browse broadcast and consumed, then cleared, on the next user-present.
     */
    private String pendingLink;

    PowerManager.WakeLock wakeLock;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.logState("[LockerService.onStart]"+this);
		// Each alarm restarts the service through startService. On a running instance that lands
		// here, while onCreate and its receiver registration run only once.
		super.onStart(intent, startId);
	}
	
	@Override
	public void onCreate() {
		Logger.logState("[LockerService.onCreate]");
		
		super.onCreate();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "keyguard");
		
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        
        // The browse and user-present actions are registered only on API 19 and later, so below
        // that pendingLink is never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            filter.addAction("com.velsanex.atom.locker.ACTION_BROWSE");
        	filter.addAction(Intent.ACTION_USER_PRESENT);
        }
        
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		Logger.logState("[LockerService.onDestroy]");
		
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(screenReceiver);
		
		super.onDestroy();
	}
	
	private boolean isCallActive() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}
		
		boolean result;
		
        // Ringing and off-hook both count as an active call. Idle and any unknown state do not.
        switch (telephonyManager.getCallState()) {
        case TelephonyManager.CALL_STATE_IDLE:
            result = false;
            break;
        case TelephonyManager.CALL_STATE_RINGING:
        case TelephonyManager.CALL_STATE_OFFHOOK:
            result = true;
            break;
        default:
        	result = false;
        }
        
        return result;
	}
    
    // 액티비티 매니저를 이용해서 지정한 패키지의 백그라운드 프로세스를 종료한다.
    public static void killBackgroundApp(Context context, String packageName)
    {
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Needs the KILL_BACKGROUND_PROCESSES permission, and affects only processes that are in
		// the background.
		am.killBackgroundProcesses(packageName);
    }
    
    private void acquireWakeLock() {
        final boolean held = wakeLock.isHeld();
        // The lock is acquired only when not held, because wake locks are reference-counted by
        // default and a second acquire would need a second release.
        if (held == false) {
        	wakeLock.acquire();
        }    	
    }
    
    // Alarm 객체를 이용해서 LockerService 를 깨우게끔 해줌
    public static void scheduleAlarm(Context context) {
    	Intent i = new Intent(context, LockerService.class);
    	// The same request code 0 and an equal intent give the same PendingIntent, which is how
    	// cancelAlarm finds this alarm.
    	PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);
    	
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// INTERVAL_FIFTEEN_MINUTES is 900000 ms, so dividing by 90 gives 10000 ms. The first
    	// firing is about 10 s from now and then repeats inexactly about every 10 s. Because the
    	// alarm type is RTC rather than RTC_WAKEUP, it does not wake a sleeping device.
    	alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES / 90, AlarmManager.INTERVAL_FIFTEEN_MINUTES / 90, pendingIntent);
    }
    
    public static void cancelAlarm(Context context) {
    	Intent i = new Intent(context, LockerService.class);
    	PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);
    	
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
    }
    
	private class ScreenReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// 화면 꺼졌을때 반응
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				final boolean isLockerOn = preferences.getBoolean("lockerOn", true);
				
				// call state 가 0이고 Lock screen flag 가 on 상태이면 
				if (!isCallActive() && isLockerOn) {
					
					// 현재 패키지 이름과 디폴트 테마 이름을 가져온다? 
					String pkgName = context.getPackageName();
					String lockerPkg = preferences.getString("lockerPkg", pkgName);
					
					// 현재 ThemeEntry 를 가져온다
					ThemeEntry themeEntry = ThemeEntry.createEntry(context, lockerPkg, preferences.getString("lockerCls", "default1"), lockerPkg.equals(pkgName));
					
					// ThemeEntry 가 Null 이면 디폴트 값을 넣어준다?
					if (themeEntry == null) {
						SharedPreferences.Editor e = preferences.edit();
						e.putString("lockerPkg", pkgName);
						e.putString("lockerCls", "default1");
						e.commit();
						
						themeEntry = ThemeEntry.createEntry(context, pkgName, "default1", true);
					}
					
					// Locker 액티비티를 띄운다.
					Intent i = new Intent();
					Logger.logEvent( "[LockerService.onReceive]pkgName="+themeEntry.getPackageName() );
					Logger.logEvent( "[LockerService.onReceive]clsName="+themeEntry.getClassName() );
					// Same rule as the boot receiver: built-in themes go to this app's
					// LockerActivity with a "theme" extra, and any other entry is launched by
					// package and class.
					if (themeEntry.getPackageName().equals(pkgName) && (themeEntry.getClassName().equals("default1") || themeEntry.getClassName().equals("default2"))) {
						i.setClassName(pkgName, pkgName+".LockerActivity");
						i.putExtra("theme", themeEntry.getClassName());
					} else {
						i.setClassName(themeEntry.getPackageName(), themeEntry.getClassName()); 
					}
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					
					// The 15000 ms fallback is used only when the system screen-off timeout
					// setting is missing.
					int timeout = 15000;
					ContentResolver contentResolver = context.getContentResolver();
					try {
						timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT);
					} catch (Settings.SettingNotFoundException e) {
					}
					
					try {
						int value = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED);
						
						// The wake lock is taken only when no pattern is set. With a pattern,
						// LockerActivity.onResume manages its own wake lock instead.
						if (value == 0) {
							acquireWakeLock();
							
							// Removing before posting keeps a single pending release, timed from
							// the latest screen-off.
							handler.removeCallbacks(timeoutTask);
							handler.postDelayed(timeoutTask, timeout);
						}
					} catch (Settings.SettingNotFoundException e) {
						// A missing lock-pattern setting is treated like "no pattern", so the wake
						// lock is taken the same way.
						acquireWakeLock();
						handler.removeCallbacks(timeoutTask);
						handler.postDelayed(timeoutTask, timeout);
					}

				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			      // The stored link is opened only once after the user unlocks, then cleared.
			      if (pendingLink != null) {
			            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingLink));
			            link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            try {
			            	startActivity(link);
			            } catch (android.content.ActivityNotFoundException e) {}
			            pendingLink = null;
			      }				
			} else if (intent.getAction().equals("com.velsanex.atom.locker.ACTION_BROWSE")) {
				// Each browse broadcast replaces any earlier link. A broadcast without a "link"
				// extra clears it.
				pendingLink = intent.getStringExtra("link");
			}
		}
	}
}
