/*
 * Provides one lazily built Room database per process that exposes the log and MLS DAOs.
 * getInstance builds it at most once under a class-wide lock, and the volatile INSTANCE lets
 * callers after the first skip the lock entirely.
 */
package com.bradania.android.sdk.Room;

import dao.LogDao;
import dao.MlsDao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public static volatile AppDatabase INSTANCE = null;
    public abstract LogDao backupDao();
    public abstract MlsDao mlsDao();

    public static AppDatabase getInstance(Context context) {
        if (null == INSTANCE) {
            synchronized (AppDatabase.class) {
                if (null == INSTANCE) {
                    // builder options are set directly on the builder before building the database
                    RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context, AppDatabase.class, "BradaNiaSDK_DB");
                    // With no migration registered, a schema version change drops and recreates
                    // the tables, losing stored rows instead of failing to open.
                    builder.fallbackToDestructiveMigration();
                    builder.enableMultiInstanceInvalidation();
                    builder.allowMainThreadQueries();
                    INSTANCE = builder.build();
                }
            }
        }
        return INSTANCE;
    }
}
