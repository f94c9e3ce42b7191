/*
 * Persists each geofence's last transition type and time as a JSON string in a private
 * SharedPreferences file, keyed by geofence id. put overwrites any earlier record, and get returns
 * null for unknown ids. remove and clear drop one record or all of them. Every write uses apply,
 * so it is saved asynchronously while later reads in the same process see it at once.
 */
package com.evridex.core.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.GsonProvider;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * Tracks the last known trigger status for each geofence.
 */
public class TriggerInfoStore {

    private final Context context;

    /**
     * Package-private, so instances come from within this package; GeofenceManager creates one and
     * shares it through getTriggerInfoStore.
     */
    TriggerInfoStore(Context context) {
        this.context = context;
    }

    public void clear() {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public TriggerInfo get(final String id) {
        SharedPreferences prefs = getPrefs(context);
        String json = prefs.getString(id, null); // null is default value
        if (json == null) {
            return null;
        }
        TriggerInfo match = TriggerInfo.fromJson(json);
        return match;
    }

    public void remove(String id) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(id);
        editor.apply();
    }

    public void put(String id, int triggerType, long triggerTime) {
        // Every put replaces the whole record; e.g. put("a", 1, 5000) stores triggerType 1 and
        // triggerTime 5000 under key a.
        TriggerInfo info = new TriggerInfo();
        info.triggerTime = triggerTime;
        info.triggerType = triggerType;
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(id, info.toJson());
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Geofence_TriggerInfo", Context.MODE_PRIVATE);
    }

    public static class TriggerInfo {
        @Expose
        public int triggerType;

        @Expose
        public long triggerTime;

        /**
         * A null JSON string maps to null without reaching Gson.
         */
        public static TriggerInfo fromJson(String json) {
            if (json == null) {
                return null;
            }
            Gson gson = GsonProvider.getGson();
            TriggerInfo match = gson.fromJson(json, TriggerInfo.class);
            return match;
        }

        public String toJson() {
            Gson gson = GsonProvider.getGson();
            String str = gson.toJson(this);
            return str;
        }
    }
}
