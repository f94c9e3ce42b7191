// Stand-in for Play services' geofencing client (a device service, not rebuilt), backed by
// Android's LocationManager: it keeps the app's registered regions, follows the GPS provider's
// fixes and fires a region's PendingIntent with a GeofencingEvent when the device enters or
// leaves it, and at registration as the request's initial trigger asks. Needs fine location.
package com.google.android.gms.location;

import android.Manifest;
import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Region> regions = new LinkedHashMap<>();
    private static Object app;
    private static LocationListener listener;
    private final Context context;

    private static final class Region {
        final Geofence geofence;
        final PendingIntent intent;
        Boolean inside;

        Region(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (regions) {
            // Registrations belong to the running app (under Robolectric: to each Application).
            if (app != ActivityThread.currentApplication()) {
                app = ActivityThread.currentApplication();
                regions.clear();
                listener = null;
            }
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Initial triggers use only the GPS provider's last known fix; with none, a region gets no
        // initial event, while Play services draws on its fused location.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        List<String> ids = new ArrayList<>();
        synchronized (regions) {
            // No cap on the count here; Play services refuses more than 100 geofences per app.
            for (Geofence geofence : request.geofences) {
                Region region = new Region(geofence, pendingIntent);
                regions.put(geofence.requestId, region);
                ids.add(geofence.requestId);
                if (last != null) {
                    region.inside = isInside(geofence, last);
                    int transition = region.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((request.initialTrigger & transition) != 0) {
                        fire(region, transition, last);
                    }
                }
            }
            if (listener == null) {
                listener = this::onLocation;
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
        Log.i("GeofencingClient", "added " + ids + ", initial trigger " + request.initialTrigger);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (regions) {
            regions.keySet().removeAll(requestIds);
        }
        Log.i("GeofencingClient", "removed " + requestIds);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (regions) {
            regions.values().removeIf(region -> region.intent.equals(pendingIntent));
        }
        Log.i("GeofencingClient", "removed all of " + pendingIntent);
        return Tasks.forResult(null);
    }

    private void onLocation(Location location) {
        synchronized (regions) {
            for (Region region : regions.values()) {
                boolean inside = isInside(region.geofence, location);
                if (region.inside != null && region.inside != inside) {
                    fire(region, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location);
                }
                region.inside = inside;
            }
        }
    }

    private static boolean isInside(Geofence geofence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= geofence.radius;
    }

    private void fire(Region region, int transition, Location location) {
        // Dwell (4) is never sent here, so a region with only that type gets no events; Play
        // services reports dwell after the loitering delay.
        if ((region.geofence.transitionTypes & transition) == 0) {
            return;
        }
        // Each event carries one region; Play services may list several triggered geofences in one
        // event.
        Intent event = new Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
            .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, new ArrayList<>(Collections.singletonList(region.geofence.requestId)))
            .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            region.intent.send(context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            Log.w("GeofencingClient", "PendingIntent cancelled", e);
        }
    }
}
