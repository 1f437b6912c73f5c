/*
 * Gives the activity's settingManager to its livebackManager, then calls refreshSetting only if
 * themeApplied is already true.
 */
package com.velsanex.atom.locker;

/**
 * Runs on the UI thread once SettingLoadTask has loaded the settings. The theme's own load applies
 * them when it ends later; a theme that was applied before gets them here.
 */
class SettingApplyTask implements Runnable
{
    final LockerActivity owner;
    SettingApplyTask(LockerActivity a)
    {
        owner = a;
    }

    @Override
    public void run()
    {
        // The manager is set first, so refreshSetting reads the new one.
        owner.livebackManager.setSettingManager(owner.settingManager);
        if(owner.themeApplied)
        {
            owner.livebackManager.refreshSetting();
        }
    }
}
