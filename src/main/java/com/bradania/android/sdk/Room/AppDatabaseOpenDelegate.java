package com.bradania.android.sdk.Room;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The schema of the SDK's AppDatabase (the open-helper delegate of AppDatabase_Impl): BackupData
 * holds the stored logs, MLSData the scan rows. A database of another version is dropped and
 * created again (fallbackToDestructiveMigration).
 */
public final class AppDatabaseOpenDelegate extends RoomOpenHelper.Delegate {
    final RoomDatabase database;

    public AppDatabaseOpenDelegate(RoomDatabase database, int version, int kind) {
        super(version);
        this.database = database;
    }

    @Override
    protected void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `BackupData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `timestamp` INTEGER NOT NULL, `data` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `MLSData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `data` TEXT)");
    }

    @Override
    protected void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `BackupData`");
        db.execSQL("DROP TABLE IF EXISTS `MLSData`");
    }

    @Override
    protected void onCreate(SupportSQLiteDatabase db) {
    }

    @Override
    protected void onOpen(SupportSQLiteDatabase db) {
    }

    @Override
    protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
