/*
 * Contract for saving and reading per-user settings and reading system settings as JSON objects;
 * implementations can be closed.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

public interface SettingsStore extends AutoCloseable {
    void save(String userId, JSONObject userSettings);

    JSONObject getUserSettings(String userId) throws JSONException;

    JSONObject getSystemSettings() throws JSONException;
}
