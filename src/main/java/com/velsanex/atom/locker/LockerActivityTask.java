package com.velsanex.atom.locker;

class LockerActivityTask implements Runnable
{
    final LockerActivity owner;
    LockerActivityTask(LockerActivity a)
    {
        owner = a;
    }
    
    @Override
    public void run()
    {
        owner.clearScreenOn();
    }
}
