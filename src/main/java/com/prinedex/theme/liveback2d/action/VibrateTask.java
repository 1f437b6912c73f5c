/*
 * Runnable that vibrates the given Vibrator for the stored duration when run, and keeps a
 * reference to the VibrateRunnable passed to it.
 */
package com.prinedex.theme.liveback2d.action;

import android.os.Vibrator;

class VibrateTask implements Runnable {

    final Action.VibrateItem.VibrateRunnable owner;
    final Vibrator vibrator;
    final long duration;

    VibrateTask( Action.VibrateItem.VibrateRunnable ac, Vibrator vib, long d ){
        owner = ac;
        vibrator = vib;
        duration = d;
    }

    @Override
    public void run() {
        vibrator.vibrate(duration);
    }
}
