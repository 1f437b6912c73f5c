/*
 * Drives the behaviour of one ActionHost: XML is inflated into triggers and action schemes, the
 * triggers are activated, and touches and named events make them fire, which starts action chains
 * as tasks on a Handler. Tasks sit in a transient and a persistent list, and the running flag that
 * pause() and resume() toggle decides whether a newly started chain task is posted at once or left
 * paused. Actioners form a parent/child tree that resolveActioner searches by label, and
 * findActioner caches its results in a static map. Static state is shared by every instance:
 * properties, sounds in one SoundPool, command listeners, badge counts and the vibrator and wifi
 * flags; clearCache() empties the name cache, the properties and the loaded sounds.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs a host's triggers and action chains, and finds other actioners by label in a parent/child
 * tree. Sounds, properties, command listeners, badge counts and battery level are static and
 * shared by every instance.
 */
public final class Actioner {

    /**
     * Set by setParent and cleared by detach; findInParentTree climbs through it.
     */
    private Actioner parent;
    /**
     * The triggers of this actioner. It stays null until setItems or inflate supplies a list, so
     * methods that read it check for null first.
     */
    private ArrayList items;
    private ActionHost item;
    /**
     * Holds the action schemes loaded from "action" tags; dispose() clears its schemes and sets it
     * to null.
     */
    private ActionManager controller;
    /**
     * Created on the first runActionChain call, so it is bound to the Looper of the thread that
     * makes that call.
     */
    private Handler handler;

    /**
     * Tasks are placed in one of these two lists by their persistent flag; pause() and resume()
     * touch only the transient list.
     */
    private ArrayList transientTasks;
    private ArrayList persistentTasks;
    /**
     * Direct children, kept without duplicates; the label searches walk them depth-first.
     */
    private ArrayList children;
    protected boolean ready;
    /**
     * Starts false, so chains started before the first resume() are created paused.
     */
    private boolean running;
    String label;
    private static ArrayList commandListeners = new ArrayList();
    private static boolean vibratorEnabled = true;
    private static boolean wifiOnly = false;
    /**
     * Name-to-actioner cache filled by findActioner and shared by every instance, so a name
     * resolved from one actioner is returned for lookups from any other until clearCache().
     */
    private static Map actionerByName = new HashMap();
    /**
     * Typed values stored by the put methods and read back by the get methods, which return a
     * default when the key is missing or holds another type.
     */
    private static Map properties = new HashMap();
    /**
     * One Rect reused for every trigger tested by both hit-test methods.
     */
    private Rect hitRect;

    /**
     * The badge counts and the battery level are shared by all actioners. The battery level stays
     * -1 until it is set.
     */
    private static int callBadgeCount = 0;
    private static int messageBadgeCount = 0;
    private static int batteryLevel = -1;

    /**
     * Maps a sound name to the id SoundPool.load returned, so loadSound loads each name once and
     * clearCache can unload them.
     */
    private static Map soundIds = new HashMap();
    /**
     * Up to 10 sounds play at once on the music stream; the last argument is the sample-rate
     * quality, passed as 0.
     */
    private static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    /**
     * Must be set through setAppContext before playSound, which reads the audio service from it.
     */
    private static Context appContext;
    
    String eventName;
    String extra;
    
    /**
     * Receives commands passed to notifyCommand or broadcastCommand, together with their
     * parameters.
     */
    public static interface CommandListener {
        public void onCommandReceive(String command, Object[] params);
    }

    /**
     * A new actioner has no parent, no items and no handler, and gets its own ActionManager from
     * createController.
     */
    public Actioner(ActionHost item) {
        this.parent = null;
        this.children = new ArrayList();
        this.items = null;
        this.handler = null;
        this.transientTasks = new ArrayList();
        this.persistentTasks = new ArrayList();
        this.ready = false;
        this.running = false;

        this.item = item;
        this.controller = createController();
    }

    public ActionHost getItem() {
        return item;
    }

    /**
     * A null parent is ignored; otherwise this actioner is added to the parent's child list, where
     * addChild skips duplicates.
     */
    public void setParent(Actioner p) {
        if(p != null) {
            this.parent = p;
            p.addChild(this);
        }
    }
    
    /**
     * Removes this actioner from its parent's children so label searches from the tree no longer
     * reach it.
     */
    public void detach() {
        if(parent != null) {
            parent.removeChild(this);
            parent = null;
        }
    }
    
    void addChild(Actioner actioner) {
        if( !children.contains(actioner) ) {
            children.add(actioner);
        }
    }
    
    void removeChild(Actioner actioner) {
        if( children.contains(actioner) ) {
            children.remove(actioner);
        }
    }

    public void setLabel(String l) {
        label = l;
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getEventName() {
    	return eventName;	
    }
    
    /**
     * Storing the name also fires it at once through fireEvent; setEventNameAndFire lets the
     * caller skip the firing.
     */
    public void setEventName(String name) {
    	eventName = name;
    	fireEvent(eventName);
    }
       
	public void setEventNameAndFire(String name, boolean fire) {
	   	eventName = name;
	   	if(fire)
	   		fireEvent(eventName);
	}
    
    public String getExtra() {
    	return extra;
    }
    
    public void setExtra(String s) {
    	extra = s;	
    }
	
    public ActionManager getController() {
        return this.controller;
    }

    public void setController(ActionManager controller) {
        this.controller = controller;
    }

    /**
     * The list held before is emptied before it is replaced, so anyone still holding it sees it
     * cleared.
     */
    public void setItems(ArrayList items) {
        if (this.items != null) {
            this.items.clear();
        }
        this.items = items;
    }

    public ArrayList getItems() {
        return this.items;
    }
    
    /**
     * Copies every trigger, bound to the given actioner, into a new list. Returns null when this
     * actioner has no items.
     */
    public ArrayList bindItems(Actioner actioner) {
        ArrayList result = null;
        if (items == null) return result;
        
        result = new ArrayList();
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            Trigger t = (Trigger)items.get(i);
            result.add(t.copy(actioner));
        }
        return result;
    }

    /**
     * Requires items to be non-null. A trigger already in the list is neither added again nor
     * activated a second time.
     */
    void addItem(Trigger item) {
        if (!items.contains(item)) {
            items.add(item);
            item.activate();
        }
    }

    /**
     * Only a trigger that is in the list gets deactivated, so removing it twice has no further
     * effect.
     */
    void removeItem(Trigger item) {
        if (items.contains(item)) {
            items.remove(item);
            item.deactivate();
        }
    }
    
    /**
     * A task already present in its list is not added again.
     */
    void addTask(ActionTask task) {
        ArrayList tasks = (task.persistent ? persistentTasks : transientTasks);
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }
    
    void removeTask(ActionTask task) {
        ArrayList tasks = (task.persistent ? persistentTasks : transientTasks);
        if (tasks.contains(task)) {
            tasks.remove(task);
        }
    }
    
    /**
     * Finds the first task, transient before persistent, that runs the given action. A timed
     * action that has started is finished before the task is cancelled and removed. Returns false
     * if no task runs that action.
     */
    boolean cancelAction(Action action) {
        for (int i = 0; i < transientTasks.size(); i++) {
            ActionTask task = (ActionTask)transientTasks.get(i);
            if (task.action == action) {
                if (task instanceof ActionTask.TimedAction) {
                    ActionTask.TimedAction timed = (ActionTask.TimedAction)task;
                    if (timed.started) {
                        timed.finish();
                    }
                }
                task.cancel();
                transientTasks.remove(task);
                return true;
            }
        }
        for (int i = 0; i < persistentTasks.size(); i++) {
            ActionTask task = (ActionTask)persistentTasks.get(i);
            if (task.action == action) {
                if (task instanceof ActionTask.TimedAction) {
                    ActionTask.TimedAction timed = (ActionTask.TimedAction)task;
                    if (timed.started) {
                        timed.finish();
                    }
                }
                task.cancel();
                persistentTasks.remove(task);
                return true;
            }
        }
        return false;
    }

    /**
     * Suspends every task in both lists; unsuspendTasks() calls unsuspend() on the same tasks.
     */
    public void suspendTasks() {
        int count = transientTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)transientTasks.get(i);
            
            task.suspend();
        }
        count = persistentTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)persistentTasks.get(i);
            
            task.suspend();
        }
    }
    
    /**
     * Calls unsuspend() on every task in both lists, whatever state each one is in.
     */
    public void unsuspendTasks() {
        int count = transientTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)transientTasks.get(i);
            
            task.unsuspend();
        }
        count = persistentTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)persistentTasks.get(i);
            
            task.unsuspend();
        }
    }
    
    /**
     * A started timed action is finished before it is cancelled; then both lists are emptied, so
     * the actioner keeps no tasks afterwards.
     */
    public void clearTasks() {
        int count = transientTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)transientTasks.get(i);
            if (task instanceof ActionTask.TimedAction) {
                ActionTask.TimedAction timed = (ActionTask.TimedAction)task;
                if (timed.started) {
                    timed.finish();
                }
            }
            task.cancel();
        }
        transientTasks.clear();
        count = persistentTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)persistentTasks.get(i);
            if (task instanceof ActionTask.TimedAction) {
                ActionTask.TimedAction timed = (ActionTask.TimedAction)task;
                if (timed.started) {
                    timed.finish();
                }
            }
            task.cancel();
        }
        persistentTasks.clear();
    }

    /**
     * Initialises the controller first, then activates every trigger except state triggers, which
     * are reached through fireEvent instead.
     */
    public void activateItems() {
        if (controller != null) {
            controller.init();
        }
        if (items == null) return;
        
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            Object obj = items.get(i);
            if (obj instanceof StateTrigger == false) {
                Trigger t = (Trigger)obj;
                t.activate();
            }
        }
    }

    /**
     * Deactivates and drops all triggers, clears the controller's schemes and leaves the parent.
     * Child actioners are not disposed.
     */
    public void dispose() {
        if (items != null) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                Trigger t = (Trigger)items.get(i);
                t.deactivate();
            }
            items.clear();
            items = null;
        }
        if (controller != null) {
            controller.clearSchemes();
            controller = null;
        }
        this.detach();
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
    
    /**
     * Unloads every sound registered through loadSound from the shared SoundPool and empties the
     * name and property maps; every actioner sees the effect.
     */
    public static void clearCache() {
        actionerByName.clear();
        properties.clear();
        Iterator itr = soundIds.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry me = (Map.Entry) itr.next();
            int id = ((Integer)me.getValue()).intValue();
            soundPool.unload(id);
        }
        soundIds.clear();
    }

    /**
     * When a controller already exists its schemes are cleared before it is replaced. The new
     * manager is stored in the field and also returned.
     */
    protected ActionManager createController() {
        if (controller != null) {
            controller.clearSchemes();
        }
        controller = new ActionManager(this);
        return controller;
    }

    /**
     * The listener count is read once before the loop, so a listener added during dispatch is not
     * called this time.
     */
    void notifyCommand(String command, Object... params) {
        int count = commandListeners.size();
        for (int i = 0; i < count; i++) {
            CommandListener listener = (CommandListener)commandListeners.get(i);
            listener.onCommandReceive(command, params);
        }
    }
    
    /**
     * Acts only while running is true, which resume() sets. It pauses every transient task and
     * clears the flag. Persistent tasks are not touched.
     */
    public void pause() {
        if (running) {
            int count = transientTasks.size();
            for (int i = 0; i < count; i++) {
                ActionTask task = (ActionTask)transientTasks.get(i);
                LivebackLog.logInfo("[Actioner.pause]actioner(" + getLabel() + ") runnable=" + task);
                task.pause();
            }
            running = false;
        }
    }

    /**
     * Acts only while running is false, which is both the initial value and what pause() leaves.
     * Timed actions resume only if they report being paused; other transient tasks always resume.
     */
    public void resume() {
        if (running) return;
        
        int count = transientTasks.size();
        for (int i = 0; i < count; i++) {
            ActionTask task = (ActionTask)transientTasks.get(i);
            if (task instanceof ActionTask.TimedAction) {
                ActionTask.TimedAction timed = (ActionTask.TimedAction)task;
                if (timed.isPaused()) {
                    timed.resume();
                }
            } else {
                task.resume();
            }
        }
        running = true;
    }
    
    /**
     * Starts the first action of the chain and hands createTask the iterator positioned after it,
     * together with the host and handler. The delay becomes the task's start offset. An empty
     * chain or a null task does nothing.
     */
    public void runActionChain(List chain, DoItem item, long delay) {
        Iterator itr = chain.iterator();
        if (itr.hasNext()) {
            final Action action = (Action)itr.next();
            if(handler == null) {
                handler = new Handler();
            }
            ActionTask task = action.createTask(this.item, itr, handler);
            if (task != null) {
                task.startOffset = delay;
                addTask(task);

                // With running set, as after resume(), the task is posted to run. Otherwise it
                // starts out paused and is left for resume() to pick up.
                if(running) {
                    handler.post(task);
                } else {
                    task.pause();
                }
            }
        }
    }
    
    /**
     * Applies one attribute change from values[0]. The "vibrator" and "wifiOnly" flags are static
     * and ignore the target. The other attributes need a non-empty target name resolved through
     * resolveActioner, which is not cached. Bad numbers make Integer.parseInt throw
     * NumberFormatException, and Boolean.parseBoolean gives false for anything except "true" in
     * any case. Unknown attributes are ignored.
     */
    public void applyAttribute(String targetName, String attr, String[] values) {
        if (attr.equals("enable")) {
            if (targetName == null || targetName.length() == 0) return;
            
            Actioner targetActioner = this.resolveActioner(targetName);
            if (targetActioner != null) {
                boolean enabled = Boolean.parseBoolean(values[0]);
                ActionHost actionHost = targetActioner.getItem();
                actionHost.setEnabled(enabled);
            }
        } else if (attr.equals("vibrator")) {
            vibratorEnabled =  Boolean.parseBoolean(values[0]);
        } else if (attr.equals("wifiOnly")) {
            wifiOnly =  Boolean.parseBoolean(values[0]);
        } else if (attr.equals("positionX")) {
            if (targetName == null || targetName.length() == 0) return;
            
            Actioner targetActioner = this.resolveActioner(targetName);
            if (targetActioner != null) {
                int x = Integer.parseInt(values[0]);
                ActionHost actionHost = targetActioner.getItem();
                actionHost.setX(x);
            }
        } else if (attr.equals("positionY")) {
            if (targetName == null || targetName.length() == 0) return;
            
            Actioner targetActioner = this.resolveActioner(targetName);
            if (targetActioner != null) {
                int y = Integer.parseInt(values[0]);
                ActionHost actionHost = targetActioner.getItem();
                actionHost.setY(y);
            }
        } else if (attr.equals("link")) {
            if (targetName == null || targetName.length() == 0) return;

            Actioner targetActioner = this.resolveActioner(targetName);
            if (targetActioner != null) {
                ActionHost actionHost = targetActioner.getItem();
                // Only bitmap hosts take a link; for any other host "link" does nothing.
                if (actionHost instanceof ActionHost.BitmapHost) {
                    ((ActionHost.BitmapHost)actionHost).setLink(values[0]);
                }
            }
        }
    }
    
    /**
     * Null, "this" or this actioner's own label return this actioner without touching the cache.
     * Other names are served from the static cache or resolved and then cached; a name that is not
     * found is not cached, so it is searched again next time.
     */
    public Actioner findActioner(String name) {
        if (name == null || name.equals("this") || name.equals(this.label)) {
            return this;
        }
        
        Actioner actioner = null;
        if (actionerByName.containsKey(name)) {
            actioner = (Actioner)actionerByName.get(name);
        } else {
            actioner = this.resolveActioner(name);
            if (actioner != null) {
                actionerByName.put(name, actioner);
            }
        }
        return actioner;
    }
    
    /**
     * Sets the flag on every trigger with that name, not just the first. Triggers without a name
     * are skipped.
     */
    public void setItemEnabledByName(String triggerName, boolean enabled) {
        if (triggerName == null || triggerName.length() == 0 || items == null) return;

        final int count = items.size();
        for (int i = 0; i < count; i++) {
            Trigger trigger = (Trigger)items.get(i);
            
            if (trigger.name == null) continue;
            
            if (triggerName.equals(trigger.name)) {
                trigger.enabled = enabled;
            }
        }
    }
    
    /**
     * Returns the flag of the first trigger with that name, or false when the name is empty or no
     * trigger has it.
     */
    public boolean isItemEnabled(String triggerName) {
        if (triggerName == null || triggerName.length() == 0 || items == null) return false;
        
        Iterator itr = items.iterator();
        while (itr.hasNext()) {
            Trigger trigger = (Trigger)itr.next();
            if (trigger.name == null) continue;
            
            if (triggerName.equals(trigger.name)) {
                return trigger.enabled;
            }
        }
        return false;
    }
    
    /**
     * Depth-first search: each child's label is checked before that child's subtree, and children
     * are visited in list order.
     */
    private Actioner findInChildren(String name) {
        Actioner actioner = null;

        Iterator itr = this.children.iterator();
        while (itr.hasNext()) {
            actioner = (Actioner)itr.next();
            if (actioner.label != null && actioner.label.equals(name)) {
                return actioner;
            } else {
                actioner = actioner.findInChildren(name);
                if (actioner != null) {
                    return actioner;
                }
            }
        }
        return null;
    }
    
    /**
     * Checks the parent's label, then each sibling and its subtree, then repeats one level up. In
     * the recursive call the parent takes the place of this, so the branch already searched is
     * skipped. The name must be non-null.
     */
    private Actioner findInParentTree(String name) {
        Actioner actioner = null;
        if (parent == null) {
            return null;
        } else {
            if (name.equals(parent.label)) {
                return parent;
            } else {
                Iterator itr = parent.children.iterator();
                while (itr.hasNext()) {
                    actioner = (Actioner)itr.next();
                    if (this == actioner) continue;
                    if (name.equals(actioner.label)) {
                        return actioner;
                    } else {
                        actioner = actioner.findInChildren(name);
                        if (actioner != null) {
                            return actioner;
                        }
                    }
                }
                return parent.findInParentTree(name);
            }
        }
    }

    /**
     * Searches this actioner's own subtree first, then the surrounding tree through
     * findInParentTree. Returns null when no actioner has the label. Example: if both a child and
     * a sibling are labelled "btn", the child is returned.
     */
    Actioner resolveActioner(String name) {
        Actioner actioner = this;
        
        if (name == null || name.equals("this") || name.equals(this.label)) {
            return actioner;
        } else {
            boolean found = false;
            Iterator itr = this.children.iterator();
            while (itr.hasNext()) {
                actioner = (Actioner)itr.next();
                if (actioner.label != null && actioner.label.equals(name)) {
                    return actioner;
                } else {
                    actioner = actioner.findInChildren(name);
                    if (actioner != null) {
                        found = true;
                        break;
                    }
                }
            }
            // If the children loop ends without a match, actioner holds a stale value, so it is
            // replaced here by the parent-tree search result, which may be null.
            if (!found) {
                actioner = findInParentTree(name);
            }
            return actioner;
        }
    }

    /**
     * Fires only enabled state triggers, used directly, wrapped in a RemoteTrigger or nested in a
     * started ExternalTrigger, whose state matches the event. Each fires with no arguments. A null
     * event or no items does nothing.
     */
    public void fireEvent(String event) {
        if (event == null || items == null) return;
        
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            Trigger trigger = (Trigger)items.get(i);
            if (!trigger.enabled) continue;
            
            if (trigger instanceof StateTrigger) {
                final StateTrigger st = (StateTrigger)trigger;
                if (st.matchesState(event)) st.fire(new Object[0]);
            } else if (trigger instanceof RemoteTrigger) {
                Trigger t = ((RemoteTrigger)trigger).getTrigger();
                if ((t != null) && (t instanceof StateTrigger)) {
                    final StateTrigger st = (StateTrigger)t;
                    if (st.matchesState(event)) st.fire(new Object[0]);
                }
            } else if (trigger instanceof ExternalTrigger) {
                List nested = ((ExternalTrigger)trigger).getTriggers();
                for (int j = 0; nested != null && j < nested.size(); j++) {
                    Trigger t = (Trigger)nested.get(j);
                    if (t instanceof StateTrigger && ((StateTrigger)t).matchesState(event)) t.fire(new Object[0]);
                }
            }
        }
    }

    /**
     * Reads only the parser's current event. It returns true when that event is a start tag naming
     * a valid trigger type whose actions load, or an "action" tag whose scheme loads. Any other
     * tag, a failed load, a null theme package or an XmlPullParserException gives false. The item
     * list is created on the first trigger.
     */
    public boolean inflate(XmlPullParser parser) {
        boolean done = false;
        if(item.getThemePackage() == null) return done;
        
        try {
            final int event = parser.getEventType();
            final String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (Trigger.isValidType(name)) {
                    Trigger trigger = Trigger.create(this, name);
                    if (trigger.loadAction(parser) == false) {
                        return done;
                    }
                    if (items == null) {
                        items = new ArrayList();
                    }
                    items.add(trigger);
                } else if (name.equals("action")) {
                    if (controller.loadScheme(parser) == false) {
                        return done;
                    }
                } else {
                    return done;
                }
                done = true;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return done;
    }

    public static void setCallBadgeCount(int count) {
        callBadgeCount = count;
    }

    public static void setMessageBadgeCount(int count) {
        messageBadgeCount = count;
    }

    public static void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public int getCallBadgeCount() {
        return callBadgeCount;
    }

    public int getMessageBadgeCount() {
        return messageBadgeCount;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public static void addCommandListener(CommandListener listener) {
        if (commandListeners.contains(listener) == false) {
            commandListeners.add(listener);
        }
    }

    public static void removeCommandListener(CommandListener listener) {
        if (commandListeners.contains(listener)) {
            commandListeners.remove(listener);
        }
    }

    /**
     * Sends to every listener exactly as notifyCommand does, but takes the parameters as an array
     * and can be called from outside the package.
     */
    public void broadcastCommand(String command, Object[] params) {
        int count = commandListeners.size();
        for (int i = 0; i < count; i++) {
            CommandListener l = (CommandListener) commandListeners.get(i);
            l.onCommandReceive(command, params);
        }
    }
    
    public static boolean isVibratorEnabled() {
        return vibratorEnabled;
    }
    
    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    /**
     * Values are stored boxed; a later put of a different type under the same key replaces the old
     * value.
     */
    public static void putLong(String key, long value) {
        properties.put(key, new Long(value));
    }
    
    /**
     * Returns 0 both for a missing key and for a key holding a non-Long, so a stored 0 cannot be
     * told apart from an absent one.
     */
    public static long getLong(String key) {
        Object obj = properties.get(key);
        if (obj == null) {
            return 0L;
        }
        try {
            Long l = (Long)obj;
            return l.longValue();
        } catch (ClassCastException e) {}
        return 0L;
    }
    
    public static void putFloat(String key, float value) {
        properties.put(key, new Float(value));
    }
    
    /**
     * A missing key or a value of another type gives 0F.
     */
    public static float getFloat(String key) {
        Object obj = properties.get(key);
        if (obj == null) {
            return 0F;
        }
        try {
            Float f = (Float)obj;
            return f.floatValue();
        } catch (ClassCastException e) {}
        return 0F;
    }
    
    public static void putString(String key, String value) {
        properties.put(key, value);
    }

    /**
     * A missing key or a value that is not a String gives null.
     */
    public static String getString(String key) {
        Object obj = properties.get(key);
        if (obj == null) {
            return null;
        }
        try {
            return (String)obj;
        } catch (ClassCastException e) {}
        return null;
    }

    public static void putBoolean(String key, boolean value) {
        properties.put(key, new Boolean(value));
    }

    /**
     * A missing key or a value of another type gives false.
     */
    public static boolean getBoolean(String key) {
        Object obj = properties.get(key);
        if (obj == null) {
            return false;
        }
        try {
            Boolean b = (Boolean)obj;
            return b.booleanValue();
        } catch (ClassCastException e) {}
        return false;
    }
    
    /**
     * The triggers that a touch is tested against: a started external trigger stands for its
     * nested triggers.
     */
    private List touchTargets() {
        // Requires items to be non-null; both hit-test methods check this before calling. A
        // disabled external trigger, or one with no nested list, is added as itself and later
        // skipped because it is not a touch trigger.
        ArrayList targets = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            Trigger trigger = (Trigger)items.get(i);
            List nested = (trigger.enabled && trigger instanceof ExternalTrigger) ? ((ExternalTrigger)trigger).getTriggers() : null;
            if (nested != null) targets.addAll(nested);
            else targets.add(trigger);
        }
        return targets;
    }

    /**
     * Returns -1 without loading when the name is empty, the descriptor is null or the name is
     * already loaded, so use getSoundId for a name that is already registered. The load uses
     * priority 1.
     */
    public static int loadSound(String name, AssetFileDescriptor afd) {
        int soundId = -1;
        if (name == null || name.length() == 0) return -1;
        if (afd == null) return -1;
        if (soundIds.containsKey(name)) return -1;

        soundId = soundPool.load(afd, 1);
        soundIds.put(name, soundId);
        return soundId;
    }

    /**
     * Returns -1 for a name that was never loaded or was cleared by clearCache.
     */
    public static int getSoundId(String name) {
        return soundIds.containsKey(name) ? ((Integer)soundIds.get(name)).intValue() : -1;
    }

    /**
     * Plays at the music stream's current share of its maximum on both channels. Example: volume 7
     * of 15 gives about 0.47. The call uses priority 1, no loop and normal rate.
     */
    public static void playSound(int soundId) {
        AudioManager am = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        float curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = curVolume / maxVolume;
        Log.i("Test", "curVolume=" + curVolume);
        Log.i("Test", "maxVolume=" + maxVolume);
        Log.i("Test", "volume=" + volume);
        soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
    }

    public static void stopSound(int soundId) {
        soundPool.stop(soundId);
    }
    
    /**
     * Tests this actioner's plain touch triggers against its own host.
     */
    public boolean hitTest(int touchX, int touchY) {
        return hitTestFor(this, touchX, touchY);
    }

    /**
     * Tests only the touch triggers whose type equals the given value, against this actioner's own
     * host.
     */
    public boolean hitTestAt(int type, int touchX, int touchY) {
        return hitTestForId(this, type, touchX, touchY);
    }
    
    /**
     * The geometry comes from the given actioner's host, but the triggers tested are this
     * actioner's. The host's position and size are multiplied by its scale. Example: x 100 with
     * scaleX 1.5 gives drawX 150.
     */
    public boolean hitTestFor(Actioner actioner, int touchX, int touchY) {
        if (items == null) return false;
        
        boolean hit = false;
        
        ActionHost actionHost = actioner.getItem();
        
        final float scaleX = actionHost.getScaleX();
        final float scaleY = actionHost.getScaleY();
        
        int drawX = (int)(actionHost.getX() * scaleX);
        int drawY = (int)(actionHost.getY() * scaleY);
        int width = (int)(actionHost.getWidth() * scaleX);
        int height = (int)(actionHost.getHeight() * scaleY);
        
        int scaleFactor = 100;
        
        // scale the host area around its centre by the percentage
        if (actionHost instanceof ActionHost.GeometryHost) {
            ActionHost.GeometryHost geometryHost = (ActionHost.GeometryHost)actionHost;
            scaleFactor = geometryHost.getCurrentScale();
            if (scaleFactor != 100) {
                // Worked example: width 201 and scale 50 give halfWidth 100 and scaledHalfWidth
                // 50. drawX then moves right by 50 and width becomes 100. Halving truncates, so
                // the shrunk width is always even.
                int halfWidth = (width >> 1);
                int halfHeight = (height >> 1);
                
                float scale = ((float)scaleFactor / 100.0f);
                int scaledHalfWidth = (int)(halfWidth * scale);
                int scaledHalfHeight = (int)(halfHeight * scale);
                
                drawX += (halfWidth - scaledHalfWidth);
                drawY += (halfHeight - scaledHalfHeight);
                width = scaledHalfWidth << 1;
                height = scaledHalfHeight << 1;
            }
        }
        
        // A remote trigger counts through the touch trigger it wraps, and any other kind of
        // trigger is skipped.
        List targets = touchTargets();
        int count = targets.size();
        for (int i = 0; i < count; i++) {
            Trigger trigger = (Trigger)targets.get(i);
            if (!trigger.enabled) continue;
            
            TouchTrigger touchTrigger = null;
            if (trigger instanceof TouchTrigger) {
                touchTrigger = (TouchTrigger)trigger;
            } else if (trigger instanceof RemoteTrigger) {
                Trigger t = ((RemoteTrigger)trigger).getTrigger();
                if ((t != null) && (t instanceof TouchTrigger)) {
                    touchTrigger = (TouchTrigger)t;
                }
            }
            if (touchTrigger == null) continue;
            // Typed triggers fire through hitTestForId.
            if (touchTrigger.getType() != -1) continue;
            
            // Bounds are host-local: they are scaled by the host scale and then shifted by the
            // host's draw position.
            Rect rect = touchTrigger.getBounds();

            Rect r = null;
            if (rect != null) {
                if (hitRect == null) {
                    hitRect = new Rect();
                }
                hitRect.left = (int)(rect.left * scaleX);
                hitRect.top = (int)(rect.top * scaleY);
                hitRect.right = (int)(rect.right * scaleX);
                hitRect.bottom = (int)(rect.bottom * scaleY);
                r = hitRect;
                if (scaleFactor != 100) {
                    // Worked example: bounds 20,10,60,50 at scale 1 and scale factor 50 give half sizes
                    // 20 and 20 and centre 40,30. Scaled half sizes are 10 and 10, so the rect
                    // becomes 30,20,50,40 before the offset.
                    int w = r.width() >> 1;
                    int h = r.height() >> 1;
                    int hCenterX = r.left + w;
                    int hCenterY = r.top + h;
                    
                    float scale = ((float)scaleFactor / 100.0f);
                    int wHalfscaled = (int)(w * scale);
                    int hHalfscaled = (int)(h * scale);

                    r.left = hCenterX - wHalfscaled;
                    r.top = hCenterY - hHalfscaled;
                    r.right = hCenterX + wHalfscaled;
                    r.bottom = hCenterY + hHalfscaled;
                    // Moves the shrunk rect so its top-left corner lands on drawX, drawY. In the
                    // example, with drawX 100 and drawY 200, the rect becomes 100,200,120,220.
                    r.offset(drawX - r.left, drawY - r.top);
                } else {
                    // Example: bounds 10,10,50,50 at scale 2 give 20,20,100,100, and draw position
                    // 100,200 moves them to 120,220,200,300.
                    r.offset(drawX, drawY);
                }
            } else {
                // Without bounds, the trigger covers the whole host area, shrunk if the scale is
                // not 100.
                if (hitRect == null) {
                    hitRect = new Rect();
                }
                hitRect.left = drawX;
                hitRect.top = drawY;
                hitRect.right = drawX + width;
                hitRect.bottom = drawY + height;
                r = hitRect;
            }

            // Rect.contains includes the left and top edges but excludes right and bottom. Every
            // enabled plain touch trigger whose rect holds the point fires, not only the first one.
            if (r.contains(touchX, touchY)) {
                hit = true;
                touchTrigger.fire(new Object[0]);
            }
        }
        return hit;
    }
    
    /**
     * Works like hitTestFor, except that only touch triggers whose getType() equals id are tested
     * or fired; hitTestFor takes the plain ones (-1).
     */
    public boolean hitTestForId(Actioner actioner, int id, int touchX, int touchY) {
        // Uses the same host geometry as hitTestFor: position and size multiplied by the host
        // scale, then shrunk around the centre when the geometry host's scale is not 100.
        if (items == null) return false;
        
        boolean hit = false;
        
        ActionHost actionHost = actioner.getItem();
        
        final float scaleX = actionHost.getScaleX();
        final float scaleY = actionHost.getScaleY();
        
        int drawX = (int)(actionHost.getX() * scaleX);
        int drawY = (int)(actionHost.getY() * scaleY);
        int width = (int)(actionHost.getWidth() * scaleX);
        int height = (int)(actionHost.getHeight() * scaleY);
        
        int scaleFactor = 100;
        
        // scale the host area around its centre by the percentage
        if (actionHost instanceof ActionHost.GeometryHost) {
            ActionHost.GeometryHost geometryHost = (ActionHost.GeometryHost)actionHost;
            scaleFactor = geometryHost.getCurrentScale();
            if (scaleFactor != 100) {
                int halfWidth = (width >> 1);
                int halfHeight = (height >> 1);
                
                float scale = ((float)scaleFactor / 100.0f);
                int scaledHalfWidth = (int)(halfWidth * scale);
                int scaledHalfHeight = (int)(halfHeight * scale);
                
                drawX += (halfWidth - scaledHalfWidth);
                drawY += (halfHeight - scaledHalfHeight);
                width = scaledHalfWidth << 1;
                height = scaledHalfHeight << 1;
            }
        }
        
        // An enabled external trigger is replaced by its nested triggers, and a remote trigger is
        // tested through the touch trigger it wraps.
        List targets = touchTargets();
        int count = targets.size();
        for (int i = 0; i < count; i++) {
            Trigger trigger = (Trigger)targets.get(i);
            if (!trigger.enabled) continue;
            
            TouchTrigger touchTrigger = null;
            if (trigger instanceof TouchTrigger) {
                touchTrigger = (TouchTrigger)trigger;
            } else if (trigger instanceof RemoteTrigger) {
                Trigger t = ((RemoteTrigger)trigger).getTrigger();
                if ((t != null) && (t instanceof TouchTrigger)) {
                    touchTrigger = (TouchTrigger)t;
                }
            }
            if (touchTrigger == null) continue;
            // Only triggers of the requested type are tested, so with -1 this method behaves like
            // hitTestFor.
            if (touchTrigger.getType() != id) continue;
            
            Rect rect = touchTrigger.getBounds();

            Rect r = null;
            if (rect != null) {
                if (hitRect == null) {
                    hitRect = new Rect();
                }
                hitRect.left = (int)(rect.left * scaleX);
                hitRect.top = (int)(rect.top * scaleY);
                hitRect.right = (int)(rect.right * scaleX);
                hitRect.bottom = (int)(rect.bottom * scaleY);
                r = hitRect;
                // The bounds are shrunk around their centre, then moved so the top-left corner
                // lands on drawX, drawY, as in hitTestFor.
                if (scaleFactor != 100) {
                    int w = r.width() >> 1;
                    int h = r.height() >> 1;
                    int hCenterX = r.left + w;
                    int hCenterY = r.top + h;
                    
                    float scale = ((float)scaleFactor / 100.0f);
                    int wHalfscaled = (int)(w * scale);
                    int hHalfscaled = (int)(h * scale);

                    r.left = hCenterX - wHalfscaled;
                    r.top = hCenterY - hHalfscaled;
                    r.right = hCenterX + wHalfscaled;
                    r.bottom = hCenterY + hHalfscaled;
                    r.offset(drawX - r.left, drawY - r.top);
                } else {
                    r.offset(drawX, drawY);
                }
            } else {
                // Without bounds, the trigger covers the host area, already shrunk when the scale
                // is not 100.
                if (hitRect == null) {
                    hitRect = new Rect();
                }
                hitRect.left = drawX;
                hitRect.top = drawY;
                hitRect.right = drawX + width;
                hitRect.bottom = drawY + height;
                r = hitRect;
            }

            // Every matching enabled trigger of this type whose rect holds the point fires, and
            // the result is true if at least one fired.
            if (r.contains(touchX, touchY)) {
                hit = true;
                touchTrigger.fire(new Object[0]);
            }
        }
        return hit;
    }
}
