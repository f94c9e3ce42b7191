/*
 * Keeps one process-wide manager that combines three things: the geofence registration source
 * (geofencer), the persisted GeofenceStore and the TriggerInfoStore of last transitions. All three
 * are built from the first Context passed to getInstance. getAccuracyMode turns the user's places
 * setting into an AccuracyMode. reloadGeofencesFromStorage re-registers every stored geofence,
 * picking each one's trigger from its last recorded transition. remove and removeAll unregister
 * geofences and also drop their trigger records, so stale transition state does not steer later
 * reloads.
 */
package com.evridex.core.geofence;

import geofencing.Geofence;
import geofencing.LastKnownLocationSource;
import geofencing.GeofenceStore;

import android.content.Context;
import android.util.Log;

import app.userdata.PlacesSettings;
import app.userdata.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.cordova.CallbackContext;

/**
 * - Has a helper function to get geofencer accuracy based on user's preferences
 * - Has a helper function to reload geofences. Reloading creates new geofences based on previous state
 *   from TriggerInfoStore.
 */
public class GeofenceManager {

    public enum AccuracyMode {
        Battery, Balanced, High
    }

    public final LastKnownLocationSource geofencer;
    public final GeofenceStore store;

    private final Context context;
    private final TriggerInfoStore triggerInfoStore;

    private static GeofenceManager instance;

    private GeofenceManager(Context context) {
        this.context = context;
        geofencer = new LastKnownLocationSource(context);
        store = new GeofenceStore(context);
        triggerInfoStore = new TriggerInfoStore(context);
    }

    /**
     * Creates the single instance lazily. Later calls ignore their context argument and return the
     * first instance, so that Context lives as long as the process; callers in this package pass
     * an application context.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /**
     * Matches the stored string exactly, so any other spelling or case, e.g. "High", falls through
     * to the warning and yields Balanced. A null mode would throw from the string switch.
     */
    public AccuracyMode getAccuracyMode() {
        UserSettings settings = UserSettings.forCurrentUser(context);
        Objects.requireNonNull(settings);
        PlacesSettings placesSettings = settings.getPlacesSettings();
        String mode = placesSettings.AccuracyMode;
        switch (mode) {
            case "high": return AccuracyMode.High;
            case "balanced": return AccuracyMode.Balanced;
            case "battery": return AccuracyMode.Battery;
        }

        String warnMsg = String.format("Unknown accuracy mode - %s", mode);
        Log.w("GeofenceManager", warnMsg);
        return AccuracyMode.Balanced;
    }

    /**
     * Re-registers one stored geofence with the given trigger value, passing a null callback so no
     * result is reported. TransitionFilter calls this with trigger 0.
     */
    public void reloadGeofence(String id, int trigger) {
        Geofence geofence = store.get(id);
        List<Geofence> list = Collections.singletonList(geofence);
        geofencer.add(list, null, trigger);
    }

    public void reloadGeofencesFromStorage() {
        List<Geofence> geofences = store.getAll();

        // group geofences by their last stored trigger type
        List<Geofence> listOut = new ArrayList<>();
        List<Geofence> listIn = new ArrayList<>();
        List<Geofence> listNoState = new ArrayList<>();
        // A stored triggerType of 1 goes to listIn and is re-added with trigger 2. Any other
        // stored type goes to listOut and is re-added with trigger 1, and geofences with no record
        // get trigger 0. E.g. a geofence last recorded as type 2 is re-added with trigger 1.
        for (Geofence geofence : geofences) {
            TriggerInfoStore.TriggerInfo prevInfo = triggerInfoStore.get(geofence.id);
            if (prevInfo == null) {
                listNoState.add(geofence);
            } else if (prevInfo.triggerType == 1) {
                // previously triggered IN
                listIn.add(geofence);
            } else {
                listOut.add(geofence);
            }
        }

        // Each group is added only when non-empty, with one add call per trigger value.
        if (listOut.size() > 0)  {
            final int trigger = 1;
            geofencer.add(listOut, null, trigger);
        }

        if (listIn.size() > 0)  {
            final int trigger = 2;
            geofencer.add(listIn, null, trigger);
        }

        if (listNoState.size() > 0)  {
            // no stored state for these geofences
            final int trigger = 0;
            geofencer.add(listNoState, null, trigger);
        }
    }

    /**
     * Clears every trigger record along with unregistering, so no stale transition state survives
     * to choose a trigger in a later reload.
     */
    public void removeAll(CallbackContext callbackContext) {
        geofencer.removeAll(callbackContext);
        triggerInfoStore.clear();
    }

    /**
     * Also drops each id's trigger record; an id with no record makes its remove call a no-op.
     */
    public void remove(List<String> geofenceIds, CallbackContext callbackContext) {
        geofencer.remove(geofenceIds, callbackContext);
        for (String id : geofenceIds) {
            triggerInfoStore.remove(id);
        }
    }

    public TriggerInfoStore getTriggerInfoStore() {
        return triggerInfoStore;
    }

    /**
     * Checks only the persisted store, not live registrations, and is true exactly when store.get
     * returns non-null.
     */
    public boolean isWatched(String geofenceId) {
        Geofence geofence = store.get(geofenceId);
        return geofence == null ? false : true;
    }
}
