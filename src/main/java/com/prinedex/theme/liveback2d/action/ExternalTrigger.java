/*
 * Loads a list of nested triggers and named action sequences from a JSON asset named by the XML
 * path attribute, and starts or stops them together with a process-wide switch. loadAction reads
 * the XML element and, when the switch is on, loads the asset at once. activate registers the
 * instance in a static list and, when the switch is on, puts the named sequences on the host
 * controller and activates each nested trigger. setGlobalActive walks the static list: turning on
 * reloads and activates every registered instance, and turning off releases their actions.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

public class ExternalTrigger extends Trigger {
	/**
	 * Registry of activated instances, shared by every ExternalTrigger; register and unregister
	 * lock on it and ignore duplicate or absent entries.
	 */
	private static ArrayList instances = new ArrayList();
	/**
	 * Process-wide switch, false at start; loadAction and activateNested read it, and only
	 * setGlobalActive changes it.
	 */
	private static boolean active = false;
	// external JSON file
	private String path; // XML parameter. path to external trigger JSON file
	/**
	 * Filled only by loadJson and emptied at the start of each load, so a reload replaces the list
	 * rather than appending to it.
	 */
	private List triggers = new ArrayList(); // list of Trigger object in this external trigger file
	/**
	 * Set by activateNested and cleared by releaseActions; getTriggers checks it.
	 */
	private boolean started = false;
	
	/**
	 * Maps an action name to its ArrayList of ActionSequence objects; parseActions merges into it
	 * and activateNested hands each entry to the controller.
	 */
	private Map actionsByName = new ConcurrentHashMap();
	
	public ExternalTrigger(Actioner actioner) {
		super(actioner);
	}

	public static void register(ExternalTrigger ext) {
		synchronized (instances) {
			if (!instances.contains(ext))
				instances.add(ext);
		}
	}
	
	public static void unregister(ExternalTrigger ext) {
		synchronized (instances) {
			if (instances.contains(ext))
				instances.remove(ext);
		}
	}
	
	public static void setGlobalActive(boolean flag) {
		// A call with the current value does nothing, so a repeated on or off request never
		// reloads or releases twice.
		if (active != flag) {
			active = flag;
			if (!active) {
				for (Iterator it = instances.iterator(); it.hasNext();) {
					ExternalTrigger ext = (ExternalTrigger) it.next();
					// Passing false takes the branch that cancels running actions and removes the
					// schemes from the controller, not only the one that stops the nested
					// triggers.
					ext.releaseActions(false);
				}
			}
			else {
				for (Iterator it = instances.iterator(); it.hasNext();) {
					ExternalTrigger ext = (ExternalTrigger) it.next();
					// The asset is read again on every switch-on, which rebuilds the triggers and
					// the action map before activateNested uses them.
					ext.loadAssetFile();
					ext.activateNested();
				}
			}
		}
	}
	
	/**
	 * Returns null, not an empty list, until activateNested has marked this started.
	 */
	public List getTriggers() {
		return started ? triggers : null;
	}

	@Override
	public boolean loadAction(XmlPullParser parser) {
		// Stack of open element names; each end tag must match the top, and the loop ends when the
		// externalTrigger element itself closes.
		ArrayList scheme = new ArrayList();
		try {
			while (true) {
				int eventType = parser.getEventType();
				String tagName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					// 엘리먼트별 처리
					if (tagName.equals("externalTrigger")) {
						// 어트리뷰트 처리
						final int length = parser.getAttributeCount();
						for (int i = 0; i < length; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser
									.getAttributeValue(i);
							if (attrName.equals("name")) {
								// An empty name attribute leaves the inherited name unchanged.
								if(attrValue.length() > 0) {
									name = attrValue;
								}
							}
							else if (attrName.equals("enable")) {
								// parseBoolean gives true only for the text true in any letter
								// case, so any other value disables the trigger.
								enabled = Boolean.parseBoolean(attrValue);
							}
							else if (attrName.equals("path")) {
								path = attrValue;
							}
							else {
								// Any other attribute stops parsing, and whatever
								// reportErrorAtLine returns becomes the result.
								return LivebackConstants.reportErrorAtLine("unknown attribute "
										+ attrName, parser.getLineNumber());
							}
						}
					}
					else {
						// No child element is accepted, so externalTrigger carries everything in
						// its attributes.
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, parser.getLineNumber());
					}
					
					LivebackLog.logVerbose("[ExternalTrigger.loadScheme]<" + tagName + ">");
					scheme.add(tagName);
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String lastTagName = (String) scheme.get(scheme.size() - 1);
					LivebackLog.logVerbose("[ExternalTrigger.loadScheme]</" + parser.getName() + ">");
					if (lastTagName.equals(parser.getName()) == false) {
						LivebackLog.logVerbose("[ExternalTrigger.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					scheme.remove(scheme.size() - 1);
					
					if (lastTagName.equals("externalTrigger")) {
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
		
		// When the switch is already on, the asset is parsed right away; otherwise parsing waits
		// for setGlobalActive(true). Activation is left to activate.
		if (active) {
			loadAssetFile();
		}
		
		return true;
	}
	
	
	private void loadAssetFile() {
		InputStream input = null;
		String json = null;
		// path must already be set by loadAction or copy, since it names the file opened from the
		// application's assets.
		final Context context = host.getItem().getContext();
		try {
			input = context.getResources().getAssets().open(path);
            // The buffer is sized from available(), and the bytes are decoded with the platform
            // default charset.
            int size = input.available();
            byte[] buf = new byte[size];
            input.read(buf);
            json = new String(buf);
		} catch(IOException e) {
			
		} finally {
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {
					
				}
			}
		}
		// A failed open or read leaves json null, so the triggers and actions from an earlier load
		// stay as they were.
		if(json != null) {
			loadJson(json);
		}
		
	}

	@Override
	public Trigger copy(Actioner actioner) {
		ExternalTrigger trigger = new ExternalTrigger(actioner);
		// Only path and the base state are copied; the new instance starts with no triggers or
		// actions until its own asset is loaded.
		trigger.path = path;
		copyTo(trigger);

		return trigger;
	}

	@Override
	public void activate() {
		super.activate();

		// Registering happens even while the switch is off, so a later setGlobalActive(true)
		// reaches this instance.
		register(this);
		
		// if global active is true, activate internal trigger list right now.
		activateNested();
	}
	
	private void activateNested() {
		if (active) {
			// Schemes go on the host controller before any nested trigger is activated, so they
			// are in place when those triggers start.
			if (actionsByName.size() > 0) {
				ActionManager controller = host.getController();
				for (Iterator it = actionsByName.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					controller.putScheme((String) entry.getKey(), (ArrayList) entry.getValue());
				}
			}
			
			started = true;
			for (Iterator it = triggers.iterator(); it.hasNext();) {
				Trigger t = (Trigger) it.next();
				t.activate();
			}
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();

		unregister(this);
		releaseActions(true);
	}
	
	private void releaseActions(boolean unregister) {
		// With no named actions, only the nested triggers are stopped and the controller is not
		// touched.
		if (actionsByName.size() == 0) {
			for (Iterator it = triggers.iterator(); it.hasNext();) {
				Trigger t = (Trigger) it.next();
				t.deactivate();
			}
			
			started = false;
		}
		else {
			// deactivate passes true and skips both the cancel pass and removeScheme;
			// setGlobalActive(false) passes false and runs them.
			if (!unregister) {
				// unregister action schemes registered on controller
				for (Iterator it = triggers.iterator(); it.hasNext();) {
					Trigger t = (Trigger) it.next();
					final ArrayList<DoItem> actions = t.actions;
					for (Iterator itemIt = actions.iterator(); itemIt.hasNext();) {
						DoItem item = (DoItem) itemIt.next();
						if (item.targetElement != null) {
							// scan each sequence until the controller cancels a running one of its actions
							ActionManager controller = item.targetElement.getController();
							for (Iterator schemeIt = actionsByName.entrySet().iterator(); schemeIt.hasNext();) {
								Map.Entry entry = (Map.Entry) schemeIt.next();
								ArrayList list = (ArrayList) entry.getValue();
								for (Iterator seqIt = list.iterator(); seqIt.hasNext();) {
									ActionSequence seq = (ActionSequence) seqIt.next();
									// Empty body: the loop condition cancels actions in order and
									// stops at the first one the controller reports as cancelled,
									// or at the sequence's end. Example: for three actions where
									// cancelAction returns false and then true, it makes two
									// calls.
									for (int j = 0; j < seq.size() && !controller.cancelAction(seq.getAction(j)); ++j) {
									}
								}
							}
						}
					}
				}
				
				// remove actions
				ActionManager controller = host.getController();
				// Schemes are removed by the same names activateNested put them under.
				for (Iterator it = actionsByName.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					controller.removeScheme((String) entry.getKey());
				}
			}
			
			// After this, activateNested puts no schemes until loadJson refills the map.
			actionsByName.clear();
			// The nested triggers are stopped in both branches, here after the map has been
			// emptied.
			for (Iterator it = triggers.iterator(); it.hasNext();) {
				Trigger t = (Trigger) it.next();
				t.deactivate();
			}
			
			started = false;
		}
	}

	private void loadJson(String json) {
		// Content from an earlier load never survives a reload; on a JSON error, entries parsed
		// before it remain.
		triggers.clear();
		actionsByName.clear();
		
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Expects a top-level object whose data array holds entries with a trigger object and
			// an actions array; a missing key throws and stops the rest of the load.
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject data = jsonArray.getJSONObject(i);
					JSONObject triggerObj = data.getJSONObject("trigger");
					JSONArray actionsArray = data.getJSONArray("actions");
					// Actions are parsed before the trigger, and a failure drops that entry's
					// trigger. All entries share one name map, so a repeated action name keeps the
					// last entry's sequences.
					boolean ok = parseActions(actionsArray);
					if (ok) {
						// we will create Trigger instance here if there is no error in parsing actions data
						Trigger trigger = parseTrigger(triggerObj);
						if (trigger != null) {
							triggers.add(trigger);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Trigger parseTrigger(JSONObject dataObj) {
		Trigger trigger = null;
		// Without a type the entry yields no trigger; Trigger.create chooses the trigger from the
		// type string and is given host, not this trigger.
		if(dataObj != null && dataObj.has("type")) {
			try {
				final String type = dataObj.getString("type");
				final Trigger newTrigger = Trigger.create(host, type);
				// loadActions is the JSON counterpart of loadAction; a false result drops the
				// trigger.
				boolean ok = newTrigger.loadActions(dataObj);
				if (ok)
					trigger = newTrigger;
			} catch (JSONException e) {
				
			}
		}
		
		return trigger;
	}
	
	private boolean parseActions(JSONArray actionsArray) {
		// A null or empty actions array counts as failure, so such an entry adds no trigger.
		if (actionsArray != null && actionsArray.length() != 0) {
			// Names are collected here and merged into actionsByName only after every sequence
			// loads, so a failing entry adds no names.
			Map actions = new ConcurrentHashMap();
			
			try {
				// actions array is array of JSONObject
				for (int i = 0; i < actionsArray.length(); ++i) {
					JSONObject actionObj = actionsArray.getJSONObject(i);
					// getString throws when name is missing, which fails the whole entry.
					String name = actionObj.getString("name");
					
					// actionSequences  -- array of action sequence, and action sequence is also array of action..
					ArrayList sequences = null;
					JSONArray sequencesObj = actionObj.getJSONArray("actionSequences");
					for (int j = 0; j < sequencesObj.length(); ++j) {
						if (sequences == null) // don't allocate ArrayList if there is no valid action sequence
							sequences = new ArrayList();
						JSONArray sequenceObj = sequencesObj.getJSONArray(j);
						// finally, we could load action 
						ActionSequence seq = new ActionSequence(this.host);
						// Passes null where RemoteTrigger passes its poller; one sequence that
						// fails to load rejects the whole actions array.
						boolean loaded = seq.loadFromJson(sequenceObj, null);
						if (!loaded)
							return false;
						sequences.add(seq);
					}
					
					// An action whose actionSequences array is empty gets no map entry.
					if (sequences != null)
						actions.put(name, sequences);
				}
			} catch (JSONException e) {
				return false;
			} 
			
			for (Iterator it = actions.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				actionsByName.put(entry.getKey(), entry.getValue());
			}
			
			return true;
		}
		
		return false;
	}
}
