package dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import backup.LogEntry;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the BackupData table of AppDatabase. */
public class LogDao {
    private final RoomDatabase database;

    public LogDao(RoomDatabase database) {
        this.database = database;
    }

    private SupportSQLiteDatabase db() {
        return database.getOpenHelper().getWritableDatabase();
    }

    public void insertAll(LogEntry... entries) {
        for (LogEntry entry : entries) {
            ContentValues values = new ContentValues();
            values.put("type", entry.type);
            values.put("timestamp", entry.timestamp);
            values.put("data", entry.data);
            entry.id = db().insert("BackupData", SQLiteDatabase.CONFLICT_REPLACE, values);
        }
    }

    public void insert(LogEntry... entries) {
        insertAll(entries);
    }

    public List<LogEntry> getAll() {
        return query("SELECT * FROM BackupData ORDER BY timestamp");
    }

    public LogEntry getDebugCounter() {
        List<LogEntry> rows = query("SELECT * FROM BackupData WHERE type = ? LIMIT 1", "debugCounters");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteDebugCounters() {
        db().delete("BackupData", "type = ?", new Object[]{"debugCounters"});
    }

    public void deleteOlderThan(long timestamp) {
        db().delete("BackupData", "timestamp < ?", new Object[]{timestamp});
    }

    public void delete(LogEntry... entries) {
        for (LogEntry entry : entries) {
            db().delete("BackupData", "id = ?", new Object[]{entry.id});
        }
    }

    private List<LogEntry> query(String sql, Object... args) {
        List<LogEntry> rows = new ArrayList<>();
        try (Cursor cursor = db().query(sql, args)) {
            while (cursor.moveToNext()) {
                LogEntry entry = new LogEntry();
                entry.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                entry.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                entry.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                entry.data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                rows.add(entry);
            }
        }
        return rows;
    }
}
