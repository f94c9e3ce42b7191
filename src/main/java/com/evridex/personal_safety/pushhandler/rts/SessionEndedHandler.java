/*
 * Responds to a session-ended push action by scheduling a refresh through RtsConnMonitorScheduler
 * with 15000L on the application context.
 */
package com.evridex.personal_safety.pushhandler.rts;

import android.content.Context;

import com.evridex.personal_safety.rts.live.RtsConnMonitorScheduler;

import app.push.NativeActionHandler;

public final class SessionEndedHandler extends NativeActionHandler {
    @Override
    protected boolean executeAction() {
        RtsConnMonitorScheduler rtsConnMonitorScheduler = RtsConnMonitorScheduler.INSTANCE;
        Context applicationContext = getApplicationContext();
        rtsConnMonitorScheduler.scheduleRefresh(applicationContext, 15000L);
        // Returns true without checking anything from the scheduling call.
        return true;
    }

    public SessionEndedHandler() {
        super("SessionEnded-Handler");
    }
}
