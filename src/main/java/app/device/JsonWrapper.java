/*
 * Exposes keys of a JSONObject as Kotlin delegated properties that read and write the wrapped
 * object directly. Every read goes through lookup, which sorts a key into missing, JSON null or
 * present. property turns the first two cases into an IllegalStateException carrying lookup's
 * message, while propertyWithDefault returns the supplied default instead. When no name is given,
 * the delegated property's own name is used as the key.
 */
package app.device;

import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import result.Failure;
import result.Result;
import result.Success;

public final class JsonWrapper {
   private final JSONObject json;

   public JsonWrapper(JSONObject json) {
      Intrinsics.checkNotNullParameter(json, "json");
      this.json = json;
   }

   /**
    * A key holding JSONObject.NULL counts as a failure, so for readers an explicit null behaves
    * like a missing key.
    */
   private final Result lookup(String name) {
      try {
         if (!this.json.has(name)) {
            return new Failure("Missing '" + name + "' property");
         }

         Object value = this.json.get(name);
         if (JSONObject.NULL.equals(value)) {
            return new Failure("'" + name + "' is NULL");
         }

         return new Success(value);
      } catch (Throwable e) {
         // Rethrows whatever has or get threw, unchanged and without wrapping.
         throw sneakyThrow(e);
      }
   }

   /**
    * Example: with {"a":null}, optValue("a", 7) returns 7, and a missing key gives the same
    * result.
    */
   private final Object optValue(String name, final Object defaultValue) {
      Result result = this.lookup(name);
      Object value;
      if (result instanceof Success) {
         value = ((Success)result).getValue();
      } else {
         if (!(result instanceof Failure)) {
            // Reached only if Result has a subtype other than Success and Failure.
            throw new NoWhenBranchMatchedException();
         }

         value = defaultValue;
      }

      return value;
   }

   /**
    * Throws IllegalStateException with lookup's text, e.g. Missing 'id' property or 'id' is NULL.
    */
   private final Object getOrThrow(String name) {
      Result result = this.lookup(name);
      Object value;
      if (result instanceof Success) {
         value = ((Success)result).getValue();
      } else {
         if (!(result instanceof Failure)) {
            throw new NoWhenBranchMatchedException();
         }

         String err = (String)((Failure)result).getError();
         throw new IllegalStateException(err);
      }

      return value;
   }

   public static final JSONObject access$getJson(JsonWrapper wrapper) {
      return wrapper.json;
   }

   public static final Object access$optValue(JsonWrapper wrapper, String name, Object defaultValue) {
      return wrapper.optValue(name, defaultValue);
   }

   public static final Object access$getOrThrow(JsonWrapper wrapper, String name) {
      return wrapper.getOrThrow(name);
   }

   public static final void access$put(JsonWrapper wrapper, String name, Object value) {
      wrapper.put(name, value);
   }

   /**
    * Writing null through JSONObject.put removes the key, so a later read reports it as missing.
    */
   private final void put(String name, Object value) {
      try {
         this.json.put(name, value);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * The value read is cast to V without a check here, so a stored value of another type only
    * fails where the caller uses it.
    */
   public final <V> ReadWriteProperty<Object, V> propertyWithDefault(final String name, final V defaultValue) {
      return new ReadWriteProperty<Object, V>() {
         @Override
         public void setValue(Object thisRef, KProperty<?> property, V value) {
            Intrinsics.checkNotNullParameter(property, "property");
            String key = name;
            if (key == null) {
               key = property.getName();
            }

            JsonWrapper.access$put(JsonWrapper.this, key, value);
         }

         @Override
         public V getValue(Object thisRef, KProperty<?> property) {
            Intrinsics.checkNotNullParameter(property, "property");
            String key = name;
            if (key == null) {
               key = property.getName();
            }

            return (V)JsonWrapper.access$optValue(JsonWrapper.this, key, defaultValue);
         }
      };
   }

   public final <V> ReadWriteProperty<Object, V> property(final String name) {
      return new ReadWriteProperty<Object, V>() {
         @Override
         public void setValue(Object thisRef, KProperty<?> property, V value) {
            try {
               Intrinsics.checkNotNullParameter(property, "property");
               String key = name;
               if (key == null) {
                  key = property.getName();
               }

               // Writes straight to the JSONObject instead of going through put, with the same
               // rethrow.
               JsonWrapper.access$getJson(JsonWrapper.this).put(key, value);
            } catch (Throwable e) {
               throw sneakyThrow(e);
            }
         }

         @Override
         public V getValue(Object thisRef, KProperty<?> property) {
            Intrinsics.checkNotNullParameter(property, "property");
            String key = name;
            if (key == null) {
               key = property.getName();
            }

            return (V)JsonWrapper.access$getOrThrow(JsonWrapper.this, key);
         }
      };
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
