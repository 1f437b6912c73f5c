/*
 * When run, asks owner's settingManager to load settings for owner.theme, and only if that returns
 * true hands a SettingApplyTask to runOnUiThread.
 */
package com.velsanex.atom.locker;

class SettingLoadTask implements Runnable
{
    final LockerActivity owner;
    SettingLoadTask(LockerActivity a)
    {
        owner = a;
    }

    @Override
    public void run()
    {
        if(owner.settingManager.loadSetting(owner.theme))
        {
            owner.runOnUiThread(new SettingApplyTask(owner));
        }
    }
}
