/*
 * Reads and writes the settings of a check-in alarm held in one JSON object. The constructor wraps
 * that object in a JsonWrapper and asks it for one ReadWriteProperty delegate per JSON key. Each
 * getter or setter passes the matching entry of PROPERTIES to its delegate. Reads unbox through
 * Number or Boolean, so a numeric key may hold any number type. A CheckInStatus view of the
 * validatorResult entry is built lazily through CheckInStatusFactory.
 */
package app.settings;

import kotlin.reflect.KProperty;

import app.device.JsonWrapper;

import kotlin.properties.ReadWriteProperty;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class AlarmSettings {
    public static final Companion Companion = new Companion(null);

    private final JsonWrapper settings;

    private final ReadWriteProperty dateTime$delegate;

    private final ReadWriteProperty countdownTimerInSec$delegate;

    private final ReadWriteProperty playSound$delegate;

    private final ReadWriteProperty vibrate$delegate;

    private final ReadWriteProperty countdownAt$delegate;

    private final ReadWriteProperty okAt$delegate;

    private final ReadWriteProperty emergencyAt$delegate;

    private final ReadWriteProperty validatorResult$delegate;

    private final Lazy checkInStatus;

    /**
     * Indexed metadata handed to the delegates: 0 dateTime, 1 countdownTimerInSec, 2 playSound, 3
     * vibrate, 4 countdownAt, 5 okAt, 6 emergencyAt, 7 validatorResultJson. The accessors
     * hard-code these indices, so reordering entries pairs a delegate with the wrong property.
     */
    static final KProperty<Object>[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "dateTime", "getDateTime()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "countdownTimerInSec", "getCountdownTimerInSec()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "playSound", "getPlaySound()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "vibrate", "getVibrate()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "countdownAt", "getCountdownAt()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "okAt", "getOkAt()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "emergencyAt", "getEmergencyAt()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AlarmSettings.class, "validatorResultJson", "getValidatorResultJson()Lorg/json/JSONObject;", 0))};

    public AlarmSettings(JSONObject settingsJson) {
        Intrinsics.checkNotNullParameter(settingsJson, "settingsJson");
        JsonWrapper jsonWrapper = new JsonWrapper(settingsJson);
        this.settings = jsonWrapper;
        // dateTime is the only key here registered without a default value.
        this.dateTime$delegate = jsonWrapper.property("dateTime");
        // An absent countdownTimerInSec reads as 60 seconds.
        this.countdownTimerInSec$delegate = this.settings.propertyWithDefault("countdownTimerInSec", Integer.valueOf(60));
        Boolean defaultTrue = Boolean.TRUE;
        this.playSound$delegate = this.settings.propertyWithDefault("playSound", defaultTrue);
        this.vibrate$delegate = this.settings.propertyWithDefault("vibrate", defaultTrue);
        // The three timestamp keys and validatorResult default to null, so their getters yield
        // null when the key is absent.
        this.countdownAt$delegate = this.settings.propertyWithDefault("countdownAt", null);
        this.okAt$delegate = this.settings.propertyWithDefault("okAt", null);
        this.emergencyAt$delegate = this.settings.propertyWithDefault("emergencyAt", null);
        this.validatorResult$delegate = this.settings.propertyWithDefault("validatorResult", null);
        // Kotlin's lazy runs the factory once, on first access, and caches the result, including a
        // null result.
        this.checkInStatus = LazyKt.lazy(new CheckInStatusFactory());
    }


    public final int getCountdownTimerInSec() {
        // Goes through Number rather than Integer so that, for example, a stored Long 90 still
        // returns 90; a non-numeric value would fail the cast.
        return ((Number) this.countdownTimerInSec$delegate.getValue(this, PROPERTIES[1])).intValue();
    }

    public final long getDateTime() {
        // Uses the same Number conversion as the countdown getter and returns the value as a long.
        return ((Number) this.dateTime$delegate.getValue(this, PROPERTIES[0])).longValue();
    }

    public final boolean getPlaySound() {
        return ((Boolean) this.playSound$delegate.getValue(this, PROPERTIES[2])).booleanValue();
    }

    public final JSONObject getValidatorResultJson() {
        // Null when validatorResult is absent, which makes CheckInStatusFactory produce null.
        return (JSONObject) this.validatorResult$delegate.getValue(this, PROPERTIES[7]);
    }

    public final boolean getVibrate() {
        return ((Boolean) this.vibrate$delegate.getValue(this, PROPERTIES[3])).booleanValue();
    }

    /**
     * Accepts null, like the okAt and emergencyAt setters below.
     */
    public final void setCountdownAt(Long countdownAt) {
        this.countdownAt$delegate.setValue(this, PROPERTIES[4], countdownAt);
    }

    public final void setEmergencyAt(Long emergencyAt) {
        this.emergencyAt$delegate.setValue(this, PROPERTIES[6], emergencyAt);
    }

    public final void setOkAt(Long okAt) {
        this.okAt$delegate.setValue(this, PROPERTIES[5], okAt);
    }

    /**
     * Changing this after CheckInStatusFactory has run does not rebuild the cached status, since
     * lazy evaluates only once.
     */
    public final void setValidatorResultJson(JSONObject validatorResultJson) {
        this.validatorResult$delegate.setValue(this, PROPERTIES[7], validatorResultJson);
    }

    /**
     * Mutable view of a validator result, built from one JSONObject that getJson returns
     * unchanged, with setters for lastCheckedAt and hasAlarm.
     */
    public static final class CheckInStatus {
        public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

        private final JSONObject json;

        private final JsonWrapper settings;

        private final ReadWriteProperty lastCheckedAt$delegate;

        private final ReadWriteProperty hasAlarm$delegate;
        /**
         * Index 0 is lastCheckedAt and 1 is hasAlarm; the setters below rely on this order.
         */
        static final KProperty<Object>[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(CheckInStatus.class, "lastCheckedAt", "getLastCheckedAt()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(CheckInStatus.class, "hasAlarm", "getHasAlarm()Ljava/lang/Boolean;", 0))};

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }

        public CheckInStatus(JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            this.json = json;
            JsonWrapper jsonWrapper = new JsonWrapper(json);
            this.settings = jsonWrapper;
            // Both keys default to null, so reading a missing key yields null rather than a value.
            this.lastCheckedAt$delegate = jsonWrapper.propertyWithDefault("lastCheckedAt", null);
            this.hasAlarm$delegate = this.settings.propertyWithDefault("hasAlarm", null);
        }

        public final JSONObject getJson() {
            return this.json;
        }

        public final void setHasAlarm(Boolean hasAlarm) {
            this.hasAlarm$delegate.setValue(this, PROPERTIES[1], hasAlarm);
        }

        public final void setLastCheckedAt(Long lastCheckedAt) {
            this.lastCheckedAt$delegate.setValue(this, PROPERTIES[0], lastCheckedAt);
        }
    }

    /**
     * Empty holder object; the constructor taking a DefaultConstructorMarker only forwards to the
     * private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    // Builds the check-in status from the stored validator result, if there is one.
    private final class CheckInStatusFactory extends Lambda<CheckInStatus> implements Function0<CheckInStatus> {
        CheckInStatusFactory() {
            // Arity 0, matching Function0.
            super(0);
        }

        @Override
        public final CheckInStatus invoke() {
            JSONObject validatorResultJson = AlarmSettings.this.getValidatorResultJson();
            // A missing validatorResult gives a null status rather than an empty one.
            if (validatorResultJson != null) {
                return new CheckInStatus(validatorResultJson);
            }
            return null;
        }
    }
}
