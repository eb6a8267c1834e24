package dao;

import androidx.room.RoomDatabase;

/** The DAO of AppDatabase's MLSData table; the SDK's files read and write none of it yet. */
public class ScanSession {
    final RoomDatabase database;

    public ScanSession(RoomDatabase database, int kind) {
        this.database = database;
    }
}
