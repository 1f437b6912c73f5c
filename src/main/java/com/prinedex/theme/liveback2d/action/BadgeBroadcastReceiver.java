/*
 * Passes badge-count broadcasts on to SystemTrigger listeners through one shared instance. The
 * first register call starts listening for the phone and message actions and binds the badge
 * service. Once connected, it asks the service to broadcast all counts, so current values arrive
 * through onReceive. Each broadcast stores its count in Actioner and fires matching enabled
 * triggers. Removing the last listener undoes the registration and binding and drops the shared
 * instance, so the next getInstance builds a fresh one.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinedex.badge.IBadgeService;

import java.util.ArrayList;

public class BadgeBroadcastReceiver extends BroadcastReceiver implements ServiceConnection{

	private static BadgeBroadcastReceiver instance;

	private ArrayList listeners;

	private IBadgeService badgeService;
	/**
	 * True only when bindService succeeded, so unregister unbinds only what was bound.
	 */
	private boolean bound;
	
	private static final String phoneAction = "NLAUNCHER_BADGE_COUNT_CHANGED_PHONE";
	private static final String messageAction = "NLAUNCHER_BADGE_COUNT_CHANGED_MESSAGE";
	private static final String badgePrefix = "NLAUNCHER_";
	private static final String badgeCountExtra = "badge_count";
	
	public BadgeBroadcastReceiver(){
		listeners = new ArrayList();
	}
	
	public static BadgeBroadcastReceiver getInstance(){
		if( instance == null ){
			instance = new BadgeBroadcastReceiver();
		}
		return instance;
	}
	
	/**
	 * when connected with service, request badge counts directly
	 * */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		badgeService = IBadgeService.Stub.asInterface(service);
		requestBadgeCounts();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		badgeService = null;
	}

	public void register( Context context, SystemTrigger trigger ){
		if( !listeners.contains(trigger) ){
			listeners.add(trigger);
			// Only the first listener sets up the receiver and the binding; later ones just join
			// the list.
			if( listeners.size() == 1 ){
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(phoneAction);
				iFilter.addAction(messageAction);
				context.registerReceiver(this, iFilter);
				// The host refuses an implicit service intent, so the launcher's service that answers
				// the action is bound by its name; with no such launcher nothing is bound.
				ResolveInfo service = context.getPackageManager().resolveService(new Intent("com.prinedex.badge.IBadgeService"), 0);
				bound = service != null && context.bindService(new Intent().setClassName(service.serviceInfo.packageName, service.serviceInfo.name), this,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	public void unregister( Context context, SystemTrigger trigger ){
		if( listeners.contains(trigger) ){
			listeners.remove(trigger);
			if( listeners.size() == 0 ){
				context.unregisterReceiver(this);
				if (bound)
					context.unbindService(this);
				// Clearing the singleton makes the next getInstance create a new receiver with an
				// empty list.
				instance = null;
			}
		}		
	}

	/**
	 * ask the badge service to broadcast all current badge counts
	 * */
	private void requestBadgeCounts() {
		try {
			badgeService.requestBroadcastAllBadgeCount();	
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast with no count extra is read as 0.
		int count = intent.getIntExtra(badgeCountExtra, 0);
		String badgeUpdate = "";
		// Any action other than the phone one is taken as a message update, since only these two
		// are in the filter.
		if (action.equals(phoneAction)) {
			Actioner.setCallBadgeCount(count);
			badgeUpdate = "badgeCall";
		} else {
			Actioner.setMessageBadgeCount(count);
			badgeUpdate = "badgeMessage";
		}
		for( Object o: listeners ){
			SystemTrigger trigger = (SystemTrigger)o;
			// Triggers listen by type name, so a call update fires only enabled triggers of type
			// "badgeCall".
			if( trigger.isType(badgeUpdate) && trigger.enabled ){
				trigger.fire(new Object[0]);
			}
		}
	}

}
