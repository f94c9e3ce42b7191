/*
 * Exposes the app's top-level settings from one JSON object. Plain values such as the call contact
 * and default SMS text are read through JsonWrapper delegates with fallbacks. Four nested
 * sections, ShakeSettings, PowerButtonSettings, UseRtsSettings and CheckInTimer, are first read as
 * raw JSONObjects. Small factory classes inside Kotlin lazy holders then wrap each section on
 * demand. Each typed section is therefore built at most once, and it is null when its key is
 * missing.
 */
package app.settings;

import kotlin.reflect.KProperty;

import app.device.JsonWrapper;

import kotlin.properties.ReadWriteProperty;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class AppSettings {
   private final JsonWrapper settings;
   private final ReadWriteProperty callContact$delegate;
   private final ReadWriteProperty useGPSLocation$delegate;
   private final ReadWriteProperty shakeSettingsJsonRaw$delegate;
   private final Lazy shakeSettings$delegate;
   private final ReadWriteProperty powerButtonSettingsJsonRaw$delegate;
   private final Lazy powerButtonSettings$delegate;
   private final ReadWriteProperty useRtsSettingsJsonRaw$delegate;
   private final Lazy rtsSettings$delegate;
   private final ReadWriteProperty checkInTimerJsonRaw$delegate;
   private final Lazy alarmSettings$delegate;
   private final ReadWriteProperty defaultSMS$delegate;
   /**
    * Indices used by the accessors: 0 callContact, 1 UseGPSLocation, 2 raw ShakeSettings, 3 raw
    * PowerButtonSettings, 4 raw UseRtsSettings, 5 raw CheckInTimer, 6 DefaultSMS. Each getter must
    * pass its own index.
    */
   static final KProperty<Object>[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "callContact", "getCallContact()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "UseGPSLocation", "getUseGPSLocation()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "shakeSettingsJsonRaw", "getShakeSettingsJsonRaw()Lorg/json/JSONObject;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "powerButtonSettingsJsonRaw", "getPowerButtonSettingsJsonRaw()Lorg/json/JSONObject;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "useRtsSettingsJsonRaw", "getUseRtsSettingsJsonRaw()Lorg/json/JSONObject;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "checkInTimerJsonRaw", "getCheckInTimerJsonRaw()Lorg/json/JSONObject;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppSettings.class, "DefaultSMS", "getDefaultSMS()Ljava/lang/String;", 0))};

   public AppSettings(JSONObject json) {
      Intrinsics.checkNotNullParameter(json, "json");
      this.settings = new JsonWrapper(json);
      // Defaults to the empty string, which hasCallContact treats as no contact.
      this.callContact$delegate = this.settings.propertyWithDefault("callContact", "");
      // GPS use is on unless the JSON says otherwise.
      this.useGPSLocation$delegate = this.settings.propertyWithDefault("UseGPSLocation", true);
      // The null default marks the section as absent; ShakeSettingsFactory turns that into a null
      // ShakeSettings.
      this.shakeSettingsJsonRaw$delegate = this.settings.propertyWithDefault("ShakeSettings", null);
      // The lazy holder reads the raw section only on the first getShakeSettings call, and the
      // object chosen then is kept for this instance.
      this.shakeSettings$delegate = LazyKt.lazy(new ShakeSettingsFactory());
      this.powerButtonSettingsJsonRaw$delegate = this.settings.propertyWithDefault("PowerButtonSettings", null);
      this.powerButtonSettings$delegate = LazyKt.lazy(new PowerButtonSettingsFactory());
      this.useRtsSettingsJsonRaw$delegate = this.settings.propertyWithDefault("UseRtsSettings", null);
      this.rtsSettings$delegate = LazyKt.lazy(new RtsSettingsFactory());
      this.checkInTimerJsonRaw$delegate = this.settings.propertyWithDefault("CheckInTimer", null);
      this.alarmSettings$delegate = LazyKt.lazy(new AlarmSettingsFactory());
      // Fallback message used when no DefaultSMS key is stored.
      this.defaultSMS$delegate = this.settings.propertyWithDefault("DefaultSMS", "I'm in trouble. Please alert emergency services, and come and get me.");
   }

   /**
    * Private raw-section readers; only the lazy factories below call them.
    */
   private final JSONObject getCheckInTimerJson() {
      return (JSONObject)this.checkInTimerJsonRaw$delegate.getValue(this, PROPERTIES[5]);
   }

   private final JSONObject getPowerButtonJson() {
      return (JSONObject)this.powerButtonSettingsJsonRaw$delegate.getValue(this, PROPERTIES[3]);
   }

   private final JSONObject getShakeJson() {
      return (JSONObject)this.shakeSettingsJsonRaw$delegate.getValue(this, PROPERTIES[2]);
   }

   private final JSONObject getUseRtsJson() {
      return (JSONObject)this.useRtsSettingsJsonRaw$delegate.getValue(this, PROPERTIES[4]);
   }

   /**
    * Null when CheckInTimer is absent; otherwise the same AlarmSettings instance on every call.
    */
   public final AlarmSettings getAlarmSettings() {
      return (AlarmSettings)this.alarmSettings$delegate.getValue();
   }

   public final String getCallContact() {
      return (String)this.callContact$delegate.getValue(this, PROPERTIES[0]);
   }

   public final String getDefaultSMS() {
      return (String)this.defaultSMS$delegate.getValue(this, PROPERTIES[6]);
   }

   /**
    * Like the other section getters, returns null when the matching raw section is missing, and
    * the same cached object otherwise.
    */
   public final PowerButtonSettings getPowerButtonSettings() {
      return (PowerButtonSettings)this.powerButtonSettings$delegate.getValue();
   }

   public final RtsSettings getRtsSettings() {
      return (RtsSettings)this.rtsSettings$delegate.getValue();
   }

   public final ShakeSettings getShakeSettings() {
      return (ShakeSettings)this.shakeSettings$delegate.getValue();
   }

   public final boolean hasCallContact() {
      // StringUtils.isBlank counts null, empty and whitespace-only text as blank, so a stored
      // value of three spaces gives false and "x" gives true.
      return !StringUtils.isBlank(this.getCallContact());
   }

   /**
    * Builds AlarmSettings from the CheckInTimer section, the only place AppSettings creates one.
    */
   private final class AlarmSettingsFactory extends Lambda<AlarmSettings> implements Function0<AlarmSettings> {
      /**
       * super(0) declares arity zero for Function0; the other factories do the same.
       */
      AlarmSettingsFactory() {
         super(0);
      }

      @Override
      public final AlarmSettings invoke() {
         JSONObject checkInTimerJson = AppSettings.this.getCheckInTimerJson();
         AlarmSettings result;
         // Absence yields null, which the lazy holder caches like any other value.
         if (checkInTimerJson != null) {
            result = new AlarmSettings(checkInTimerJson);
         } else {
            result = null;
         }

         return result;
      }
   }

   /**
    * Same pattern as AlarmSettingsFactory, for the PowerButtonSettings section.
    */
   private final class PowerButtonSettingsFactory extends Lambda<PowerButtonSettings> implements Function0<PowerButtonSettings> {
      PowerButtonSettingsFactory() {
         super(0);
      }

      @Override
      public final PowerButtonSettings invoke() {
         JSONObject powerButtonJson = AppSettings.this.getPowerButtonJson();
         PowerButtonSettings result;
         if (powerButtonJson != null) {
            result = new PowerButtonSettings(powerButtonJson);
         } else {
            result = null;
         }

         return result;
      }
   }

   /**
    * Same pattern, reading the UseRtsSettings section into RtsSettings.
    */
   private final class RtsSettingsFactory extends Lambda<RtsSettings> implements Function0<RtsSettings> {
      RtsSettingsFactory() {
         super(0);
      }

      @Override
      public final RtsSettings invoke() {
         JSONObject useRtsJson = AppSettings.this.getUseRtsJson();
         RtsSettings result;
         if (useRtsJson != null) {
            result = new RtsSettings(useRtsJson);
         } else {
            result = null;
         }

         return result;
      }
   }

   /**
    * Same pattern, reading the ShakeSettings section into ShakeSettings.
    */
   private final class ShakeSettingsFactory extends Lambda<ShakeSettings> implements Function0<ShakeSettings> {
      ShakeSettingsFactory() {
         super(0);
      }

      @Override
      public final ShakeSettings invoke() {
         JSONObject shakeJson = AppSettings.this.getShakeJson();
         ShakeSettings result;
         if (shakeJson != null) {
            result = new ShakeSettings(shakeJson);
         } else {
            result = null;
         }

         return result;
      }
   }
}
