/*
 * Supplies the concrete Room database behind AppDatabase, and Room instantiates it when
 * AppDatabase is built. It wires the SQLite open helper and registers the BackupData and MLSData
 * tables for change tracking. It declares no auto-migrations and no type converters. Each DAO is
 * created lazily, and only one of each kind exists per database instance, guarded by
 * double-checked locking on the instance. The DAO getters and clearAllTables depend on the open
 * helper that createOpenHelper returns.
 */
package com.bradania.android.sdk.Room;

import dao.LogDao;
import dao.MlsDao;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

public final class AppDatabase_Impl extends AppDatabase {
   @Override
   protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // The RoomOpenHelper doubles as the SQLite callback set below, so creating and opening the
      // schema goes through the delegate.
      RoomOpenHelper openHelper = new RoomOpenHelper(
              configuration,
              new AppDatabaseOpenDelegate(this, 4, 1),
              "4c2a18065399a83b24d31fcc5875bf51",
              "6bfba9daafa3c9fe7dad37a3c4ddcdb9"
      );
      Context context = configuration.context;
      // A null context fails fast here, because the SQLite helper needs a context to locate the
      // database file.
      if (context == null) {
         throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
      }
      SupportSQLiteOpenHelper.Configuration.Builder helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(context);
      helperConfiguration.name(configuration.name);
      helperConfiguration.callback(openHelper);
      // false keeps the file in the regular databases directory rather than the no-backup
      // directory.
      helperConfiguration.noBackupDirectory(false);
      return configuration.sqliteOpenHelperFactory.create(helperConfiguration.build());
   }

   @Override
   protected final InvalidationTracker createInvalidationTracker() {
      HashMap shadowTablesMap = new HashMap(0);
      HashMap viewTables = new HashMap(0);
      // Only these two tables are observed, and the empty maps mean no shadow tables or views feed
      // invalidation.
      return new InvalidationTracker(this, shadowTablesMap, viewTables, "BackupData", "MLSData");
   }

   @Override
   public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      // An empty list means no automatic migrations, so version changes fall back to the
      // destructive rebuild set in AppDatabase.
      return Arrays.asList(new Migration[0]);
   }

   @Override
   public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      return new HashSet();
   }

   @Override
   protected final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      // Each DAO is registered with an empty list, meaning neither one requires a type converter.
      HashMap<Class<?>, List<Class<?>>> daoConverters = new HashMap();
      daoConverters.put(LogDao.class, Collections.emptyList());
      daoConverters.put(MlsDao.class, Collections.emptyList());
      return daoConverters;
   }

   @Override
   public final void clearAllTables() {
      // Deletes every row but keeps the schema; the writable database is opened first if it is not
      // already open.
      SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
      db.execSQL("DELETE FROM `BackupData`");
      db.execSQL("DELETE FROM `MLSData`");
   }

   /**
    * Cached DAO; volatile, so the unlocked read in backupDao sees a fully constructed instance
    * published by another thread.
    */
   public volatile LogDao backupDao;
   @Override
   public final LogDao backupDao() {
      if (this.backupDao != null) {
         return this.backupDao;
      } else {
         // Locking on the database and checking again inside the lock ensures that two threads
         // racing past the first check still create only one LogDao.
         synchronized (this) {
            if (this.backupDao == null) {
               this.backupDao = new LogDao(this);
            }

            return this.backupDao;
         }
      }
   }

   public volatile MlsDao mlsDao;

   @Override
   public final MlsDao mlsDao() {
      // Same double-checked pattern as backupDao, yielding a single MlsDao per database
      // instance.
      if (this.mlsDao != null) {
         return this.mlsDao;
      } else {
         synchronized (this) {
            if (this.mlsDao == null) {
               this.mlsDao = new MlsDao(this, 0);
            }

            return this.mlsDao;
         }
      }
   }

}
