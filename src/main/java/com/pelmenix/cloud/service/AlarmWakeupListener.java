package com.pelmenix.cloud.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmWakeupListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Once the alarm triggers, get PendingIntent ready so that
        //we can use it to recall the alarm after it has elapsed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, AlarmWakeupListener.class),
                0);
        //Set the new alarm, so that it keeps firing every ten seconds.
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + 10 * 1000,
                pendingIntent);
       }
}
