package app.emergency;

/** Posted on the EventBus by EmergencyTrigger for each emergency; trigger tells what set it off. */
public final class EmergencyEvent {
    private final String trigger;

    public EmergencyEvent(String trigger) {
        this.trigger = trigger;
    }

    @Override
    public String toString() {
        return "EmergencyEvent(trigger=" + trigger + ")";
    }
}
