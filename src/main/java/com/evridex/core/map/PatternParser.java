/*
 * Turns a JSON array of type/length objects into Google Maps PatternItems for polyline strokes. A
 * missing or unknown type falls back to a dot and logs an error, and a missing length defaults to
 * 3.0.
 */
package com.evridex.core.map;

import android.util.Log;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PatternParser {
  private static final String TAG = PolylinePluginExt.class.getSimpleName();

  private static final List<PatternItem> parsePattern(JSONArray pattern) throws JSONException {
    List<PatternItem> patternItems = new ArrayList<>();
    for (int i = 0, m = pattern.length(); i < m; i++) {
      // getJSONObject throws JSONException if an entry is not an object, which ends the whole
      // parse.
      JSONObject item = pattern.getJSONObject(i);
      String type = item.optString("type");
      // The length is ignored for dots; for example, an entry of type gap with no length gives
      // Gap(3.0).
      float length = (float) item.optDouble("length", 3.0);
      PatternItem patternItem;
      if (type != null) switch (type) {
        case "dot":
          patternItem = new Dot();
          break;
        case "dash":
          patternItem = new Dash(length);
          break;
        case "gap":
          patternItem = new Gap(length);
          break;
        default:
          Log.e(TAG, "Unknown pattern type - " + type);
          patternItem = new Dot();
          break;
      } else {
        Log.e(TAG, "Unknown pattern type - " + type);
        patternItem = new Dot();
      }
      patternItems.add(patternItem);
    }
    return patternItems;
  }

  /**
   * Public wrapper that returns the parsed items as a raw List.
   */
  public static final List toPattern(JSONArray array) throws JSONException {
    return PatternParser.parsePattern(array);
  }
}
