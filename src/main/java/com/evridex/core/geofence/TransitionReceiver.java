/*
 * Receives geofence transition broadcasts and fans each one out to TransitionHandler, starting one
 * service intent per geofence in the event. It stops on null intents, intents with no extras,
 * intents carrying an error string and intents missing transitionData, reporting each case to
 * ErrorReporter. A missing trigger location is reported but does not stop processing. The receive
 * time is captured once per broadcast and copied into every handler intent.
 */
package com.evridex.core.geofence;

import geofencing.Geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import app.device.BackgroundServiceUtil;
import app.device.GsonProvider;
import app.device.IntentExtrasKt;
import reporting.ErrorReporter;

public class TransitionReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive before startTransitionHandlers reads it, so all handler intents from one
     * broadcast carry the same timestamp.
     */
    private long receivedTime;

    private void reportError(String errorMessage) {
        Log.e("TransitionReceiver", errorMessage);
        ErrorReporter.getInstance().reportException(new Exception(errorMessage));
    }

    /**
     * Only logs and reports whether the intent or its extras was null; the caller still has to
     * return on its own.
     */
    private void reportNullExtras(Intent intent) {
        if (intent == null) {
            String msg = "Intent was null";
            Log.e("TransitionReceiver", msg);
            ErrorReporter.getInstance().reportException(new Exception(msg));
            return;
        }

        else if (intent.getExtras() == null) {
            String msg = "Intent.extras was null";
            Log.e("TransitionReceiver", msg);
            ErrorReporter.getInstance().reportException(new Exception(msg));
        }
    }

    private void startTransitionHandlers(Context context, String transitionData, Location triggerLocation) {
        // one transition intent can correspond to multiple geofences. start handler for each geofence
        Geofence[] geofences = GsonProvider.getGson().fromJson(transitionData, Geofence[].class);
        for(Geofence geofence : geofences) {
            final Intent transitionIntent = new Intent(context, TransitionHandler.class);
            transitionIntent.putExtra("geoNotification", GsonProvider.getGson().toJson(geofence));
            transitionIntent.putExtra("receivedTime", receivedTime);

            if (triggerLocation != null) {
                transitionIntent.putExtra("triggeringLocation", triggerLocation);
            }

            // Each handler is started from the application context passed in by onReceive.
            BackgroundServiceUtil.startServiceSafely(context, transitionIntent, "Places Transition Handler");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null ) {
            reportNullExtras(null); // error logging only
            return;
        }

        if (intent.getExtras() == null) {
            reportNullExtras(intent); // error logging only
            return;
        }

        receivedTime = System.currentTimeMillis();

        final String errorKey = "error";
        String errorMessage = intent.getStringExtra(errorKey);
        // An error extra ends handling before transitionData is read, so an intent that carries
        // both is never dispatched.
        if (errorMessage != null) {
            reportError(errorMessage);
            return;
        }

        final String transitionDataKey = "transitionData";
        final String transitionData = intent.getStringExtra(transitionDataKey);

        Bundle bundle = intent.getExtras();
        final String triggerLocationKey = "triggerLocation";
        Location triggerLocation = bundle.getParcelable(triggerLocationKey);

        if (triggerLocation == null) {
            String errorMsg = "Missing triggering location";
            Log.w("TransitionReceiver", errorMsg);
            // Reported as an Error rather than an Exception. Handlers then run without a
            // triggering location, and TransitionHandler falls back to receivedTime for the
            // trigger time.
            ErrorReporter.getInstance().reportException(new Error(errorMsg));
        }

        if (transitionData == null) {
            String errorMsg = String.format("Invalid intent. Missing %s", transitionDataKey);
            Log.e("TransitionReceiver", errorMsg);
            // Attaches a description of all the intent's extras to the report, for diagnosing the
            // malformed intent.
            String diagnosticInfo = IntentExtrasKt.describeExtras(intent);
            String reportMsg = String.format("Invalid transitionIntent. %s", diagnosticInfo);
            ErrorReporter.getInstance().reportMessage(reportMsg);
            ErrorReporter.getInstance().reportException(new Exception(errorMsg));
            return;
        }

        Context appContext = context.getApplicationContext();
        startTransitionHandlers(appContext, transitionData, triggerLocation);
    }
}
