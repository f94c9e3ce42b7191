/*
 * Decides whether a geofence transition should be ignored by running three validators in a fixed
 * order: old, repeating, then accuracy. The first validator whose isValid returns true supplies
 * the ignore reason. If that validator needsLocation, the geofence's trigger record is rewritten
 * with the current time, and the geofence is re-registered through GeofenceManager with trigger 0.
 */
package com.evridex.core.geofence;

import geofencing.Geofence;

import android.content.Context;
import android.location.Location;

import app.geofence.validator.AccuracyValidator;
import app.geofence.validator.LocationValidator;
import app.geofence.validator.OldTransitionValidator;
import app.geofence.validator.RepeatingTransitionValidator;

import java.util.ArrayList;
import java.util.List;

public class TransitionFilter {

    private final GeofenceManager geofenceManager;
    private List<LocationValidator> filters = new ArrayList();

    public TransitionFilter(Context context) {
        filters.add(new OldTransitionValidator(context));
        filters.add(new RepeatingTransitionValidator(context));
        filters.add(new AccuracyValidator(context));
        geofenceManager = GeofenceManager.getInstance(context);
    }

    /**
     * With no stored record, the result is the opposite of the incoming transition: transitionType
     * 1 gives 2, and any other value gives 1.
     */
    private int getTriggerType(Geofence geofenceObj) {
        TriggerInfoStore.TriggerInfo info = getTriggerInfo(geofenceObj.id);
        if (info != null) {
            return info.triggerType;
        }
        // no stored state: assume the opposite of the current transition
        if (geofenceObj.transitionType == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Stores the chosen trigger type with eventTime first, then re-registers, so the record is
     * already written when the geofence is added again.
     */
    private void refreshStatus(Geofence geofence, long eventTime) {
        int trigger = getTriggerType(geofence);
        updateStatus(geofence, trigger, eventTime);
        reloadGeofence(geofence);
    }

    private void reloadGeofence(Geofence geofence) {
        geofenceManager.reloadGeofence(geofence.id, 0);
    }

    private void updateStatus(Geofence geofence, int triggerType, long eventTime) {
        TriggerInfoStore store = geofenceManager.getTriggerInfoStore();
        store.put(geofence.id, triggerType, eventTime);
    }

    /**
     * Returns null when no validator matches, which TransitionHandler reads as accept. Once one
     * validator matches, the later ones are not consulted.
     */
    public String checkIgnoreReason(Geofence geofence, Location location) {
        for (LocationValidator filter: filters) {
            boolean shouldReject = filter.isValid(geofence, location);
            if (shouldReject) {
                String reason = filter.getReason();
                if (filter.needsLocation()) {
                    refreshStatus(geofence, System.currentTimeMillis());
                }

                return reason;
            }
        }

        return null;
    }

    private TriggerInfoStore.TriggerInfo getTriggerInfo(final String geofenceId) {
        TriggerInfoStore store = geofenceManager.getTriggerInfoStore();
        TriggerInfoStore.TriggerInfo match = store.get(geofenceId);
        return match;
    }
}
