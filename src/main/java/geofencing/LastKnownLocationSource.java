package geofencing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.GsonProvider;
import app.device.PendingIntentFlags;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;

/**
 * The geofencer: registers and removes the place geofences with Play services' geofencing client
 * and keeps them in the store. Play services reports a transition to {@link EventReceiver}, which
 * hands it on to the app's transition receiver (action {@link #TRANSITION_ACTION}) with the extras
 * "transitionData" (JSON Geofence[]), "triggerLocation" (Location) or "error".
 * A null callback reports nothing.
 */
public class LastKnownLocationSource {
    public static final String TRANSITION_ACTION = "com.evridex.personal_safety.GEOFENCE_TRANSITION";

    private final Context context;
    private final GeofenceStore store;
    private final GeofencingClient client;

    public LastKnownLocationSource(Context context) {
        this.context = context;
        store = new GeofenceStore(context);
        client = LocationServices.getGeofencingClient(context);
    }

    public void add(List<Geofence> geofences, CallbackContext callbackContext, int initialTrigger) {
        if (geofences.isEmpty()) {
            success(callbackContext);
            return;
        }
        GeofencingRequest.Builder request = new GeofencingRequest.Builder().setInitialTrigger(initialTrigger);
        for (Geofence geofence : geofences) {
            request.addGeofence(new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(geofence.id)
                .setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius)
                .setTransitionTypes(geofence.transitionType)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .build());
        }
        // Stored at once, so a removal that comes before the registration answers is not undone
        for (Geofence geofence : geofences) {
            store.put(geofence);
        }
        try {
            client.addGeofences(request.build(), getTransitionIntent())
                .addOnSuccessListener(unused -> success(callbackContext))
                .addOnFailureListener(e -> error(callbackContext, e));
        } catch (SecurityException e) {
            error(callbackContext, e);
        }
    }

    public List<Geofence> getAll() {
        return store.getAll();
    }

    public void remove(List<String> ids, CallbackContext callbackContext) {
        client.removeGeofences(ids);
        for (String id : ids) {
            store.remove(id);
        }
        success(callbackContext);
    }

    public void removeAll(CallbackContext callbackContext) {
        client.removeGeofences(getTransitionIntent());
        store.clear();
        success(callbackContext);
    }

    private PendingIntent getTransitionIntent() {
        Intent intent = new Intent(context, EventReceiver.class);
        // Mutable: Play services adds the event to it.
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentFlags.getMutableFlag());
    }

    private static void success(CallbackContext callbackContext) {
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    private static void error(CallbackContext callbackContext, Exception e) {
        if (callbackContext != null) {
            callbackContext.error(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Receives Play services' geofencing events and hands them on as the app's transition intent.
     * Each triggering geofence is sent as stored, with the transition that happened.
     */
    public static class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null) {
                return;
            }
            Intent transition = new Intent(TRANSITION_ACTION).setPackage(context.getPackageName());
            if (event.hasError()) {
                transition.putExtra("error", "Geofencing error " + event.getErrorCode());
            } else {
                GeofenceStore store = new GeofenceStore(context);
                List<Geofence> geofences = new ArrayList<>();
                for (com.google.android.gms.location.Geofence triggering : event.getTriggeringGeofences()) {
                    Geofence geofence = store.get(triggering.getRequestId());
                    if (geofence != null) {
                        geofence.transitionType = event.getGeofenceTransition();
                        geofences.add(geofence);
                    }
                }
                transition.putExtra("transitionData", GsonProvider.getGson().toJson(geofences));
                transition.putExtra("triggerLocation", event.getTriggeringLocation());
            }
            context.sendBroadcast(transition);
        }
    }
}
