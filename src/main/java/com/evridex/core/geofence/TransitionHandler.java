/*
 * Processes one geofence transition per intent sent by TransitionReceiver. It decodes the geofence
 * and requires both a signed-in user and a matching Place, removing the geofence otherwise. It
 * then works out who should be notified and runs TransitionFilter to decide whether to ignore the
 * event. Accepted transitions are recorded in TriggerInfoStore and handed to
 * TransitionNotificationSender. When debug notifications are enabled, a local notice summarising
 * the decision is shown whether or not the event is ignored. On Android O and later, the service
 * enters the foreground before filtering.
 */
package com.evridex.core.geofence;

import geofencing.Geofence;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.device.AuthUtil;
import app.device.LocationUtil;
import app.device.NotificationHelper;
import app.userdata.Contact;
import app.userdata.Notifier;
import app.userdata.PlacesSettings;
import app.userdata.Place;
import app.userdata.UserSettings;
import results.LocationResults;
import reporting.ErrorReporter;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class TransitionHandler extends IntentService {

    /**
     * Application context assigned in onCreate; every helper uses it, so none may run before
     * onCreate.
     */
    private Context context;
    private GeofenceManager geofenceManager;

    public TransitionHandler() {
        super("Geofence-TransitionHandler");
    }

    /**
     * Used when the place notifies all contacts. Returns an empty array if the place doesn't
     * notify for this transition type or the user has no contacts. Contacts with an empty
     * getBaxtaId are skipped.
     */
    private String[] getContactRecipients(Place place, Geofence geofence, UserSettings userSettings) {
        if (!place.shouldNotify(geofence.transitionType)) {
            return new String[0];
        }

        Contact[] contacts = userSettings.getContacts();
        if (contacts.length == 0) {
            return new String[0];
        }

        List<String> list = new ArrayList<>();
        for(Contact contact : contacts) {
            if (contact.getBaxtaId().length() > 0) {
                list.add(contact.getBaxtaId());
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * Collects the id of every notifier on the place whose isTriggered accepts this transition
     * type. The result may be empty, and duplicate notifiers give duplicate ids.
     */
    private String[] getNotifierRecipients(Place place, Geofence geofence) {
        List<String> recipients = new ArrayList<>();
        for (Notifier notifier : place.notifiers) {
            if (notifier.isTriggered(geofence.transitionType)) {
                recipients.add(notifier.baxtaId);
            }
        }
        return recipients.toArray(new String[0]);
    }

    /**
     * notifyAll selects all of the user's contacts, subject to place.shouldNotify; otherwise only
     * the place's own notifiers are used. Either way, the array may be empty.
     */
    private String[] getRecipients(Place place, Geofence geofence, UserSettings userSettings) {
        if (place.notifyAll) {
            return getContactRecipients(place, geofence, userSettings);
        }

        return getNotifierRecipients(place, geofence);
    }

    /**
     * A missing place means the user's settings have no place for this geofence id. The case is
     * reported, and the geofence and its trigger record are removed before returning false.
     */
    private boolean checkPlaceExists(Place place, Geofence geofence) {
        if (place != null) {
            return true;
        }

        final String template = "[%s] %s";
        String reason = "Can not find corresponding place for the triggering geofence";
        String error = String.format(template, geofence.id, reason);

        Log.e("TransitionHandler", error);

        ErrorReporter.getInstance().addBreadcrumb("triggerGeofence", geofence.id);
        ErrorReporter.getInstance().reportException(new Exception(reason));
        removeGeofence(geofence.id);
        return false;
    }

    /**
     * UserSettings.forUser needs a user id, so without one the geofence is reported and
     * unregistered, and the caller stops on false.
     */
    private boolean checkUserLoggedIn(String currUser, Geofence geofence) {
        if (currUser != null) {
            return true;
        }

        String reason = "Transition occurred without a logged in user";
        Log.e("TransitionHandler", reason);

        ErrorReporter.getInstance().setContext(context);
        ErrorReporter.getInstance().reportException(new Exception(reason));

        removeGeofence(geofence.id);
        return false;
    }

    /**
     * Skipped below Android O. Each call uses a random notification id from NotificationHelper.
     */
    private void startForegroundNotice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final String title = "Validating place transition";
        final String description = "";
        final Notification notification = NotificationHelper.createForegroundNotification(context, title, description);
        final int notificationId = NotificationHelper.randomNotificationId();

        startForeground(notificationId, notification);
    }

    private void sendTransitionNotification(
        String currUser,
        String[] recipients,
        Place place,
        boolean isPrimaryPlace,
        String geofenceId,
        int transitionType,
        String provider,
        boolean locationEnabled,
        Location triggeringLocation
    ) {
        // The location is sent only as latitude, longitude and fix time; it stays null when no
        // triggering location arrived.
        TransitionNotificationSender.Args.TriggerLocation jsonLocation = null;
        if (triggeringLocation != null) {
            double lat = triggeringLocation.getLatitude();
            double lng = triggeringLocation.getLongitude();
            long unixMs = triggeringLocation.getTime();
            jsonLocation = new TransitionNotificationSender.Args.TriggerLocation(lat, lng, unixMs);
        }

        // Arrays.asList wraps the recipient array without copying it; isPrimaryPlace is computed
        // by the caller.
        TransitionNotificationSender.Args args = new TransitionNotificationSender.Args(
            currUser,
            Arrays.asList(recipients),
            place.toJson(),
            isPrimaryPlace,
            geofenceId,
            transitionType,
            provider,
            locationEnabled,
            jsonLocation
        );

        TransitionNotificationSender.enqueue(context, args);
    }

    /**
     * When no triggering location came with the event, a GPS fix is requested with 10_000 for both
     * accuracy and freshness arguments. If that yields nothing, requireNonNull throws, and
     * onHandleIntent catches and logs the exception.
     */
    private void showDebugNotification(
            Place place,
            Geofence geofence,
            Location location,
            boolean isLocationServiceEnabled,
            String rejectReason,
            String[] notifyList)
    {
        boolean isTriggerLocation = true;
        if (location == null) {
            isTriggerLocation = false;
            final int accuracyMs = 10_000;
            final int freshnessMs = 10_000;
            location = LocationResults.extractLocation(LocationUtil.getGpsLocation(context, accuracyMs, freshnessMs));
        }
        Objects.requireNonNull(location);

        final String provider = location.getProvider();
        final double accuracy = location.getAccuracy();
        String address;
        // A geocoding failure does not abort the notice: the exception message is shown where the
        // address would go.
        try {
            final String coordinateText = String.format("lat: %s, lng: %s", location.getLatitude(), location.getLongitude());
            address = LocationUtil.getAddressLine(context, location, coordinateText);
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            Log.e("TransitionHandler", "Unable to geocode location", e);
            address = errorMsg;
        }

        final Date date = new Date(location.getTime());
        final DateFormat f = new SimpleDateFormat("MMM dd, h:mm a");
        final String ts = f.format(date);

        final String title;
        {
            final String template = "[%s] %s - %s";
            final String transitionName = geofence.getDescription();
            title = String.format(template, provider, place.name, transitionName);
        }

        final String body;
        {
            final String template = "Ignore reason: %s\n" +
                    "Is trigger data: %s\n" +
                    "Is GPS enabled: %s\n" +
                    "# notifiers: %s\n" +
                    "Acc: %s, Time: %s\n" +
                    "%s";
            // A null reject reason means the transition was accepted, and it is shown as N/A.
            final String ignoreReason = StringUtils.defaultString(rejectReason, "N/A");
            final int notifyCount = notifyList.length;
            body = String.format(template, ignoreReason, isTriggerLocation, isLocationServiceEnabled, notifyCount, accuracy, ts, address);
        }

        NotificationHelper.showPushNotification(context, title, body);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        geofenceManager = GeofenceManager.getInstance(context);
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground state entered by startForegroundNotice before the service is torn
        // down.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String messageKey = "geoNotification";
        String json = intent.getStringExtra(messageKey);
        // The geoNotification extra holds one Geofence as JSON, written by TransitionReceiver; if
        // parsing returns null, requireNonNull ends the handling by throwing.
        final Geofence geofence = Geofence.fromJson(json);
        Objects.requireNonNull(geofence);

        // Gets the current signed in user
        String currUser = AuthUtil.getCurrentUserId();
        if (!checkUserLoggedIn(currUser, geofence)) {
            return;
        }

        ErrorReporter.getInstance().setUser(currUser);
        UserSettings userSettings = UserSettings.forUser(context, currUser);
        Objects.requireNonNull(userSettings);

        // Places are looked up by geofence id, so a geofence id doubles as its place's id.
        Place place = userSettings.getPlace(geofence.id);
        if (!checkPlaceExists(place, geofence)) {
            return;
        }

        PlacesSettings settings = userSettings.getPlacesSettings();
        String[] recipients = getRecipients(place, geofence, userSettings);
        // With no recipients, processing continues only so the debug notice can be shown. The
        // transition is then still filtered, and if accepted it is recorded and sent with an empty
        // recipient list.
        if (recipients.length == 0 &&  !settings.ShowDebugNotifications) {
            // nothing to do for the place
            return;
        }

        // Falls back to the current time if no receivedTime extra is attached.
        long receivedTime = intent.getLongExtra("receivedTime", System.currentTimeMillis());

        Bundle bundle = intent.getExtras();
        Objects.requireNonNull(bundle);
        final String triggerExtra = "triggeringLocation";
        Location triggerLocation = bundle.getParcelable(triggerExtra);

        final String provider = triggerLocation != null ? triggerLocation.getProvider() : "N/A";

        // Called before any filtering, debug notice or location lookups below.
        startForegroundNotice();

        TransitionFilter filter = new TransitionFilter(context);
        final String rejectReason = filter.checkIgnoreReason(geofence, triggerLocation);
        final boolean shouldIgnore = (rejectReason != null);
        final boolean locationEnabled = LocationUtil.isGpsEnabled(context);
        if (settings.ShowDebugNotifications) {
            // A failure in the debug notice is logged and never stops the transition from being
            // processed.
            try {
                showDebugNotification(place, geofence, triggerLocation, locationEnabled, rejectReason, recipients);
            } catch (Exception e) {
                final String template = "[%s] FAILED to show debug notification";
                String msg = String.format(template, geofence.id);
                Log.e("TransitionHandler", msg, e);
            }
        }

        // An ignored transition leaves TriggerInfoStore untouched here. Only a validator with
        // needsLocation has already rewritten the record inside the filter.
        if (shouldIgnore) {
            {
                final String template = "[%s] Ignoring %s transition - %s";
                final String transition = geofence.getDescription();
                String msg = String.format(template, geofence.id, transition, rejectReason);
                Log.i("TransitionHandler", msg);
            }
            return;
        }

        // prefer the trigger location's time over the time the intent was received
        long triggerTime = (triggerLocation == null) ? receivedTime : triggerLocation.getTime();

        TriggerInfoStore triggerInfoStore = geofenceManager.getTriggerInfoStore();
        // The recorded type is what reloadGeofencesFromStorage and TransitionFilter.getTriggerType
        // later read to choose triggers.
        triggerInfoStore.put(geofence.id, geofence.transitionType, triggerTime);

        // isPrimaryPlace is true only when a primary place is set and its id equals this
        // geofence's id.
        sendTransitionNotification(
            currUser,
            recipients,
            place,
            settings.getPrimaryPlace() != null && settings.getPrimaryPlace().id.equals(geofence.id),
            geofence.id,
            geofence.transitionType,
            provider,
            locationEnabled,
            triggerLocation
        );
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Passes a null callback, so the removal result goes unreported; this also deletes the
     * geofence's trigger record.
     */
    private void removeGeofence(final String geofenceId) {
        geofenceManager.remove(Collections.singletonList(geofenceId), null);
    }
}
