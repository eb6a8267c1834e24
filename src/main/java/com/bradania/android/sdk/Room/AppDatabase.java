package com.bradania.android.sdk.Room;

import dao.LogDao;
import dao.ScanSession;

import android.content.Context;
import android.content.Intent;

import androidx.room.MultiInstanceInvalidationService;

import x3.RoomDatabase;
import x3.a0_2;

public abstract class AppDatabase extends RoomDatabase {
    public static volatile AppDatabase INSTANCE = null;
    public abstract LogDao backupDao();
    public abstract ScanSession mlsDao();

    /**
     * Double-checked locking: the volatile INSTANCE lets later calls skip the lock, and the second
     * null check inside the lock stops two racing threads from building two databases.
     */
    public static AppDatabase getInstance(Context context) {
        if (null == INSTANCE) {
            synchronized (AppDatabase.class) {
                if (null == INSTANCE) {
                    // builder options are set directly on the builder before building the database
                    a0_2 builder = new a0_2(context, AppDatabase.class, "BradaNiaSDK_DB");
                    builder.j = false;
                    builder.k = true;
                    builder.i = new Intent(context, MultiInstanceInvalidationService.class);
                    builder.h = true;
                    INSTANCE = (AppDatabase) builder.build();
                }
            }
        }
        return INSTANCE;
    }
}
