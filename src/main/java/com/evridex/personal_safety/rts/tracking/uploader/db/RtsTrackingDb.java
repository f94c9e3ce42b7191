/*
 * Declares the Room database that stores Location rows and exposes their DAO. The companion's
 * getDatabase builds the database on first use and then returns that same instance, kept in a
 * volatile static field.
 */
package com.evridex.personal_safety.rts.tracking.uploader.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.LocationDao;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public abstract class RtsTrackingDb extends RoomDatabase {
    private static volatile RtsTrackingDb instance;
    public static final TrackingDbCompanion Companion = new TrackingDbCompanion(null);

    public static final RtsTrackingDb getInstance() {
        return instance;
    }

    /**
     * Writes the cached instance directly, without taking the companion's lock.
     */
    public static final void setInstance(RtsTrackingDb instance) {
        RtsTrackingDb.instance = instance;
    }

    @NotNull
    public abstract LocationDao getLocationDao();

    /**
     *  Lazily builds and caches the single database instance.
     */
    public static final class TrackingDbCompanion {
        private final RtsTrackingDb buildDatabase(Context context) {
            // Built on the application context under the file name "rts_tracking.db", so every
            // caller shares one file.
            RtsTrackingDb database = Room.databaseBuilder(context.getApplicationContext(), RtsTrackingDb.class, "rts_tracking.db").build();
            Intrinsics.checkNotNullExpressionValue(database,
                    "databaseBuilder(\n       …leName,\n        ).build()");
            return database;
        }

        @NotNull
        public final RtsTrackingDb getDatabase(@NotNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Double-checked locking: the unlocked read serves the common case, and the second
            // read inside the lock stops two threads that both saw null from each building a
            // database. Declaring instance volatile makes the published object visible to other
            // threads.
            RtsTrackingDb db = RtsTrackingDb.getInstance();
            if (db == null) {
                synchronized (this) {
                    db = RtsTrackingDb.getInstance();
                    if (db == null) {
                        db = RtsTrackingDb.Companion.buildDatabase(context);
                        RtsTrackingDb.setInstance(db);
                    }
                }
            }
            return db;
        }

        private TrackingDbCompanion() {
        }

        public TrackingDbCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
