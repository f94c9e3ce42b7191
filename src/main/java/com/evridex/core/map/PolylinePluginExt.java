/*
 * Cordova plugin that sets the stroke pattern of an existing polyline from JavaScript. The map is
 * found by id through the plugin manager stored in initialize, the polyline by id in that map's
 * object cache, and PatternParser converts the JSON pattern. A missing map, a missing cache entry
 * and a non-Polyline object all end in the same not-found error.
 */
package com.evridex.core.map;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;
import com.google.android.gms.maps.model.Polyline;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;

import plugin.google.maps.ObjectCache;
import plugin.google.maps.PluginMap;

public final class PolylinePluginExt extends BaseCordovaPlugin {
  private PluginManager pluginManager;

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
  private void setStrokePattern(String mapId, String polylineId, JSONArray pattern, CallbackContext callback) throws JSONException {
    PluginMap map = getMap(mapId);
    ObjectCache objects = map != null ? map.objects : null;
    Polyline polyline = null;
    Object object;
    if (objects != null) {
      object = objects.get(polylineId);
    } else {
      object = null;
    }

    // instanceof also rejects null, so a missing entry leaves polyline null.
    if (object instanceof Polyline) {
      polyline = (Polyline) object;
    }

    if (polyline == null) {
      callback.error("Polyline was not found");
      return;
    }

    polyline.setPattern(PatternParser.toPattern(pattern));
    callback.success();
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.pluginManager = webView.getPluginManager();
  }

  /**
   * Returns null both when no plugin has this id and when the plugin is not a map.
   */
  private PluginMap getMap(String mapId) {
    CordovaPlugin plugin = pluginManager.getPlugin(mapId);
    return plugin instanceof PluginMap ? (PluginMap) plugin : null;
  }
}
