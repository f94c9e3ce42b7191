/*
 * Reads the RTS options from a JSON object: an Enabled flag and a contact group name. The group
 * name is stored as text and turned into an RtsContactGroup through a lookup map. That map is
 * built once, when the enum initializes. Unmatched text is reported and mapped to UNKNOWN instead
 * of throwing.
 */
package app.settings;

import kotlin.reflect.KProperty;

import app.device.JsonWrapper;

import kotlin.properties.ReadWriteProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.json.JSONObject;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import reporting.ErrorReporter;

public final class RtsSettings {
   public static final Companion Companion;
   private final JsonWrapper settings;
   private final ReadWriteProperty enabled$delegate;
   private final ReadWriteProperty rtsContacts$delegate;
   /**
    * Index 0 is Enabled and 1 is RtsContacts, matching the getters.
    */
   static final KProperty<Object>[] PROPERTIES = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(RtsSettings.class, "enabled", "getEnabled()Z", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(RtsSettings.class, "rtsContacts", "getRtsContacts()Ljava/lang/String;", 0))};

   static {
      Companion = new Companion((DefaultConstructorMarker)null);
   }

   public RtsSettings(JSONObject json) {
      Intrinsics.checkNotNullParameter(json, "json");
      this.settings = new JsonWrapper(json);
      // Off unless the JSON enables it.
      this.enabled$delegate = this.settings.propertyWithDefault("Enabled", false);
      // The default "emergency" maps to EmergencyContacts.
      this.rtsContacts$delegate = this.settings.propertyWithDefault("RtsContacts", "emergency");
   }

   public final boolean getEnabled() {
      return (Boolean)this.enabled$delegate.getValue(this, PROPERTIES[0]);
   }

   public final RtsContactGroup getRtsContactGroup() {
      // Resolved on every call, so an unrecognized stored value is reported each time it is read.
      return RtsContactGroup.Companion.fromValue(this.getRtsContacts());
   }

   public final String getRtsContacts() {
      return (String)this.rtsContacts$delegate.getValue(this, PROPERTIES[1]);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   public static enum RtsContactGroup {
      AllContacts("all"),
      EmergencyContacts("emergency"),
      /**
       * UNKNOWN is also in the map, so the literal text "_UNKNOWN" resolves to it without any
       * report.
       */
      UNKNOWN("_UNKNOWN");

      public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
      private static final Map<String, RtsContactGroup> map;
      private final String value;

      private RtsContactGroup(String value) {
         this.value = value;
      }

      // Index the groups by their stored value.
      static {
         RtsContactGroup[] groups = values();
         // mapCapacity sizes the map for the three constants, and coerceAtLeast lifts that to at
         // least 16.
         LinkedHashMap<String, RtsContactGroup> byValue = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(groups.length), 16));
         int count = groups.length;

         for(int index = 0; index < count; ++index) {
            RtsContactGroup it = groups[index];
            // The values are distinct, so no constant overwrites another's entry.
            byValue.put(it.value, it);
         }

         map = byValue;
      }

      public static final Map getMap() {
         return map;
      }

      public static final class Companion {
         private Companion() {
         }

         public Companion(DefaultConstructorMarker marker) {
            this();
         }

         public final RtsSettings.RtsContactGroup fromValue(String v) {
            // A null v throws before the lookup.
            Intrinsics.checkNotNullParameter(v, "v");
            // The lookup is exact and case-sensitive: "all" gives AllContacts, but "All" misses.
            Object group = RtsSettings.RtsContactGroup.getMap().get(v);
            if (group == null) {
               // A miss is recorded with ErrorReporter and printed, then UNKNOWN is returned so
               // callers always get a non-null group.
               IllegalArgumentException e = new IllegalArgumentException("Unknown value - [v: " + v + "]");
               ErrorReporter.Companion.getInstance().recordException(e);
               e.printStackTrace();
               group = RtsSettings.RtsContactGroup.UNKNOWN;
            }

            return (RtsSettings.RtsContactGroup)group;
         }
      }
   }
}
