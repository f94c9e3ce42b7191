package app.userdata;

import org.json.JSONObject;

/**
 * Global Notification settings that effect all notifications.
 */
public class NotificationSettings {

    /**
     * If should automatically approve location requests from Contacts without Confirmation
     */
    public boolean autoApprove;

    /**
     * If should automatically ignore location requests from Contacts and not notify
     */
    public boolean autoIgnore;

    /**
     * A missing key approves requests automatically (true) and does not ignore them (false).
     * Nothing here stops both flags from being true.
     */
    public NotificationSettings(JSONObject obj) {
        this.autoApprove = obj.optBoolean("LocationRequest_AutoApprove", true);
        this.autoIgnore = obj.optBoolean("LocationRequest_AutoIgnore", false);
    }
}
