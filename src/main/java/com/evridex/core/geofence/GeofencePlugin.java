/*
 * Exposes geofence add, list, check and remove operations to the Cordova web layer, delegating
 * each one to the shared GeofenceManager. initialize must run first: it obtains the manager from
 * the application context and triggers ReloadDispatcher.reload. Every @CordovaMethod dereferences
 * geofenceManager, so none can work before initialize.
 */
package com.evridex.core.geofence;

import geofencing.Geofence;

import android.content.Context;

import app.device.GsonProvider;

import by.chemerisuk.cordova.support.CordovaMethod;

import com.evridex.core.geofence.reload.ReloadDispatcher;
import com.evridex.core.util.cordova.BaseCordovaPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class GeofencePlugin extends BaseCordovaPlugin {

    private GeofenceManager geofenceManager;

    /**
     * Parses each array element as a Geofence and skips elements whose parse returns null. All
     * remaining geofences go to a single add call with the caller's initialTrigger and callback.
     * An element that is not a JSON object makes optJSONObject return null, and toString then
     * throws.
     */
    @CordovaMethod
    protected void addOrUpdate(JSONArray geoNotifications, int initialTrigger, CallbackContext callbackContext) {
        List<Geofence> list = new ArrayList();
        for(int i=0; i < geoNotifications.length(); i++) {
            Geofence geofence = Geofence.fromJson(geoNotifications.optJSONObject(i).toString());
            if (geofence != null) {
                list.add(geofence);
            }
        }
        geofenceManager.geofencer.add(list, callbackContext, initialTrigger);
    }

    @CordovaMethod
    protected void getWatched(CallbackContext callbackContext) {
        // Lists whatever geofencer reports, serialized with the shared Gson instance.
        List<Geofence> geofences = geofenceManager.geofencer.getAll();
        callbackContext.success(GsonProvider.getGson().toJson(geofences));

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Context context = this.cordova.getActivity().getApplicationContext();

        geofenceManager = GeofenceManager.getInstance(context);

        ReloadDispatcher.reload(context);
    }

    @CordovaMethod
    protected void isWatched(String id, CallbackContext callbackContext) {
        // Answers from the persisted store through GeofenceManager.isWatched, returning a boolean
        // plugin result.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, geofenceManager.isWatched(id)));
    }

    @CordovaMethod
    protected void remove(String id, CallbackContext callbackContext) {
        final List<String> removeList = Collections.singletonList(id);
        geofenceManager.remove(removeList, callbackContext);
    }

    @CordovaMethod
    protected void removeAll(CallbackContext callbackContext) {
        geofenceManager.removeAll(callbackContext);
    }
}
