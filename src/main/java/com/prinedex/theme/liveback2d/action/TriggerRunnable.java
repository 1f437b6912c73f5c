package com.prinedex.theme.liveback2d.action;

 class TriggerRunnable implements Runnable {
	 final RemoteTrigger remoteTrigger;
		 TriggerRunnable(RemoteTrigger remoteTrigger) {
		    this.remoteTrigger = remoteTrigger;
		 }

		 /**
		  * Posted through a main-looper Handler, so this runs on the UI thread.
		  */
		 public void run() {
		    // This method runs in the same thread as the UI.    
			remoteTrigger.trigger.activate();
		 }
	}
