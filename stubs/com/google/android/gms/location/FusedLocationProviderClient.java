// Stand-in for Play services' fused location client (a device service, not rebuilt), backed by
// Android's LocationManager: the newest last known fix, or the next fix of an enabled provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider has, or null; fails with SecurityException without permission. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * A fix of the GPS provider (or, for lower priorities or with GPS off, the network provider):
     * its last one when at most a minute old, else its next one, or null when none comes within
     * 30 s of the app's clock (Play services caps the request's duration); null at once when no
     * such provider is enabled. Cancelling stops the request.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            return Tasks.forResult(null);
        }
        try {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos() <= 60_000_000_000L) {
                return Tasks.forResult(last);
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        TaskCompletionSource<Location> source = cancellationToken == null
                ? new TaskCompletionSource<>() : new TaskCompletionSource<>(cancellationToken);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                source.trySetResult(location);
            }
        };
        try {
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            manager.removeUpdates(listener);
            source.trySetResult(null);
        }, 30_000);
        if (cancellationToken != null) {
            cancellationToken.onCanceledRequested(() -> manager.removeUpdates(listener));
        }
        return source.getTask();
    }
}
