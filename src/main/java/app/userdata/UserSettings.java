/*
 * Wraps one user's settings JSONObject loaded from SettingsStore. `forCurrentUser` and `forUser`
 * load it, reporting failures to ErrorReporter and returning null. The accessors turn sections of
 * the JSON into typed objects: Contacts and the emergency and notification settings through
 * wrapper constructors, and PeopleLocations and PlacesSettings through Gson copies.
 * `addOrUpdateLocation` writes changes back into the in-memory JSON, and `save` or `saveAndUpload`
 * persists it and enqueues an upload, so the intended order is load, read or modify, then save.
 */
package app.userdata;

import android.content.Context;
import android.util.Log;

import com.evridex.core.data.UploadUserSettingsProvider;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reporting.ErrorReporter;
import app.settings.SettingsStore;
import app.settings.SettingsStoreProvider;
import app.settings.AppSettings;
import app.device.AuthUtil;
import app.device.GsonProvider;

/**
 * Wrapper for User Settings JSON data.
 */
public class UserSettings {
    private static final String LOG_TAG = "UserSettingsDataHelper";

    /**
     * The underlying JSON data
     */
    public final JSONObject settings;

    /**
     * The associated User ID for the settings
     */
    public final String userId;

    /**
     * The constructor is private, so instances come only from `forUser`, which passes a non-null
     * settings object. userId itself is not checked here.
     */
    private UserSettings(JSONObject userSettings, String userId) {
        if (userSettings == null) throw new IllegalArgumentException("'userSettings' can not be null");
        this.settings = userSettings;
        this.userId = userId;
    }

    /**
     * Scans the array in order and returns the first object whose idColumn equals id, or null if
     * none does. A missing id field reads as "".
     */
    private JSONObject findObjectById(JSONArray arr, String id, String idColumn) {
        final int numOfItems = arr.length();

        for (int i = 0; i < numOfItems; i++) {
            final JSONObject contact = arr.optJSONObject(i);
            final String currId = contact.optString(idColumn, "");

            if (currId.equals(id)) {
                String.format("findObjById: Found - %s", id);
                return contact;
            }
        }

        String.format("findObjById: No item for given id: %s", id);
        return null;
    }

    /**
     * With no signed-in user this logs, reports and returns null rather than throwing.
     */
    public static UserSettings forCurrentUser(Context appContext) {
        String currentUserId = AuthUtil.getCurrentUserId();

        if (currentUserId == null) {
            Log.e(LOG_TAG, "Unable to get User Settings because there is no signed in user");
            ErrorReporter.getInstance().reportException(new Exception("Unable to get User Settings because there is no signed in user"));
            return null;
        }

        return forUser(appContext, currentUserId);
    }

    public static UserSettings forUser(Context appContext, String userId) {
        // try-with-resources closes the store on every path, including the early null return.
        try (SettingsStore store = getStore(appContext)) {
            final JSONObject settings = store.getUserSettings(userId);

            // A missing record is reported with the user id attached as a custom key, and the
            // method returns null.
            if (settings == null) {
                String message = "User setting not found for: " + userId;
                Log.e(LOG_TAG, message);
                ErrorReporter.getInstance().setCustomKey("currUserId", userId);
                ErrorReporter.getInstance().reportException(new Exception(message));
                return null;
            }

            return new UserSettings(settings, userId);

        } catch (Exception exc) {
            String message = "Unable to get User Settings for: " + userId;
            Log.e(LOG_TAG, message, exc);
            ErrorReporter.getInstance().setCustomKey("currUserId", userId);
            ErrorReporter.getInstance().reportMessage(message);
            ErrorReporter.getInstance().reportException(exc);
        }
        return null;
    }

    private void savePeopleLocations(PeopleLocations pl) {
        final JSONObject locations;
        try {
            // Gson serializes the object to a string, which is parsed back into a JSONObject that
            // replaces the whole "PeopleLocations" key. This changes only the in-memory JSON, and
            // a JSONException is rethrown as IllegalArgumentException.
            locations = new JSONObject(GsonProvider.getGson().toJson(pl));
            settings.put("PeopleLocations", locations);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to update PeopleLocations", e);
            throw new IllegalArgumentException("Unable to update PeopleLocations");
        }
    }

    /**
     * Add or update a person location in PeopleLocations.
     */
    public boolean addOrUpdateLocation(PeopleLocations.PersonLocation location) {
        // A missing section starts from an empty PeopleLocations. `updateLocation` returns 1 when
        // a location is added, 0 when one is replaced and -1 when the stored one is at least as
        // new. For example, an update at time 200 over a stored 100 replaces it and returns true,
        // while equal times keep the stored entry and return false. A blank baxtaId throws from
        // `updateLocation`.
        PeopleLocations peopleLocations = this.getPeopleLocations();
        if (peopleLocations == null) {
            peopleLocations = new PeopleLocations();
        }
        int isUpdatedSuccess = peopleLocations.updateLocation(location);

        if (isUpdatedSuccess == -1) return false;

        // Nothing is persisted until `save` or `saveAndUpload` is called.
        savePeopleLocations(peopleLocations);
        return true;
    }

    /**
     * Get all the Contacts for the User
     */
    public Contact[] getContacts() {
        JSONArray contacts;
        // A missing "Contacts" array gives an empty array here, whereas the by-id lookups below
        // return null in that case.
        if ((contacts = settings.optJSONArray("Contacts")) != null) {
            final int numOfContacts = contacts.length();
            final Contact[] contactArr = new Contact[numOfContacts];

            for (int i = 0; i < numOfContacts; i++) {
                final JSONObject contactJson = contacts.optJSONObject(i);
                contactArr[i] = new Contact(contactJson);
            }

            return contactArr;
        }

        Log.e(LOG_TAG, String.format("UserSettings obj is missing '%s' property", "Contacts"));
        return new Contact[0];
    }

    /**
     * Get a Contact with the given ID.
     * @throws IllegalArgumentException if baxtaId is null or blank
     * @return null if no contact exist for the given id, otherwise the contact
     */
    public Contact getContactByBaxtaId(String baxtaId) {
        String.format("Getting Contact with Account ID - %s", baxtaId);

        // Rejecting blank ids also means that contacts lacking a baxtaId field, which
        // `findObjectById` reads as "", can never be matched.
        if (StringUtils.isBlank(baxtaId))
            throw new IllegalArgumentException("'baxtaId' can not be null or empty");

        JSONArray contacts;
        if ((contacts = settings.optJSONArray("Contacts")) != null) {
            final JSONObject contactJson = findObjectById(contacts, baxtaId, "baxtaId");

            if (contactJson == null) {
                String.format("No contact with the given Account id - %s", baxtaId);
                return null;
            }

            return new Contact(contactJson);
        }

        Log.e(LOG_TAG, String.format("UserSettings obj is missing '%s' property", "Contacts"));
        return null;
    }

    /**
     * Get a Contact with the given Internal ID.
     * @throws IllegalArgumentException if internalId is null or blank
     * @return null if no contact exist for the given internal id, otherwise the contact
     */
    public Contact getContactByInternalId(String internalId) {
        String.format("Getting Contact with Internal ID - %s", internalId);

        if (StringUtils.isBlank(internalId))
            throw new IllegalArgumentException("'internalId' can not be null or empty");

        JSONArray contacts;
        if ((contacts = settings.optJSONArray("Contacts")) != null) {
            // The same lookup as by baxtaId, but matched against the "internalId" field.
            final JSONObject contactJson = findObjectById(contacts, internalId, "internalId");

            if (contactJson == null) {
                String.format("No contact with the given Internal Id - %s", internalId);
                return null;
            }

            return new Contact(contactJson);
        }

        Log.e(LOG_TAG, String.format("UserSettings obj is missing '%s' property", "Contacts"));
        return null;
    }

    /**
     * Get the Emergency Settings for the User.
     */
    public AppSettings getEmergencySettings() {
        JSONObject emergencySettings;
        // A missing section gives null here, unlike NotificationSettings, which falls back to
        // defaults.
        if ((emergencySettings = this.settings.optJSONObject("EmergencySettings")) != null){
            return new AppSettings(emergencySettings);
        }
        else {
            Log.e(LOG_TAG, String.format("UserSettings obj is missing '%s' property", "EmergencySettings"));
            return null;
        }
    }

    /**
     * Get the Notification Settings for the User.
     */
    public NotificationSettings getNotificationSettings() {
        JSONObject notificationSettings;
        // A missing section becomes an empty object, so NotificationSettings applies its own
        // defaults: autoApprove true and autoIgnore false.
        if ((notificationSettings = this.settings.optJSONObject("NotificationSettings")) == null)
            notificationSettings = new JSONObject();

        return new NotificationSettings(notificationSettings);
    }

    /**
     * Get all the People Locations for the User
     */
    public PeopleLocations getPeopleLocations() {
        final JSONObject locations;

        if ((locations = this.settings.optJSONObject("PeopleLocations")) != null) {
            // Gson builds a new object from the JSON text, so changes to it do not reach
            // `settings` unless written back, as `addOrUpdateLocation` does.
            final String json = locations.toString();
            return GsonProvider.getGson().fromJson(json, PeopleLocations.class);
        }
        else {
            Log.e(LOG_TAG, String.format("UserSettings obj is missing '%s' property", "PeopleLocations"));
            return null;
        }
    }

    /**
     * Get a Place
     * @return null if there are no Places Settings or no place uses given place id
     */
    public Place getPlace(String placeId) {
        String.format("Getting Place with ID - %s", placeId);

        // This local variable shadows the `settings` field. A null or blank placeId throws only
        // when the PlacesSettings section exists; otherwise the method returns null first.
        PlacesSettings settings = this.getPlacesSettings();
        if (settings == null) return null;
        return settings.getPlace(placeId);
    }

    /**
     * Get the Places Settings for the User.
     */
    public PlacesSettings getPlacesSettings() {
        final JSONObject placesJson;

        if ((placesJson = this.settings.optJSONObject("PlacesSettings")) != null) {
            final String json = placesJson.toString();
            // As with PeopleLocations, the result is a separate copy, and edits to it leave the
            // stored JSON unchanged.
            return GsonProvider.getGson().fromJson(json, PlacesSettings.class);
        }
        else {
            Log.e(LOG_TAG, String.format("UserSettings obj is missing '%s' property", "PlacesSettings"));
            return null;
        }
    }

    public boolean save(Context appContext) {
        // Uses upload options created for this instance's userId.
        return this.saveAndUpload(appContext, UploadUserSettingsProvider.EnqueueOptions.createForUser(this.userId));
    }

    /**
     * Save the {@link UserSettings} for the User ID and enqueue their upload.
     * @return if successfully saved the record
     */
    public boolean saveAndUpload(Context appContext, UploadUserSettingsProvider.EnqueueOptions options) {
        try (SettingsStore store = getStore(appContext)) {
            // If `save` throws, no upload is enqueued. If `enqueue` throws after a successful
            // save, the method still returns false even though the record was stored.
            store.save(userId, settings);
            UploadUserSettingsProvider.enqueue(appContext.getApplicationContext(), options);

        } catch (Exception exc) {
            String message = "Fail to save changes to User Settings for: " + userId;
            Log.e(LOG_TAG, message, exc);
            ErrorReporter.getInstance().setCustomKey("currUserId", userId);
            ErrorReporter.getInstance().reportMessage(message);
            ErrorReporter.getInstance().reportException(exc);
            return false;
        }

        return true;
    }

    private static SettingsStore getStore(Context appContext) {
        // Each call fetches a store from the shared provider, and the caller's try-with-resources
        // closes it.
        return SettingsStoreProvider.instance.getStore(appContext);
    }

    @Override
    public String toString() {
        return settings.toString();
    }
}
