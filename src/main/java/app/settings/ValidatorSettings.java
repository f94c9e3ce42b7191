/*
 * Exposes three validator options read from a JSON object through JsonWrapper delegates:
 * ShowNotification defaults to false, ValidatorFrequencyInSec to 3600, and logValidatorResult to
 * false. Each getter passes its own entry from the static delegates array, so the indices must
 * stay in step: 0 for showNotification, 1 for validatorFrequencyInSec and 2 for
 * logValidatorResult. Keys are matched exactly as written, including the lower-case start of
 * logValidatorResult.
 */
package app.settings;

import app.device.JsonWrapper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONObject;

public final class ValidatorSettings {
  
  // Property references handed to the delegates when reading values
  static final KProperty<Object>[] delegates;
  
  public static final Companion Companion = new Companion();
  
  private final JsonWrapper settings;
  
  private final ReadWriteProperty logValidatorResult;
  
  private final ReadWriteProperty showNotification;
  
  private final ReadWriteProperty validatorFrequencyInSec;
  
  public ValidatorSettings(JSONObject json) {
    Intrinsics.checkNotNullParameter(json, "json");
    this.settings = new JsonWrapper(json);
    // One Boolean.FALSE serves as the default for both flags.
    Boolean bool = Boolean.FALSE;
    this.showNotification = this.settings.propertyWithDefault("ShowNotification", bool);
    // The default of 3600 seconds is one hour.
    this.validatorFrequencyInSec = this.settings.propertyWithDefault("ValidatorFrequencyInSec", Long.valueOf(3600L));
    this.logValidatorResult = this.settings.propertyWithDefault("logValidatorResult", bool);
  }
  
  public final boolean getShowNotification() {
    return ((Boolean)this.showNotification.getValue(this, delegates[0])).booleanValue();
  }
  
  public final long getValidatorFrequencyInSec() {
    // Casting to Number and calling longValue accepts any numeric type the JSON holds, such as
    // Integer or Long.
    return ((Number)this.validatorFrequencyInSec.getValue(this, delegates[1])).longValue();
  }
  
  public final boolean getLogValidatorResult() {
    return ((Boolean)this.logValidatorResult.getValue(this, delegates[2])).booleanValue();
  }
  
  static {
    // The descriptor strings give each getter's JVM signature, where Z marks boolean and J marks
    // long.
    KProperty<Object>[] arrayOfKProperty = new KProperty[3];
    arrayOfKProperty[0] = Reflection.property1(new PropertyReference1Impl(ValidatorSettings.class, "showNotification", "getShowNotification()Z", 0));
    arrayOfKProperty[1] = Reflection.property1(new PropertyReference1Impl(ValidatorSettings.class, "validatorFrequencyInSec", "getValidatorFrequencyInSec()J", 0));
    arrayOfKProperty[2] = Reflection.property1(new PropertyReference1Impl(ValidatorSettings.class, "logValidatorResult", "getLogValidatorResult()Z", 0));
    delegates = arrayOfKProperty;
  }
  
  public static final class Companion {
    private Companion() {}
  }

}
