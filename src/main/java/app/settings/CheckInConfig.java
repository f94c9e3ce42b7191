/*
 * Reads check-in configuration from a settings JSON object. The nested "CheckInSettings" object is
 * read through a JsonWrapper property delegate, with an empty object as the default.
 * ValidatorSettings is built from that object on the first call to getValidatorSettings and reused
 * afterwards. Each delegate read needs its matching KProperty from the static delegates array.
 */
package app.settings;

import app.device.JsonWrapper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONObject;

public final class CheckInConfig {
  
  // Property references handed to the delegates when reading values
  static final KProperty<Object>[] delegates;
  
  public static final Companion Companion = new Companion();
  
  private final JsonWrapper settings;
  
  private final ReadWriteProperty checkInTimerJsonRaw;
  
  private final Lazy validatorSettings;
  
  public CheckInConfig(final JSONObject settingsJson) {
    Intrinsics.checkNotNullParameter(settingsJson, "settingsJson");
    this.settings = new JsonWrapper(settingsJson);
    // When "CheckInSettings" is absent, the empty JSONObject passed here is the fallback, and the
    // validator then uses all its own defaults.
    this.checkInTimerJsonRaw = this.settings.propertyWithDefault("CheckInSettings", new JSONObject());
    // Kotlin's lazy computes the value once, with synchronised initialisation, so every caller
    // shares one ValidatorSettings.
    this.validatorSettings = LazyKt.lazy(new Function0<ValidatorSettings>() {
          @Override
          public final ValidatorSettings invoke() {
            return new ValidatorSettings(CheckInConfig.this.getCheckInTimerJsonRaw());
          }
        });
  }
  
  private final JSONObject getCheckInTimerJsonRaw() {
    // Index 0 holds the reference for this property; the array is built in the static block below.
    return (JSONObject)this.checkInTimerJsonRaw.getValue(this, delegates[0]);
  }
  
  public final ValidatorSettings getValidatorSettings() {
    return (ValidatorSettings)this.validatorSettings.getValue();
  }
  
  static {
    KProperty<Object>[] arrayOfKProperty = new KProperty[1];
    arrayOfKProperty[0] = Reflection.property1(new PropertyReference1Impl(CheckInConfig.class, "checkInTimerJsonRaw", "getCheckInTimerJsonRaw()Lorg/json/JSONObject;", 0));
    delegates = arrayOfKProperty;
  }
  
  public static final class Companion {
    private Companion() {}
  }

}
