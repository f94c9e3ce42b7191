/*
 * Wraps non-blank JSON text and converts it on demand to a Gson-parsed map or to an org.json
 * JSONObject. Blank input is rejected: the constructor throws, while fromString and
 * Companion.create return null.
 */
package app.device;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class JsonString {
   private final String jsonString;
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

   public final String getJsonString() {
      return this.jsonString;
   }

   public JsonString(String jsonString) {
      Intrinsics.checkNotNullParameter(jsonString, "jsonString");
      this.jsonString = jsonString;
      // Blank covers both empty and whitespace-only text.
      if (StringsKt.isBlank(jsonString)) {
         throw new IllegalArgumentException("Json string can not be blank");
      }
   }

   public final Map<String, Object> parseMap() {
      Type mapType = (new TypeToken<HashMap<String, Object>>() {
      }).getType();
      Object map = (new Gson()).fromJson(this.jsonString, mapType);
      Intrinsics.checkNotNullExpressionValue(map, "Gson().fromJson(this.jsonString, mapType)");
      return (Map<String, Object>)map;
   }

   /**
    * Throws JSONException when the text is not a JSON object, e.g. a bare array.
    */
   public final JSONObject toJsonObject() throws JSONException {
      return new JSONObject(this.jsonString);
   }

   @Override
   public String toString() {
      return this.jsonString;
   }

   public static JsonString fromString(String json) {
      return Companion.create(json);
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Factory that returns null instead of throwing for input that is null or blank.
       */
      public final JsonString create(String json) {
         if (json == null || StringsKt.isBlank(json)) {
            return null;
         }

         return new JsonString(json);
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
