/*
 * Keeps two parallel lists, preference keys and path listeners, and polls the default shared
 * preferences once a second on the main looper. When a key's value appears, the key and its
 * listener are dropped, and the listener gets the files directory joined with that value. Each
 * tick then calls onTick; once the lists are empty it calls fireTrigger instead of scheduling the
 * next tick. Keys are added with add before start; start restarts the ticking and stop cancels it.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Waits for files that arrive later in the app's files directory. Each pending key is a default
 * shared preference (such as "image/$...") whose value, once set, names the file. Ticks run on the
 * main looper: the poller is made while a scheme is parsed, on a thread without a looper.
 */
public class Poller {
	public interface PollListener {
		public void onTick();
		public void fireTrigger();
	}

	public interface PathListener {
		public void onPathReady(String path);
	}

	private static final long INTERVAL_MS = 1000;

	private Context context;
	private PollListener listener;
	private ArrayList keys = new ArrayList();
	private ArrayList pathListeners = new ArrayList();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Each tick hands every file that has arrived to its listener and tells the poll listener.
	 * Once nothing is pending, the trigger fires and ticking stops.
	 */
	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The loop walks backward, so removing index i does not shift the indexes still to
			// visit; keys and pathListeners lose the same index, so they stay paired.
			for (int i = keys.size() - 1; i >= 0; i--) {
				String value = prefs.getString((String) keys.get(i), null);
				if (value != null) {
					keys.remove(i);
					((PathListener) pathListeners.remove(i)).onPathReady(context.getFilesDir() + File.separator + value);
				}
			}
			listener.onTick();
			// With no keys at all, the first tick after start fires the trigger at once.
			if (keys.isEmpty())
				listener.fireTrigger();
			else
				handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Poller(Context context, PollListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The listener gets the full path of the file once the preference key is set.
	 */
	public void add(String key, PathListener pathListener) {
		keys.add(key);
		pathListeners.add(pathListener);
	}

	public int getCount() {
		return keys.size();
	}

	public void start() {
		// Removing the pending tick first keeps a second start from running two tick chains side
		// by side.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
