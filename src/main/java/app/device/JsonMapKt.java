/*
 * Converts a JSONObject to a Map by serializing it to text and parsing that text with Gson; an
 * empty object still passes the blank check, because its text is {}.
 */
package app.device;

import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class JsonMapKt {
   public static final <T extends JSONObject> Map<String, Object> toMap(T $this$toMap) {
      Intrinsics.checkNotNullParameter($this$toMap, "<this>");
      String json = $this$toMap.toString();
      Intrinsics.checkNotNullExpressionValue(json, "this.toString()");
      return (new JsonString(json)).parseMap();
   }
}
