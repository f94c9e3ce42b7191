/*
 * Uploads files through StoragePlugin on the test Host. A real file in the app's files directory
 * is sent to users/u1/note.txt by its file URI. The plugin must answer OK, and the storage output
 * must report the path and size. A file URI that points nowhere must give an error result instead.
 */
package com.evridex.core.firebase.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evridex.personal_safety.host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {
    @Test
    public void uploadKeepsTheFileUnderItsPath() throws Exception {
        Host host = Host.start();
        File file = new File(host.app.getFilesDir(), "note.txt");
        // "hello" is five UTF-8 bytes, which the storage line reports as "(5 bytes)".
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK \"OK\"", Host.describe(host.exec("StoragePlugin", "uploadFile",
                "[\"users/u1/note.txt\",\"" + file.toURI() + "\",5000]").get(0)));
        host.printShown();
        String bucket = host.exec("StoragePlugin", "getDefaultBucketUri", "[]").get(0).getMessage();
        // getDefaultBucketUri answers with a JSON string. Wrapping it in brackets lets JSONArray
        // unquote it.
        assertEquals("gs://personal-safety-local.appspot.com", new JSONArray("[" + bucket + "]").getString(0));
        // The line is matched by prefix and suffix only, because the text between "storage: " and
        // the path is not fixed by this test.
        assertTrue(host.out.toString(), host.out.stream().anyMatch(l -> l.startsWith("storage: ") && l.endsWith("/users/u1/note.txt (5 bytes)")));
    }

    @Test
    public void missingFileGivesAnError() {
        Host host = Host.start();
        String result = Host.describe(host.exec("StoragePlugin", "uploadFile", "[\"a.txt\",\"file:///no/such/file\",5000]").get(0));
        // Only the ERROR prefix is checked; the text after it is left open.
        assertTrue(result, result.startsWith("ERROR "));
    }
}
