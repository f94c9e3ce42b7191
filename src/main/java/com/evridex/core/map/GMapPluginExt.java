/*
 * Cordova plugin that streams the map's own-location updates to JavaScript subscriptions and
 * switches own-location click handling on or off. Each map id gets at most one
 * MyLocationChangeListener, which is installed on the map at the first subscription and kept in
 * listeners. Within a listener, subscriptions are keyed by id. initialize must run first, because
 * every map lookup goes through the plugin manager it stores. beforeRemoveMap detaches the
 * listener and sends each subscription a final Complete result.
 */
package com.evridex.core.map;

import android.location.Location;
import android.util.Log;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.annotations.Expose;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.google.maps.PluginMap;

import reporting.ErrorReporter;

import app.device.GsonProvider;

public class GMapPluginExt extends BaseCordovaPlugin {
  private static final String TAG = GMapPluginExt.class.getSimpleName();

  /**
   * Maps each map id to the single listener installed on that map; only beforeRemoveMap removes an
   * entry.
   */
  private Map<String, MyLocationChangeListener> listeners = new HashMap<>();
  public PluginManager pluginManager;

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
  protected void addMyLocationChangedListener(String mapId, String subscriptionId, CallbackContext callback) {
    // The map id doubles as the name under which the map plugin is registered.
    CordovaPlugin plugin = pluginManager.getPlugin(mapId);
    if (plugin == null) {
      callback.error("Map plugin not found");
      return;
    }

    MyLocationChangeListener listener = listeners.get(mapId);
    // Only the first subscription for a map installs a listener; later ones join the existing one.
    if (listener == null) {
      listener = new MyLocationChangeListener(mapId);
      PluginMap gMapPlugin = (PluginMap) plugin;
      gMapPlugin.map.setOnMyLocationChangeListener(listener);
      listeners.put(mapId, listener);
    }

    // Reusing a subscription id replaces its earlier callback.
    listener.addSubscription(subscriptionId, callback);
  }

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
  protected void beforeRemoveMap(String mapId, CallbackContext callback) {
    // The entry is removed first, so a later add for this map installs a fresh listener.
    MyLocationChangeListener listener = listeners.remove(mapId);
    if (listener == null) {
      // With no listener there is nothing to detach, so the removal still succeeds.
      callback.success();
      return;
    }

    CordovaPlugin plugin = pluginManager.getPlugin(mapId);
    // If the map plugin is already gone, only the subscriptions are completed.
    if (plugin != null) {
      PluginMap gMapPlugin = (PluginMap) plugin;
      gMapPlugin.map.setOnMyLocationChangeListener(null);
    }

    listener.clearSubscriptions();
    callback.success();
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    pluginManager = webView.getPluginManager();
  }

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
  protected void removeMyLocationChangedListener(String mapId, String subscriptionId, CallbackContext callback) {
    MyLocationChangeListener listener = listeners.get(mapId);
    // This fails only when the map has no listener; an unknown subscription id on a known map just
    // logs a warning and still succeeds.
    if (listener == null) {
      callback.error("No listener");
      return;
    }

    // The removed subscription receives "Complete".
    listener.removeSubscription(subscriptionId);
    callback.success();
  }

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
  protected void setMyLocationClickable(String mapId, boolean clicable, CallbackContext callback) {
    CordovaPlugin plugin = pluginManager.getPlugin(mapId);
    if (plugin == null) {
      callback.error("Map plugin not found");
      return;
    }

    PluginMap map = (PluginMap) plugin;
    if (clicable) {
      // The map plugin itself handles location clicks; null turns that handling off.
      map.map.setOnMyLocationClickListener(map);
    } else {
      map.map.setOnMyLocationClickListener(null);
    }
    callback.success();
  }

  /**
   * Snapshot of a Location holding latitude, longitude and fix time in milliseconds since the
   * epoch, sent to JavaScript as JSON.
   */
  private static class LocationSnapshot {
    @Expose public double lat;
    @Expose public double lng;
    @Expose public long time;

    public LocationSnapshot(Location location) {
      lat = location.getLatitude();
      lng = location.getLongitude();
      time = location.getTime();
    }

    /**
     * Serializes to a Gson string and parses that back into a JSONObject. On a parse error it
     * reports and returns an empty object, so the update is still sent.
     */
    public JSONObject toJsonObject() {
      try {
        return new JSONObject(GsonProvider.getGson().toJson(this));
      } catch (JSONException e) {
        ErrorReporter.getInstance().report(e);
        e.printStackTrace();
        return new JSONObject();
      }
    }
  }

  /**
   * Fans one map's location callbacks out to every subscribed Cordova callback.
   */
  private static class MyLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {
    private final Map<String, CallbackContext> subscriptions;
    public final String mapId;

    public MyLocationChangeListener(String mapId) {
      this.mapId = mapId;
      this.subscriptions = new HashMap<>();
    }

    private PluginResult createCompleteResult() {
      PluginResult res = new PluginResult(PluginResult.Status.OK, "Complete");
      // keepCallback false closes the subscription's JavaScript callback after this final result.
      res.setKeepCallback(false);
      return res;
    }

    private PluginResult createLocationResult(Location location) {
      PluginResult res = new PluginResult(
        PluginResult.Status.OK,
        new LocationSnapshot(location).toJsonObject()
      );
      // keepCallback true keeps the callback open for further updates.
      res.setKeepCallback(true);
      return res;
    }

    public void addSubscription(String subscriptionId, CallbackContext callback) {
      subscriptions.put(subscriptionId, callback);
    }

    public void clearSubscriptions() {
      Collection<CallbackContext> values = subscriptions.values();
      // Each subscription gets Complete before the map is emptied.
      for (CallbackContext subscription : values) {
        sendCompleteResult(subscription);
      }

      subscriptions.clear();
    }

    public void removeSubscription(String subscriptionId) {
      CallbackContext subscription = subscriptions.remove(subscriptionId);
      if (subscription == null) {
        Log.w(TAG, String.format("MyLocationChangeListener.remove: [%s] Subscription not found - %s", mapId, subscriptionId));
        return;
      }

      sendCompleteResult(subscription);
    }

    @Override
    public void onMyLocationChange(Location location) {
      // Skips building results when nobody is subscribed.
      if (subscriptions.size() == 0) return;

      Collection<CallbackContext> values = subscriptions.values();
      for (CallbackContext subscription : values) {
        // A fresh result is built for each subscription, so the location is serialized once per
        // subscriber.
        PluginResult res = createLocationResult(location);
        subscription.sendPluginResult(res);
      }
    }

    private void sendCompleteResult(CallbackContext subscription) {
      PluginResult res = createCompleteResult();
      subscription.sendPluginResult(res);
    }
  }
}
