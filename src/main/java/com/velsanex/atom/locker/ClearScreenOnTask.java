/*
 * A runnable that calls clearScreenOn on the LockerActivity it was given when run.
 */
package com.velsanex.atom.locker;

class ClearScreenOnTask implements Runnable
{
    final LockerActivity owner;
    ClearScreenOnTask(LockerActivity a)
    {
        owner = a;
    }
    
    @Override
    public void run()
    {
        owner.clearScreenOn();
    }
}
