/*
 * Reads the power button trigger section of the app settings JSON through a JsonWrapper, with one
 * delegate per key and no setting value held in a field here. Each getter passes its own
 * PROPERTIES entry to the matching delegate and casts the result, so every read goes through the
 * wrapper. The class has no setters. AppSettings builds one instance lazily, only when its
 * PowerButtonSettings key holds an object.
 */
package app.settings;

import kotlin.reflect.KProperty;

import app.device.JsonWrapper;

import kotlin.properties.ReadWriteProperty;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

/**
 * Power button trigger settings. The trigger stays off unless "Enabled" is stored as true.
 */
public final class PowerButtonSettings {
   public static final Companion Companion;
   private final JsonWrapper settings;
   private final ReadWriteProperty enabled$delegate;
   private final ReadWriteProperty countToActivate$delegate;
   private final ReadWriteProperty clearCountDuration$delegate;
   /**
    * Index 0 is enabled, 1 is countToActivate and 2 is clearCountDuration.
    */
   static final KProperty<Object>[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(PowerButtonSettings.class, "enabled", "getEnabled()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(PowerButtonSettings.class, "countToActivate", "getCountToActivate()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(PowerButtonSettings.class, "clearCountDuration", "getClearCountDuration()I", 0))};

   static {
      Companion = new Companion((DefaultConstructorMarker)null);
   }

   public PowerButtonSettings(JSONObject json) {
      // A null section throws here, before any delegate is created.
      Intrinsics.checkNotNullParameter(json, "json");
      this.settings = new JsonWrapper(json);
      // The delegates are fixed at construction, so the keys cannot change for the life of this
      // object.
      this.enabled$delegate = this.settings.propertyWithDefault("Enabled", false);
      // The defaults are 4 presses to activate and a clear count duration of 3.
      this.countToActivate$delegate = this.settings.propertyWithDefault("CountToActivate", 4);
      this.clearCountDuration$delegate = this.settings.propertyWithDefault("ClearCountDuration", 3);
   }

   public final int getClearCountDuration() {
      // The cast is to Number rather than Integer, so any numeric JSON value is accepted and
      // truncated, e.g. 3.7 gives 3; a non-numeric value fails the cast.
      return ((Number)this.clearCountDuration$delegate.getValue(this, PROPERTIES[2])).intValue();
   }

   public final int getCountToActivate() {
      // Same Number cast as above, so a stored 4.0 gives 4.
      return ((Number)this.countToActivate$delegate.getValue(this, PROPERTIES[1])).intValue();
   }

   /**
    * A stored value that is not a Boolean fails this cast.
    */
   public final boolean getEnabled() {
      return (Boolean)this.enabled$delegate.getValue(this, PROPERTIES[0]);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
