/*
 * Shares one receiver among SystemTrigger listeners for screen on and off broadcasts. It registers
 * with the first listener, and when the last listener is removed it unregisters and drops the
 * singleton. Each broadcast is mapped to "screenOn" or "screenOff" and fires the enabled triggers
 * of that type.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ScreenBroadcastReceiver extends BroadcastReceiver{
	
    private static ScreenBroadcastReceiver instance;
    
    private List listeners = new ArrayList();

    public static ScreenBroadcastReceiver getInstance(){
        if( instance == null ){
            instance = new ScreenBroadcastReceiver();
        }
        return instance;
    }
    
    public void register(Context context, SystemTrigger trigger){
        if( !listeners.contains(trigger) ){
            listeners.add(trigger);
            // Only the first listener registers the receiver; a duplicate trigger is skipped by
            // the contains check.
            if( listeners.size() == 1 ){
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(Intent.ACTION_SCREEN_ON);
                iFilter.addAction(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(this, iFilter);
            }
        }
        
    }
    
    public void unregister(Context context, SystemTrigger trigger){
        if( listeners.contains(trigger) ){
            listeners.remove(trigger);
            if( listeners.size() == 0 ){
                context.unregisterReceiver(this);
                instance = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onReceive(Context context, Intent intent) {
        if( listeners.size() > 0 ){
        	// Any action other than screen on is treated as screen off, since the filter holds
        	// only those two.
        	String action = (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) ? "screenOn" : "screenOff";
        	for( Object o: listeners ){
        		SystemTrigger trigger = (SystemTrigger)o;
            	if( trigger.isType(action) && trigger.enabled ){
            		trigger.fire(new Object[0]);
            	}
        	}
        }        
    }

}
