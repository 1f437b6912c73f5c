/*
 * Turns the battery-changed broadcast into power and battery trigger events for two listener lists
 * that share one receiver registration. register adds a trigger to the list chosen by TriggerType
 * and registers the receiver once. unregister removes it and tears everything down when both lists
 * are empty. Each broadcast checks the plug state for power listeners and the charge level for
 * battery listeners.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

public class PowerBroadcastReceiver extends BroadcastReceiver {
	
	enum TriggerType {
		TRIGGER_TYPE_POWER,
		TRIGGER_TYPE_BATTERY
	}

    private static PowerBroadcastReceiver instance;
    
    private List powerListeners = new ArrayList();
    private List batteryListeners = new ArrayList();
    private boolean registered = false;
    /**
     * Last seen plug state; it starts false, so the first broadcast fires "powerConnected" only if
     * the device is already plugged in.
     */
    private boolean powerConnected = false;
    

    public static PowerBroadcastReceiver getInstance(){
        if( instance == null ){
            instance = new PowerBroadcastReceiver();
        }
        return instance;
    }
    
    public void register(Context context, SystemTrigger trigger, TriggerType triggerType){
    	List listeners = (triggerType == TriggerType.TRIGGER_TYPE_POWER) ? powerListeners : batteryListeners;
    	if( !listeners.contains(trigger) ){
    		listeners.add(trigger);
    		if (!registered) {
    		    IntentFilter iFilter = new IntentFilter();
	            iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	            // The battery-changed broadcast is sticky, so the current state is delivered right
	            // after registering.
	            context.registerReceiver(this, iFilter);
	            registered = true;
    		}
    	}
    }
    
    public void unregister(Context context, SystemTrigger trigger, TriggerType triggerType){
        List listeners = (triggerType == TriggerType.TRIGGER_TYPE_POWER) ? powerListeners : batteryListeners;
        if( listeners.contains(trigger) ){
            listeners.remove(trigger);            
            if( powerListeners.size() == 0 && batteryListeners.size() == 0 ){
                context.unregisterReceiver(this);
                registered = false;
                instance = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onReceive(Context context, Intent intent) {
        boolean newState = false;
        if (powerListeners.size() > 0) {
            int plugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC or USB count as connected; any other value, including -1 when the extra is
            // absent, counts as disconnected.
            newState = (plugState == BatteryManager.BATTERY_PLUGGED_AC)
                    | (plugState == BatteryManager.BATTERY_PLUGGED_USB);
            // Power triggers fire only when the state changes, not on every battery broadcast.
            if (powerConnected != newState) {
                powerConnected = newState;
                String action = (newState) ? "powerConnected" : "powerDisconnected";
                for (Object o : powerListeners) {
                    SystemTrigger trigger = (SystemTrigger) o;
                    if (trigger.isType(action) && trigger.enabled) {
                        trigger.fire(new Object[0]);
                    }
                }
            }
        }
        if (batteryListeners.size() > 0) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                // Converts to a percentage with integer division, e.g. level 45 of scale 50 gives
                // 90; a missing level or a zero scale skips the update.
                Actioner.setBatteryLevel((level * 100) / scale);
                for (Object o : batteryListeners) {
                    SystemTrigger trigger = (SystemTrigger) o;
                    // Battery triggers ignore type and fire on every valid broadcast.
                    if (trigger.enabled) {
                        trigger.fire(new Object[0]);
                    }
                }
            }
        }
    }
}
