/*
 * Starts CallingService on any broadcast this receiver gets, but only when the stored login flag
 * is true and no running service's class name equals Variables.Servicename.
 */
package com.velmetia.ebsuniv.Calling;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velmetia.ebsuniv.Variables;

public class ServiceStart_BroadCast extends BroadcastReceiver {

    Context context;
    SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context=context;
        sharedPreferences = context.getSharedPreferences(Variables.shared_pref_name, Context.MODE_PRIVATE);
        if(!isServiceRunning()) {
            // islogin defaults to false, so when no flag is stored the service is not started.
            if(sharedPreferences.getBoolean(Variables.islogin,false))
                context.startService(new Intent(context, CallingService.class));
        }
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running-service entry; the loop returns true on the
        // first class-name match and false when none match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Variables.Servicename.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
