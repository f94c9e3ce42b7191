/*
 * Two string preferences, session id and scheduler code, kept in a holder named
 * "rts_tracking_prefs" with null as the default. Each accessor pair reads or writes through its
 * PrefProperty, passing the matching entry from propertyDelegates.
 */
package app.tracking;

import app.device.PreferenceHolder;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class TrackingPrefs extends PreferenceHolder {
    /**
     * Index 0 belongs to sessionId and index 1 to scheduler, and the accessors below depend on
     * that order.
     */
    static final KProperty<Object>[] propertyDelegates = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(TrackingPrefs.class, "sessionId", "getSessionId()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(TrackingPrefs.class, "scheduler", "getScheduler()Ljava/lang/String;", 0))};
    /**
     * Statics initialise in source order, so INSTANCE must be declared before the two pref fields
     * that call stringPref on it; otherwise that call would run on null.
     */
    public static final TrackingPrefs INSTANCE = new TrackingPrefs();

    private static final PreferenceHolder.PrefProperty sessionIdPref = TrackingPrefs.INSTANCE.stringPref("sessionId", null);

    private static final PreferenceHolder.PrefProperty schedulerPref = TrackingPrefs.INSTANCE.stringPref("scheduler", null);

    public final String getSessionId() {
        return (String) sessionIdPref.getValue(this, propertyDelegates[0]);
    }

    public final void setSessionId(String sessionId) {
        sessionIdPref.setValue(this, propertyDelegates[0], sessionId);
    }

    public final String getScheduler() {
        return (String) schedulerPref.getValue(this, propertyDelegates[1]);
    }

    public final void setScheduler(String scheduler) {
        schedulerPref.setValue(this, propertyDelegates[1], scheduler);
    }

    private TrackingPrefs() {
        super("rts_tracking_prefs");
    }
}
