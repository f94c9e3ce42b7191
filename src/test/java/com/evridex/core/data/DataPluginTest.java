/*
 * Drives DataPlugin through the test Host with user "u1" signed in and stored settings holding one
 * contact. The settings are uploaded either directly or as WorkManager work. Results are read back
 * from the Realtime Database path userSettings/u1. There the settings sit beside an __uploader
 * object whose h field must equal the hash DataPlugin reports.
 */
package com.evridex.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evridex.personal_safety.host.Host;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPluginTest {
    private static Host signedInWithSettings() {
        Host host = Host.start();
        host.run("signin u1");
        // Settings are stored under the appDb key u1__userSettings, which is the user id and
        // userSettings joined by two underscores.
        host.run("prefs appDb u1__userSettings {\"Contacts\":[{\"id\":\"c1\"}]}");
        return host;
    }

    private static Map<?, ?> uploaded() {
        // getResult throws unless the task has already completed, so this read expects the
        // database get to be finished when it returns.
        return (Map<?, ?>) FirebaseDatabase.getInstance().getReference("userSettings/u1").get().getResult().getValue();
    }

    @Test
    public void uploadNowWritesTheSettingsAndItsHash() throws Exception {
        Host host = signedInWithSettings();
        assertEquals("OK \"OK\"", Host.describe(host.exec("DataPlugin", "uploadNow", "[5]").get(0)));
        assertTrue(uploaded().get("Contacts").toString().contains("c1"));
        // The hash arrives as a JSON string literal. Wrapping it in brackets lets JSONArray parse
        // and unquote it.
        String hash = new org.json.JSONArray("[" + host.exec("DataPlugin", "getHash", "[]").get(0).getMessage() + "]").getString(0);
        assertEquals(hash, ((Map<?, ?>) uploaded().get("__uploader")).get("h"));
        JSONObject info = new JSONObject(host.exec("DataPlugin", "getLastUploadInfo", "[]").get(0).getMessage());
        assertEquals(hash, info.getString("uploadVersion"));
        assertTrue(info.getLong("uploadAt") > 0);
    }

    @Test
    public void enqueuedUploadRunsAsWorkAndCancelStopsIt() throws Exception {
        Host host = signedInWithSettings();
        host.run("DataPlugin.enqueueUpload [0,true]");
        host.run("work");
        // The "work" command runs the enqueued work, and each outcome, with its output data,
        // appears as a line in host.out.
        assertTrue(host.out.contains("work: UploadUserSettingsProvider$UploadWorker SUCCEEDED {didUpload=true}"));
        assertTrue(uploaded().containsKey("Contacts"));

        host.run("DataPlugin.enqueueUpload [600,true]");
        // Cancelling before any "work" run leaves the unique work
        // "UploadUserSettingsProvider-upload" in the CANCELLED state.
        host.run("DataPlugin.cancelEnqueuedUpload");
        WorkInfo info = WorkManager.getInstance(host.app)
                .getWorkInfosForUniqueWork("UploadUserSettingsProvider-upload").get().get(0);
        assertEquals(WorkInfo.State.CANCELLED, info.getState());
    }

    @Test
    public void enqueueWithoutUserGivesErrorZero() {
        Host host = Host.start();
        // Without a signed-in user, enqueueUpload answers with the error value 0.
        assertEquals("ERROR 0", Host.describe(host.exec("DataPlugin", "enqueueUpload", "[0,true]").get(0)));
    }
}
