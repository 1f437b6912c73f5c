/*
 * Builds its trigger and named action sequences from JSON read on a background task, caching the
 * text in the default shared preferences under keys made from the trigger name. activate uses the
 * cache while it is younger than five minutes and otherwise starts FileLoadTask, whose result is
 * saved on the main thread and passed to onDownloaded. onDownloaded parses the trigger and
 * actions, handing the poller to every sequence; if the poller then has a positive count it is
 * started, otherwise a parsed trigger is fired. fireTrigger puts the actions on the host
 * controller and posts the nested trigger's activation to the main looper.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

public class RemoteTrigger extends Trigger implements Poller.PollListener{
	/**
	 * Kept so deactivate can cancel a load that is still running.
	 */
	private FileLoadTask loadTask;
	/**
	 * Bound to the main looper, so the posted activation runs on the UI thread whichever thread
	 * calls fireTrigger.
	 */
	private Handler handler;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms; a cache saved longer ago than this is loaded again.
	 */
	private static final long cacheTimeoutMs = 5 * 60 * 1000; // 5 Minútos cache
	/**
	 * Appended to the trigger name to form the preference keys; for example, the name clock gives
	 * clock_timestamp and clock_data.
	 */
	private static final String timestampSuffix = "_timestamp";
	private static final String dataSuffix = "_data";
	
	/**
	 * One per instance, created in the constructor and passed to every sequence that onDownloaded
	 * parses.
	 */
	private Poller poller; 

	/**
	 * Package-private so TriggerRunnable can activate it; it is replaced only when a new trigger
	 * object parses.
	 */
	Trigger trigger;
	private String url; // xml parameter "url"
	private boolean triggered = false;
	/**
	 * Emptied at the start of each onDownloaded and filled from its actions array.
	 */
	private Map actionsByName = new ConcurrentHashMap();

	public RemoteTrigger(Actioner actioner) {
		super(actioner);
		handler = new Handler(Looper.getMainLooper());
		// host is used right after the base constructor, so it must be set by then.
		poller = new Poller(host.getItem().getContext(), this);
	}
	public Trigger getTrigger() {
		// Stays null until fireTrigger has run at least once.
		return triggered ? trigger : null;
	}


	@Override
	public boolean loadAction(XmlPullParser parser) {
		ArrayList scheme = new ArrayList();
		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					// 엘리먼트별 처리
					if (tagName.equals("remoteTrigger")) {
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
							else if (attrName.equals("url")) {
								// activate does nothing while url is unset.
								url = attrValue;
							}
							else {
								return LivebackConstants.reportErrorAtLine("unknown attribute "
										+ attrName, parser.getLineNumber());
							}
						}
					}
					else {
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, parser.getLineNumber());
					}
					
					LivebackLog.logVerbose("[RemoteTrigger.loadScheme]<" + tagName + ">");
					scheme.add(tagName);
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String lastTagName = (String) scheme.get(scheme.size() - 1);
					LivebackLog.logVerbose("[RemoteTrigger.loadScheme]</" + parser.getName() + ">");
					if (lastTagName.equals(parser.getName()) == false) {
						LivebackLog.logVerbose("[RemoteTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					scheme.remove(scheme.size() - 1);
					
					if (lastTagName.equals("remoteTrigger")) {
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
	public Trigger copy(Actioner actioner) {
		RemoteTrigger trigger = new RemoteTrigger(actioner);
		// Only url and the base state are copied; the new instance gets its own poller and handler
		// and loads its data when activated.
		trigger.url = url;
		copyTo(trigger);

		return trigger;
	}

	@Override
	public void activate() {
		super.activate();
		// Both are needed, and name also forms the cache keys.
		if(name == null || url == null) {
			return;
		}
		
		long timestamp = loadTimestamp(name);
		// A missing timestamp reads as 0, so the first activation always starts a load. Example:
		// data saved 200000 ms ago is under 300000 and comes from the cache, while data saved
		// 400000 ms ago is loaded again.
		if(System.currentTimeMillis() - timestamp > cacheTimeoutMs) {
		    loadTask = new FileLoadTask(); 
		    loadTask.execute();
		} else {
		    String json = loadCachedData(name);
		    // The cached text is parsed at once, on the calling thread.
		    onDownloaded(json);
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if(poller != null) {
		    poller.stop();
		}
		// A load still running must not register actions or arm the trigger after this.
		if(loadTask != null) {
		    loadTask.cancel(false);
		}
	}
	
	private String loadCachedData(String name) {
	    Context ctx = host.getItem().getContext();
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
	    return settings.getString(this.name + dataSuffix, null);
	}
	
	private long loadTimestamp(String name) {
	    Context ctx = host.getItem().getContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getLong(this.name + timestampSuffix, 0);
	}
	
	private void saveCachedData(String name, String data) {
	    Context ctx = host.getItem().getContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Data and timestamp are written in one synchronous commit, so a fresh timestamp always
        // has its data stored beside it.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(this.name + dataSuffix, data);
        editor.putLong(this.name + timestampSuffix, System.currentTimeMillis());
        editor.commit();
	}
	
	private class FileLoadTask extends AsyncTask<Void, Void, String> {
	    @Override
	    protected String doInBackground(Void... params)
	    {
	        // Runs off the main thread; a null result means nothing could be read.
	        String json = readJsonFile(url);
	        Log.d("xxx", "[getServerData]data=" + json);
	        return json;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // A null result is not cached, so the old timestamp remains and the next activation
	        // loads again; onDownloaded still runs and clears the actions.
	        if (result != null)
	            saveCachedData(name, result);
	        onDownloaded(result); 
	    }
	    
	    // reads the trigger data from json.txt in the app's files directory
	    private String readJsonFile(String url) {
	    	String result = null ;
	    	Context ctx = host.getItem().getContext() ;
	    	File file = new File(ctx.getFilesDir(), "json.txt");
	    	if(file.exists()){
	    		try {
	    			FileInputStream fis= null ;
	    			fis = new FileInputStream(file);
	    			// Reads the whole file in one call and decodes it with the platform default
	    			// charset; any exception leaves the result null.
	    			byte[] jsonData = new byte[(int)file.length()];
	    			fis.read(jsonData);
	    			String data = new String(jsonData);
	    			fis.close();
	    			result = data;
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	return result ;
	    }
	}

	private void onDownloaded(String json) {
		// Cleared first, so a null or broken payload leaves no actions from an earlier load.
		actionsByName.clear();
		if (json == null) {
			return;
		}
		
		try {
			JSONObject jsonRemoteData = new JSONObject(json);
			Log.d("xxx", "[onDownloaded]jsonRemoteData="+jsonRemoteData);
			// Expects a top-level object with a trigger object that holds a type, plus an actions
			// array.
			JSONObject triggerObj = jsonRemoteData.getJSONObject("trigger");
			if (!triggerObj.has("type")) {
				return;
			}
			
			final String type = triggerObj.getString("type");
			Trigger newTrigger = Trigger.create(host, type);
			boolean ok = newTrigger.loadActions(triggerObj);
			if (!ok) {
				return;
			}
			
			Log.d("xxx", "[onDownloaded]trigger="+newTrigger);
			// Set before the actions are parsed; if a sequence then fails, the trigger stays set
			// but neither the poller nor fireTrigger runs.
			trigger = newTrigger;
			
			JSONArray actionsArray = jsonRemoteData.getJSONArray("actions");
			// actions array is array of JSONObject
			for (int i = 0; i < actionsArray.length(); ++i) {
				JSONObject actionObj = actionsArray.getJSONObject(i);
				String name = actionObj.getString("name");
				Log.d("xxx", "[onDownloaded]action name="+name);
				
				// actionSequences  -- array of action sequence, and action sequence is also array of action..
				ArrayList sequences = null;
				JSONArray sequencesObj = actionObj.getJSONArray("actionSequences");
				for (int j = 0; j < sequencesObj.length(); ++j) {
					if (sequences == null) // don't allocate ArrayList if there is no valid action sequence
						sequences = new ArrayList();
					JSONArray sequenceObj = sequencesObj.getJSONArray(j);
					// finally, we could load action 
					ActionSequence seq = new ActionSequence(this.host);
					// Each sequence receives the poller, and the poller's count is checked once
					// all actions are read.
					boolean loaded = seq.loadFromJson(sequenceObj, poller);
					// One failing sequence ends the whole load at once, keeping the actions read
					// so far in the map.
					if (!loaded)
						return;
					sequences.add(seq);
				}
				
				if (sequences != null)
					actionsByName.put(name, sequences);
	    	}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException. The poller starts only if its count is positive;
		// with nothing pending, a loaded trigger arms at once.
		if(poller.getCount() > 0) {
		    
		    poller.start();
		} else if (trigger != null) {
		    fireTrigger();
		}
	}

	@Override
	public void onTick() {
	}

	@Override
	public void fireTrigger() {
		// Reg actions by name
		if (actionsByName.size() > 0) {
			ActionManager controller = host.getController();
			
			for (Iterator it = actionsByName.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				controller.putScheme((String) entry.getKey(), (ArrayList) entry.getValue());
			}
		}
		
		// Set before posting, so getTrigger already returns the trigger when the runnable
		// activates it.
		triggered = true;
		// When the main looper runs it, TriggerRunnable calls activate on the trigger field.
		handler.post(new TriggerRunnable(this));
	}
}
