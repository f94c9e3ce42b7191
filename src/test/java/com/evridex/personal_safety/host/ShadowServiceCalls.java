package com.evridex.personal_safety.host;

import android.content.ComponentName;
import android.content.Intent;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The OS's service calls in the order the app made them: Robolectric keeps starts and stops in two
 * lists, so the Host could not tell a start followed by a stop from the reverse. A foreground
 * start goes through startService too.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceCalls extends ShadowContextImpl {
    /** A start (or, with start false, a stop) of the service the intent names. */
    record Call(boolean start, Intent intent) {
    }

    static final ConcurrentLinkedQueue<Call> CALLS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        CALLS.add(new Call(true, service));
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        boolean started = super.stopService(name);
        CALLS.add(new Call(false, name));
        return started;
    }
}
