package com.bradania.android.sdk.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConfig;
import backup.LogEntry;
import dao.LogDao;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    public static LogEntry entry(String type, long timestamp, String data) {
        LogEntry entry = new LogEntry();
        entry.type = type;
        entry.timestamp = timestamp;
        entry.data = data;
        return entry;
    }

    @Test
    public void logsAreWrittenReadBackAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase.INSTANCE = null;
        LogDao dao = AppDatabase.getInstance(context).backupDao();
        long now = System.currentTimeMillis();
        dao.insert(entry("logS", now - 8 * 86400000L, "{\"old\":1}"), entry("logPassive", now, "{\"new\":2}"));
        assertNull(dao.getDebugCounter());
        dao.insertAll(entry("debugCounters", now, "{\"sentLogS\":3}"));

        assertEquals(3, dao.getAll().size());
        assertEquals("{\"sentLogS\":3}", dao.getDebugCounter().data);

        dao.deleteOlderThan(now - 7 * 86400000L);
        dao.deleteDebugCounters();
        assertEquals(1, dao.getAll().size());
        LogEntry left = dao.getAll().get(0);
        assertEquals("logPassive", left.type);
        dao.delete(left);
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void theFreeVersionStaysFreeWhateverKeyIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_license_key", "not-a-key").commit();
        assertTrue(AppConfig.isFreeVersion());
        assertTrue(AppConfig.isFreeMode());
    }
}
