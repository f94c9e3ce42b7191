package app.userdata;

import com.google.gson.annotations.Expose;

/**
 * Control for notifying a contact when enter/exit a notifier's associated place
 */
public class Notifier {

    @Expose
    public String baxtaId;

    @Expose
    public String displayName;

    @Expose
    public boolean onEntry;

    @Expose
    public boolean onExit;

    /**
     * Determined whether a Notification should be shown
     * @param triggerEvent - int value of the transition, 1 for enter and 2 for exit
     */
    public boolean isTriggered(int triggerEvent) {
        // Only 1 (enter) and 2 (exit) can trigger a notification; any other value returns false.
        return matchesTransition(triggerEvent, this.onEntry, this.onExit);
    }

    /**
     * Shared with Place.shouldNotify, so both treat transition codes the same way.
     */
    static boolean matchesTransition(int triggerEvent, boolean onEntry, boolean onExit) {
        return (triggerEvent == 1 && onEntry)
                || (triggerEvent == 2 && onExit);
    }
}
