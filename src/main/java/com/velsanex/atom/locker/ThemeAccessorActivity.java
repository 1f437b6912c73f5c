/*
 * Answers requests named by the "type" extra by reporting or changing which package supplies the
 * locker, or whether the locker is on, and then finishes with a result Intent. getTheme and
 * setTheme share the lockerPkg preference, and setTheme also records lockerCls. After any request
 * that has a type, including an unrecognised one, the activity starts LockerService and schedules
 * its alarm unless lockerOn is stored as false.
 */
package com.velsanex.atom.locker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

public class ThemeAccessorActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        if(type == null)
        {
            finishWithResult(RESULT_CANCELED, null);  // no request type given
            return;
        }

        Intent result = new Intent();
        int resultFlag = RESULT_CANCELED;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if(type.equals("getTheme"))
        {
            // Defaults to this app's own package. If the stored package is no longer installed,
            // getPackageInfo throws and the answer also falls back to this package.
            String lockerPkg = preferences.getString("lockerPkg", getPackageName());
            PackageManager packageManager = getPackageManager();
            try
            {
                packageManager.getPackageInfo(lockerPkg, PackageManager.GET_META_DATA);
            }
            catch(PackageManager.NameNotFoundException e)
            {
                lockerPkg = this.getPackageName();
            }
            result.putExtra("packageName", lockerPkg);
            resultFlag = RESULT_OK;
        }
        else if(type.equals("setTheme"))
        {
            String packageName = intent.getStringExtra("packageName");
            // The target package must hold an activity named LockerActivity in its root package;
            // for example, packageName a.b gives a.b.LockerActivity.
            String lockerCls = packageName + ".LockerActivity";
            ComponentName componentName = new ComponentName(packageName, lockerCls);
            Intent intentLocker = new Intent();
            intentLocker.setComponent(componentName);
            PackageManager packageManager = this.getPackageManager();
            List<ResolveInfo> packages = packageManager.queryIntentActivities(intentLocker, 0);
            // When no activity resolves, the preferences stay unchanged, yet the caller still gets
            // RESULT_OK, with result false to say the switch did not happen.
            if(packages == null || packages.size() == 0)
            {
                result.putExtra("result", false);
                result.putExtra("packageName", packageName);
                resultFlag = RESULT_OK;
            }
            else
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("lockerPkg", packageName);
                editor.putString("lockerCls", lockerCls);
                // commit writes synchronously, so the new package is stored before the result is
                // returned.
                editor.commit();
                result.putExtra("result", true);
                result.putExtra("packageName", packageName);
                resultFlag = RESULT_OK;
            }
        }
        else if(type.equals("getState"))
        {
            // Reports true when lockerOn has never been set.
            result.putExtra("result", preferences.getBoolean("lockerOn", true));
            resultFlag = RESULT_OK;
        }

        if(!preferences.contains("lockerOn") || preferences.getBoolean("lockerOn", true))
        {
            // start locker only when it's turned on in settings, or not yet configured
            startService(new Intent(this, LockerService.class));
            LockerService.scheduleAlarm(this);
        }
        // An unrecognised type leaves resultFlag at RESULT_CANCELED, with an empty result Intent.
        finishWithResult(resultFlag, result);
    }

    private void finishWithResult(int resultCode, Intent data)
    {
        setResult(resultCode, data);
        finish();
    }
}
