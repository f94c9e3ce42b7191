/*
 * Implements RtsTrackingDb for Room at schema version 1, with the single table location whose
 * columns match Location. Its open helper creates the table, records the schema identity hash,
 * validates an existing file against the expected columns and forwards lifecycle events to
 * registered callbacks. It also provides the LocationDao and clears the table. It declares no type
 * converters beyond those the DAO reports, no auto migrations and no auto-migration specs.
 */
package com.evridex.personal_safety.rts.tracking.uploader.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.LocationDao;
import dao.LocationDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RtsTrackingDb_Impl extends RtsTrackingDb {
    // Volatile so that the double-checked creation in getLocationDao publishes a fully built DAO
    // to other threads.
    private volatile LocationDao _locationDao;

    @Override
    @NonNull
    public LocationDao getLocationDao() {
        // One LocationDao_Impl is created per database object, inside a lock, and reused after
        // that.
        if (_locationDao != null) {
            return _locationDao;
        } else {
            synchronized(this) {
                if(_locationDao == null) {
                    _locationDao = new LocationDao_Impl(this);
                }
                return _locationDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread before touching the disk.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction; if it throws, setTransactionSuccessful is skipped
            // and endTransaction in the finally block rolls the change back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `location`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // Only the location table is watched for changes; there are no shadow tables or views to
        // map.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "location");
    }

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The 1 passed to the delegate is the schema version checked when the file is opened.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // pid is the primary key, so two rows with the same pid cannot both be stored;
                // every column is NOT NULL, matching the non-null fields of Location.
                db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`pid` TEXT NOT NULL, `_createdAt` INTEGER NOT NULL, `status` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `eventJson` TEXT NOT NULL, PRIMARY KEY(`pid`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity hash in a single fixed row; it must equal the first
                // hash passed at the end of this constructor call, or Room treats the file as a
                // different schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b2289d2921ba23f071512455854a622')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // After the table is dropped, each registered callback is told about the
                // destructive migration.
                db.execSQL("DROP TABLE IF EXISTS `location`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        final Callback _callback = mCallbacks.get(_i);
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        final Callback _callback = mCallbacks.get(_i);
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The database reference and invalidation tracker are set up before the registered
                // callbacks run, so the callbacks see a fully opened database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        final Callback _callback = mCallbacks.get(_i);
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Removes full-text search sync triggers before a migration, though this schema
                // declares no such tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    @NonNull final SupportSQLiteDatabase db) {
                // Expected shape of location: every column NOT NULL, pid at primary-key position 1
                // and the rest at 0, with no foreign keys and no indices.
                final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(5);
                _columnsLocation.put("pid", new TableInfo.Column("pid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("_createdAt", new TableInfo.Column("_createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("eventJson", new TableInfo.Column("eventJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
                final TableInfo _existingLocation = TableInfo.read(db, "location");
                // Any difference from the table read from the file yields an invalid result
                // carrying both descriptions, and Room then refuses to open the database.
                if (!_infoLocation.equals(_existingLocation)) {
                    return new RoomOpenHelper.ValidationResult(false, "location(com.evridex.personal_safety.rts.tracking.uploader.db.Location).\n"
                            + " Expected:\n" + _infoLocation + "\n"
                            + " Found:\n" + _existingLocation);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "3b2289d2921ba23f071512455854a622", "3b3cdf4e837c3bb889ef39e33cfebe1c");
        // The helper is created by the configured factory under the configured name, using the
        // callback built above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The required converters are whatever LocationDao_Impl reports.
        _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _requiredAutoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _requiredAutoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return Arrays.asList();
    }
}
