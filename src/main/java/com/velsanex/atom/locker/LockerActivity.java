/*
 * Shows a themed lock screen above the system keyguard and draws its animated background through a
 * LivebackManager bound to a custom frame layout. onCreate reads the theme name from the launching
 * intent and connects the manager, frame layout and theme manager. It then opens the theme, starts
 * loading its settings on another thread, and uses reflection to ask the window manager to send
 * the home key to this activity. Commands from the theme engine open the dialer, messaging,
 * camera, settings, apps, links or broadcasts, and then close the lock screen. When a lock pattern
 * is set, onResume holds a screen-bright wake lock until the system screen-off timeout, and it
 * finishes on a later resume once the secure keyguard no longer restricts input.
 */
package com.velsanex.atom.locker;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.CallLog.Calls;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.velsanex.atom.locker.util.Logger;
import com.velsanex.atom.locker.widget.LivebackFrameLayout;
import com.prinedex.theme.liveback2d.LivebackEngine;
import com.prinedex.theme.liveback2d.LivebackManager;
import com.prinedex.theme.liveback2d.LivebackStateCallback;
import com.prinedex.theme.liveback2d.setting.SettingManager;
import com.prinedex.theme.themepackage.ThemeManager;

import java.lang.reflect.Method;

public class LockerActivity extends Activity implements LivebackEngine.CommandListener, LivebackStateCallback {
	
	private LivebackFrameLayout frameLayout = null;
	
	LivebackManager livebackManager = null;
	private ThemeManager themeManager = null;
	
	String theme;
	SettingManager settingManager;
	/**
	 * Set only by onThemeApplied when the engine reports that the theme has been applied.
	 */
	boolean themeApplied = false;
	/**
	 * Created only when openTheme succeeds in loadTheme. It serves stored backgrounds by theme
	 * name and is shared with settingManager.
	 */
	private ProviderSettingAccessor backgroundLoader;
	
	private ContentResolver contentResolver;
	private KeyguardManager keyguardManager;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	private Handler handler = new Handler();
	
	/**
	 * Stays false until the first onResume completes. This lets onResume tell the first showing
	 * apart from a return to an activity that was already shown.
	 */
	private boolean wasResumed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The service and the boot receiver send "default1" or "default2" here. The value is the
		// theme name that loadTheme opens.
		theme = extras.getString("theme");
		Logger.logState("[LockerActivity.onCreate]theme="+theme);
		
		// SHOW_WHEN_LOCKED lets this window appear above the keyguard, and DISMISS_KEYGUARD
		// removes an insecure keyguard behind it. This is what lets the themed screen replace the
		// system lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.keyguard_default, null);
		setContentView(contentView);
		
		frameLayout = (LivebackFrameLayout)contentView.findViewById(R.id.id_keyguard_default_lock_container);
		
		livebackManager = new LivebackManager(this, frameLayout);
		livebackManager.enable(true);
		livebackManager.setTranslucent();
		// The engine is told there is exactly one workspace page, so the lock screen has a single
		// page.
		livebackManager.onChangeWorkspaceCount (1);
		frameLayout.setLivebackManager(livebackManager);
		
		themeManager = new ThemeManager(this);
		// The callback is registered before loadTheme, so the theme-loaded and theme-applied
		// events that the theme triggers reach this activity.
		livebackManager.setLivebackStateCallback(this);
		
		// loadTheme must run after livebackManager and themeManager exist, because it uses both.
		loadTheme();
		
		contentResolver = getContentResolver();
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The wake lock is only created here; acquireScreenOn acquires it and clearScreenOn
		// releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "keyguard");
		
		requestSystemKeys();
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		
		// A relaunch that reaches this existing instance only reloads the engine settings. The
		// "theme" extra is not read again, so the open theme stays the same.
		livebackManager.refreshSetting();
	}
	
	private void loadTheme() {
		// If the theme fails to open, nothing else is wired: there is no command listener, no
		// settingManager, and backgroundLoader stays null.
		if (themeManager.openTheme(theme, "fg")) {
	        livebackManager.onThemeChanged (themeManager.getThemePackage());
			livebackManager.setCommandListener(this);
			
			backgroundLoader = new ProviderSettingAccessor(this);
			settingManager = new SettingManager(this, theme, backgroundLoader);
			
			// Settings load through SettingLoadTask on a new thread, so onCreate returns without
			// waiting for them.
			Thread thread = new Thread(new SettingLoadTask(this));
			thread.start();
		}
	}
	
	private void releaseTheme() {
		// closeTheme runs whenever the manager exists, including when openTheme failed.
		if (livebackManager != null) {
			livebackManager.onTerminate();
			themeManager.closeTheme();
		}
	}
	
	@Override
	protected void onDestroy() {
		releaseTheme();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.logEvent( "[LockerActivity]onPause" );
		Log.d("xxx","[onPause]" );
		
		// The engine is paused before super.onPause so that it stops drawing while the activity is
		// still in a consistent state.
		if (livebackManager != null) {
			livebackManager.onPause();
		}
		
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		Logger.logEvent( "[LockerActivity]onResume" );
		Log.d("xxx","[onResume]" );
		super.onResume();

		try {
			// Without a default, getInt throws SettingNotFoundException when the key is unset. The
			// catch below then skips the wake-lock block, but the engine is still resumed.
			int value = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED);
			boolean isInputMode = keyguardManager.inKeyguardRestrictedInputMode();
			
			// Only when a lock pattern is enabled: if this is not the first resume and the
			// keyguard no longer restricts input, the user has passed the secure lock, so this
			// screen finishes.
			if (value != 0) {
				if (isInputMode == false && wasResumed) {
					Logger.logState("finish");
					finish();
					return;
				}
				
				// The wake lock is acquired only if the screen is already on. This keeps the
				// screen bright while the themed lock screen is showing.
				acquireScreenOn();
				
				// Any pending screen-off task is removed before a new one is posted, so only one
				// is ever queued. The timer restarts on each resume; for example, a 30000 ms
				// system timeout means the task runs 30 s after the latest resume.
				handler.removeCallbacks(screenOffTask);
				
				int timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT );
				handler.postDelayed(screenOffTask, timeout);		
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		// The engine resumes on every path except the early finish, which returns before this
		// line.
		if( livebackManager != null ) livebackManager.onResume();
		
		// This is set last, so the finish check above sees false during the first resume.
		wasResumed = true;
	}
	
	/**
	 * A field initializer, so screenOffTask is built when the activity is constructed, before
	 * onCreate.
	 */
	private Runnable screenOffTask = new ClearScreenOnTask(this);
	
	@Override
	public void onBackPressed() {
		// The back key is swallowed, so back cannot close the lock screen.
		return;
	}

	@Override
	public void onCommand(String cmd, Object[] args) {
		// "terminate" does nothing here and falls through to the finish() at the end.
		if (cmd.equals("terminate")) {
		} else if (cmd.equals("call")) {
			// args[0] selects the target: "dial" opens the dialer and "log" opens the call log.
			// Any other value returns without finishing.
			String data = (String)args[0];
			Intent caller = new Intent();
			
			if (data.equals("dial")) {
				caller.setAction(Intent.ACTION_DIAL);
			} else if (data.equals("log")) { 
				caller.setAction(Intent.ACTION_VIEW);
				caller.setType(Calls.CONTENT_TYPE);				
			} else {
				return;
			}
			
	        // NEW_TASK puts the target in its own task. The ActivityNotFoundException is
	        // swallowed, so a missing handler still lets the lock screen close.
	        caller.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(caller);
			} catch (android.content.ActivityNotFoundException e) {}
		} else if (cmd.equals("message")) {
			String data = (String)args[0];
			Intent msg = new Intent();
			
			// "read" and "write" both use the mms-sms directory type, with MAIN and VIEW actions
			// respectively. Any other value returns without finishing.
			if (data.equals("read")) {
				msg.setAction(Intent.ACTION_MAIN);
				msg.setType("vnd.android-dir/mms-sms");
			} else if (data.equals("write")) {
				msg.setAction(Intent.ACTION_VIEW);
				msg.setType("vnd.android-dir/mms-sms");
				
			} else {
				return;
			}
			
	        msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(msg);
			} catch (android.content.ActivityNotFoundException e) {}			
		} else if (cmd.equals("camera")) {
			String data = (String)args[0];
			Intent caller = new Intent();
			
			if (data.equals("image")) {
				caller.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			} else if (data.equals("video")) {
				caller.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
			}
			
	        caller.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(caller);
			} catch (android.content.ActivityNotFoundException e) {}			
		} else if (cmd.equals("settings")) {
			Intent settings = new Intent("android.settings.SETTINGS");
			settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(settings);
			} catch (android.content.ActivityNotFoundException e) {}
		} else if (cmd.equals("link")) {
			// The link argument has the form "type;rest". The text before the first ';' picks the
			// branch, and the remainder is that branch's data.
			if (args == null || args.length == 0) return;
			String data = (String)args[0];
			
			int index = data.indexOf(";");
			if (index < 0) return;
			
			String type = data.substring( 0, index );
			
			data = data.substring( index + 1 );
			
			ComponentName cName;
			if (type.equals("app")) {
				// The remainder is split at the next ';'. For example, "app;a.b;a.b.Main" gives
				// package "a.b" and activity "a.b.Main". Without a second ';' the method returns
				// without finishing.
				index = data.indexOf(";");
				if (index<0) return;
				String pName = data.substring( 0, index );
				
				String activity = data.substring( index+1);
				cName = new ComponentName(pName,activity);
				
				Intent intent = new Intent();
				intent.setComponent(cName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {}

				finish();
			} else if (type.equals("web")) {
				if (!data.startsWith("http://") && !data.startsWith("https://")) {
		            data = "http://" + data;
		        }
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		        try {
		        	startActivity(intent);
		        } catch (android.content.ActivityNotFoundException e) {}
			} else if (type.equals("intent")) {
				// For "intent;some.ACTION", the remainder is sent as the action of a broadcast.
				sendBroadcast( new Intent(data));
			}
		}
		// Every command that did not return early closes the lock screen here, including unknown
		// ones.
		finish();
	}

	@Override
	public void onScreenOff(LivebackManager manager) {

	}

	@Override
	public void onScreenOn(LivebackManager manager) {
	}

	@Override
	public void onThemeApplied (LivebackManager manager) {
		themeApplied = true;
	}

	@Override
	public void onThemeLoaded(LivebackManager manager) {
		// Once the engine reports the theme loaded, a background stored in the provider for this
		// theme name replaces the theme's own background.
		if (backgroundLoader.hasBackground(theme)) {
			Bitmap bitmap = backgroundLoader.loadBackground(theme);
			livebackManager.setBackground(bitmap);
		}
	}

	@Override
	public void onPaused(LivebackManager manager) {
	}

	@Override
	public void onResumed(LivebackManager manager) {
		Logger.logEvent( "[LockerActivity]onResumed" );
	}
	
	private void acquireScreenOn() {
		// The lock is acquired only when it is not held. Wake locks are reference-counted by
		// default, so a repeated acquire would need a matching number of releases.
		final boolean held = wakeLock.isHeld();
		Logger.logState("[LockerActivity]setScreenOn held="+held);
		if (!held) {
			if (powerManager.isScreenOn()) {
				wakeLock.acquire();
			}
		}
	}
	
    /**
     * Releases only a held lock, so extra calls do nothing. It is not private, so other classes in
     * this package can call it.
     */
    final void clearScreenOn() {
        final boolean held = wakeLock.isHeld();
        Logger.logState("[LockerActivity]clearScreenOn held=" + held);
        if (held) {
            wakeLock.release();
            Logger.logState("[LockerActivity]clearScreenOn after release held=" + wakeLock.isHeld());
        } 
    }
    
    
    /**
     * Uses reflection to get the hidden window manager binder from ServiceManager, wrap it through
     * IWindowManager.Stub.asInterface, and call requestSystemKeyEvent(KEYCODE_HOME, this
     * component, true). Every exception is caught, so where these hidden classes or methods are
     * absent, the home key keeps its normal behaviour.
     */
    private void requestSystemKeys() {
		// get the system service
		Object windowService = null;
		Class<?> sm = null;
		Class<?> iwm = null;
	
		try {
			sm = Class.forName("android.os.ServiceManager");
			Method method = sm.getMethod("getService", new Class[] { String.class });
			windowService = method.invoke(sm, new Object[] { Context.WINDOW_SERVICE});  
		} catch (Exception e) {
		}

		// ask the hidden IWindowManager to deliver the home key to this activity
		try {
			iwm = Class.forName("android.view.IWindowManager");
			Method method = iwm.getMethod("requestSystemKeyEvent", new Class[] { int.class, ComponentName.class, boolean.class });
	
			// Stub is a nested class of IWindowManager, so it is found by scanning the member
			// classes by name.
			Class<?>[] classes = iwm.getClasses();
			for(int i=0;i<classes.length;i++) {
				Class<?> c = classes[i];
	
				if (c.getName().equals("android.view.IWindowManager$Stub")) {
					Method asInterface = c.getMethod("asInterface", new Class[] { IBinder.class });
				
					Object window = iwm.cast(asInterface.invoke(c, new Object[] { windowService }));

					method.invoke(window, new Object[] {
						KeyEvent.KEYCODE_HOME,
						getComponentName(),
						true
					});
				}
			}
		} catch (Exception e) {
		}		
	}
}
