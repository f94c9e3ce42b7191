/*
 * Wraps one JSON object and exposes its "Emergency" entry, with a fresh empty JSONObject given as
 * the default, as a CheckInConfig. The constructor binds the delegate and sets up a lazy
 * initializer that reads the entry through getRawJson. getSettings builds the CheckInConfig on its
 * first call and returns the same instance on every later call.
 */
package app.settings;

import app.device.JsonWrapper;

import kotlin.properties.ReadWriteProperty;

import kotlin.reflect.KProperty1;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

public final class EmergencySettings {
    // Property metadata passed to the JSON delegate.
    static final KProperty1<?, ?>[] properties = new KProperty1[] {Reflection.property1(new PropertyReference1Impl(EmergencySettings.class, "emergencySettingsJsonRaw", "getEmergencySettingsJsonRaw()Lorg/json/JSONObject;", 0))};
    public static final Companion Companion = new Companion(null);
    private final JsonWrapper storage;
    private final ReadWriteProperty emergencyJson;
    private final Lazy settings;

    public EmergencySettings(JSONObject json) {
        this.storage = new JsonWrapper(json);
        // Bound to the key "Emergency" in the wrapped object; properties[0] is the metadata handed
        // to the delegate on each read.
        this.emergencyJson = this.storage.propertyWithDefault("Emergency", new JSONObject());
        this.settings = LazyKt.lazy(new Function0() {
            @Override
            public final CheckInConfig invoke() {
                // Goes through the static getRawJson because the getter it needs is private.
                return new CheckInConfig(EmergencySettings.getRawJson(EmergencySettings.this));
            }
        });
    }

    public static final JSONObject getRawJson(EmergencySettings emergencySettings) {
        return emergencySettings.getEmergencySettingsJsonRaw();
    }

    private final JSONObject getEmergencySettingsJsonRaw() {
        return (JSONObject) this.emergencyJson.getValue(this, properties[0]);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The first call runs the initializer; later calls return the cached CheckInConfig even if the
     * "Emergency" entry has changed since.
     */
    public final CheckInConfig getSettings() {
        return (CheckInConfig) this.settings.getValue();
    }
}
