/*
 * Gives typed access to a settings JSON object: the constructor wraps it in a JsonWrapper and
 * binds a delegate to its "DevUtilities" entry, with a fresh empty JSONObject given as the
 * default. getDevUtilities builds an EmergencySettings from that entry on its first call and
 * returns the same instance afterwards. Companion.load reads the system settings from the store
 * and, when they are null, logs and reports the failure through a static flag shared by all
 * instances, then returns an instance built from an empty JSON object.
 */
package app.settings;

import android.content.Context;
import android.util.Log;

import app.device.JsonWrapper;

import reporting.ErrorReporter;

import kotlin.properties.ReadWriteProperty;

import kotlin.reflect.KProperty1;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

public final class DevUtilities {
    /**
     * Static, so it is shared process-wide; once set to true, later fallbacks in load skip logging
     * and reporting until setFallbackReported(false) is called.
     */
    private static boolean fallbackReported;
    // Property metadata passed to the JSON delegate.
    static final KProperty1<?, ?>[] properties = new KProperty1[] {Reflection.property1(new PropertyReference1Impl(DevUtilities.class, "devUtilJsonRaw", "getDevUtilJsonRaw()Lorg/json/JSONObject;", 0))};
    public static final Companion Companion = new Companion(null);
    private final JsonWrapper storage;
    private final ReadWriteProperty devUtilJson;
    private final Lazy devUtilities;

    public DevUtilities(JSONObject json) {
        this.storage = new JsonWrapper(json);
        // The delegate reads the "DevUtilities" entry of the wrapped object on each getValue call,
        // so the stored default is an empty object rather than null.
        this.devUtilJson = this.storage.propertyWithDefault("DevUtilities", new JSONObject());
        class SettingsInitializer extends Lambda<EmergencySettings> implements Function0<EmergencySettings> {
            SettingsInitializer() {
                super(0);
            }

            @Override
            public final EmergencySettings invoke() {
                // Reads the entry through getRawJson because the getter is private to the outer
                // instance.
                return new EmergencySettings(DevUtilities.getRawJson(DevUtilities.this));
            }
        }

        // LazyKt.lazy runs the initializer only on the first getDevUtilities call and caches the
        // result, so later changes to the entry are not seen by that EmergencySettings.
        this.devUtilities = LazyKt.lazy(new SettingsInitializer());
    }

    public static final JSONObject getRawJson(DevUtilities devUtilities) {
        return devUtilities.getDevUtilJsonRaw();
    }

    public static final boolean getFallbackReported() {
        return fallbackReported;
    }

    public static final void setFallbackReported(boolean reported) {
        fallbackReported = reported;
    }

    private final JSONObject getDevUtilJsonRaw() {
        // properties[0] is the property metadata the delegate's getValue expects alongside the
        // owning instance.
        return (JSONObject) this.devUtilJson.getValue(this, DevUtilities.properties[0]);
    }

    public final EmergencySettings getDevUtilities() {
        return (EmergencySettings) this.devUtilities.getValue();
    }

    public static final class Companion {
        public final DevUtilities load(Context context) throws JSONException {
            // getStore looks up the store on every load call, so nothing about the store is cached
            // here.
            JSONObject systemSettings = this.getStore(context).getSystemSettings();
            if(systemSettings != null) {
                return new DevUtilities(systemSettings);
            }
            // Falls back to empty settings, reporting the failure only once.
            if(!DevUtilities.getFallbackReported()) {
                IllegalStateException error = new IllegalStateException("Unable to get system settings");
                Log.e("SystemSettingsHelper", "Using default settings", error);
                ErrorReporter.Companion.getInstance().report(error);
                // Set only after the report, so a load call with settings present never sets the
                // flag.
                DevUtilities.setFallbackReported(true);
            }
            // An empty object has no "DevUtilities" entry, so the delegate's default empty object
            // reaches EmergencySettings.
            return new DevUtilities(new JSONObject());
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private final SettingsStore getStore(Context context) {
            return SettingsStoreProvider.instance.getStore(context);
        }
    }

}
