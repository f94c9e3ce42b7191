/*
 * Reads and writes the shake trigger section of the app settings JSON through a JsonWrapper, with
 * one delegate per key and no setting value held in a field here. Each getter and its setter share
 * one delegate and one PROPERTIES entry, so both act on the same key. AppSettings builds one
 * instance lazily, only when its ShakeSettings key holds an object.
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
 * Shake trigger settings. They are disabled by default, with a sensitivity of 100.
 */
public final class ShakeSettings {
   public static final Companion Companion;
   private final JsonWrapper settings;
   private final ReadWriteProperty enabled$delegate;
   private final ReadWriteProperty shakeSensitivity$delegate;
   /**
    * Index 0 is enabled and 1 is shakeSensitivity, shared by the getters and setters.
    */
   static final KProperty<Object>[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(ShakeSettings.class, "enabled", "getEnabled()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(ShakeSettings.class, "shakeSensitivity", "getShakeSensitivity()I", 0))};

   static {
      Companion = new Companion((DefaultConstructorMarker)null);
   }

   public ShakeSettings(JSONObject json) {
      // A null section throws here, before any delegate is created.
      Intrinsics.checkNotNullParameter(json, "json");
      this.settings = new JsonWrapper(json);
      // Enabled defaults to false, so the trigger stays off until the key is stored as true.
      this.enabled$delegate = this.settings.propertyWithDefault("Enabled", false);
      this.shakeSensitivity$delegate = this.settings.propertyWithDefault("ShakeSensitivity", 100);
   }

   public final boolean getEnabled() {
      // A stored value that is not a Boolean fails this cast.
      return (Boolean)this.enabled$delegate.getValue(this, PROPERTIES[0]);
   }

   public final int getShakeSensitivity() {
      // The cast is to Number, so any numeric JSON value is accepted and truncated, e.g. 100.0
      // gives 100; a non-numeric value fails the cast.
      return ((Number)this.shakeSensitivity$delegate.getValue(this, PROPERTIES[1])).intValue();
   }

   /**
    * Writes under the same "Enabled" key the getter reads.
    */
   public final void setEnabled(boolean enabled) {
      this.enabled$delegate.setValue(this, PROPERTIES[0], enabled);
   }

   /**
    * Writes under the same "ShakeSensitivity" key the getter reads.
    */
   public final void setShakeSensitivity(int shakeSensitivity) {
      // No range check is made here, so any int, including zero or a negative value, is passed to
      // the delegate as it is.
      this.shakeSensitivity$delegate.setValue(this, PROPERTIES[1], shakeSensitivity);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
