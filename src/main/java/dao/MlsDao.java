package dao;

import androidx.room.RoomDatabase;

/** The DAO of AppDatabase's MLSData table; the SDK's files read and write none of it yet. */
public class MlsDao {
    final RoomDatabase database;

    public MlsDao(RoomDatabase database, int kind) {
        this.database = database;
    }
}
