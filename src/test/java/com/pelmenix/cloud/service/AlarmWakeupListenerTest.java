package com.pelmenix.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmWakeupListenerTest {

    @Test
    public void eachWakeUpArmsTheNextOneTenSecondsLater() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long before = System.currentTimeMillis();

        new AlarmWakeupListener().onReceive(context, new Intent(context, AlarmWakeupListener.class));

        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, next.getType());
        assertTrue(next.getTriggerAtMs() >= before + 10_000 && next.getTriggerAtMs() <= System.currentTimeMillis() + 10_000);
        assertEquals(AlarmWakeupListener.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}
