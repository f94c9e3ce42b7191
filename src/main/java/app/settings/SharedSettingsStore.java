/*
 * Keeps settings as JSON strings in the preferences named "appDb", obtained from PrefsStore. User
 * settings live under the user id plus a fixed suffix, and system settings under one fixed key.
 * Reads parse the stored string into a new JSONObject, while writes serialize the object and apply
 * the edit.
 */
package app.settings;

import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.PrefsStore;

import kotlin.jvm.internal.Intrinsics;

public final class SharedSettingsStore implements SettingsStore {
    public static final SharedSettingsStore instance = new SharedSettingsStore();

    @Override
    public JSONObject getUserSettings(String userId) throws JSONException {
        Intrinsics.checkNotNullParameter(userId, "userId");
        return this.readSettings(this.settingsKey(userId));
    }

    @Override
    public JSONObject getSystemSettings() throws JSONException {
        return this.readSettings("__systemSettings");
    }

    // Returns null when the key is missing or holds a blank value.
    private JSONObject readSettings(String key) throws JSONException {
        SharedPreferences prefs = this.preferences();
        if (!prefs.contains(key)) {
            return null;
        } else {
            String json = prefs.getString(key, (String) null);
            // A stored but malformed string makes the JSONObject constructor throw JSONException
            // to the caller.
            return json == null || StringsKt.isBlank(json) ? null : new JSONObject(json);
        }
    }

    private void writeSettings(String key, JSONObject json) {
        SharedPreferences prefs = this.preferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in the same process sees the new value.
        editor.apply();
    }

    private final SharedPreferences preferences() {
        return PrefsStore.INSTANCE.getPrefs("appDb");
    }

    // Per-user preference key.
    private final String settingsKey(String userId) {
        // For example, user "u1" maps to "u1__userSettings".
        return userId + "__userSettings";
    }

    @Override
    public void save(String userId, JSONObject userSettings) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(userSettings, "userSettings");
        this.writeSettings(this.settingsKey(userId), userSettings);
    }

    @Override
    public void close() {
    }

    private SharedSettingsStore() {
    }
}
