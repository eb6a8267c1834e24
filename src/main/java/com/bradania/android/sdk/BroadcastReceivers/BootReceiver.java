package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Workers.AlarmReceiver;

/**
 * Re-arms the alarm chain after a boot, which clears every alarm. AlarmReceiver.setAlarm2 enables
 * this receiver (off in the manifest) the first time it arms the chain.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmReceiver.setAlarm2(context.getApplicationContext());
        }
    }
}
