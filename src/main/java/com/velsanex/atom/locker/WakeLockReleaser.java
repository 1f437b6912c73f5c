/*
 * Releases the owning service's wake lock when run, checking isHeld first so that a lock which is
 * not held is left alone.
 */
package com.velsanex.atom.locker;

class WakeLockReleaser implements Runnable
{
    final LockerService owner;
    WakeLockReleaser(LockerService s)
    {
        owner = s;
    }
    
    @Override
    public void run()
    {
        if(owner.wakeLock.isHeld())
            owner.wakeLock.release();
    }
}
