/*
 * Handles a push action reporting that a connection was removed. It takes the connection id from
 * the sender info and blanks that id on each contact of the receiving user that carries it. It
 * then saves the settings locally and uploads them. Failures at each stage are logged and become a
 * false result inside the class, but executeAction reports success regardless.
 */
package com.evridex.personal_safety.pushhandler.connection;

import android.util.Log;

import com.evridex.core.data.UploadUserSettingsProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.push.NativeActionHandler;

import reporting.ErrorReporter;

import result.Result;
import result.Results;

import app.userdata.Contact;
import app.userdata.UserSettings;

public final class ConnectionDeletedHandler extends NativeActionHandler {

    public static final ConnectionDeletedHandler.Companion Companion = new ConnectionDeletedHandler.Companion(null);
    private static final String TAG = ("Push_Connection." + ConnectionDeletedHandler.class.getSimpleName());


    public ConnectionDeletedHandler() {
        super("Connection-Deleted-Handler");
    }

    /**
     * Returns true even when clearConnection fails, so that result only shows up in the log.
     */
    @Override
    protected boolean executeAction() {
        String connectionId = getSenderInfo().getConnectionId();
        clearConnection(connectionId);
        return true;
    }

    /**
     * Any exception from loading, editing or saving is logged with the connection id, sent to
     * ErrorReporter and turned into false.
     */
    private final boolean clearConnection(String connectionId) {
        try {
            UserSettings userSettings = UserSettings.forUser(getContext(), getReceiverId());
            // No stored settings for this receiver means there is nothing to clear.
            if (userSettings == null) {
                return false;
            }
            Contact[] allContacts = userSettings.getContacts();
            ArrayList<Contact> list = new ArrayList<>();
            // Matches are collected first and edited afterwards; with no match the list stays
            // empty and the settings are still saved and uploaded unchanged.
            for (Contact contact : allContacts) {
                if (Intrinsics.areEqual(contact.getConnectionId(), connectionId)) {
                    list.add(contact);
                }
            }
            Iterator<Contact> it = list.iterator();
            while (it.hasNext()) {
                it.next().setConnectionId("");
            }
            return saveChanges(userSettings);
        } catch (Exception e) {
            Log.e(TAG, "Unable to clear connection [bId: " + connectionId + "]", e);
            ErrorReporter.Companion.getInstance().report(e);
            return false;
        }
    }


    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Returns true once the local save succeeds; the upload's own result is ignored, so a failed
     * upload still counts as success here.
     */
    private final boolean saveChanges(UserSettings userSettings) throws IOException {
        if (!userSettings.save(getContext())) {
            Log.e(TAG, "FAILED to save DB changes");
            return false;
        }
        uploadUserSettings();
        return true;
    }

    private final boolean uploadUserSettings() throws IOException {
        Result<Task<Void>, Throwable> uploadTask = UploadUserSettingsProvider.Companion.uploadSettings(getContext());
        // The provider returns a Result; a null task means the upload could not be started, and
        // the error part is logged instead.
        Task<Void> task = Results.valueOrNull(uploadTask);
        if (task == null) {
            Log.w(TAG, "Unable to upload user settings", Results.errorOrNull(uploadTask));
            return false;
        }
        try {
            // Blocks the calling thread for up to 30 seconds; a timeout or task failure throws and
            // is logged as a warning.
            Tasks.await(task, 30L, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to upload user settings", e);
            return false;
        }
    }
}
