// Stand-in for Cloud Storage (its server can't be had): uploads are kept in memory for the app's
// process, by path, in the app's default bucket (FirebaseApp's options, from the
// google_storage_bucket string).
package com.google.firebase.storage;

import android.app.ActivityThread;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final Object app;
    final String bucket;
    /** The uploaded files' bytes, by "gs://bucket/path" (the host prints them). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private FirebaseStorage(Object app) {
        this.app = app;
        this.bucket = FirebaseApp.getInstance().getOptions().getStorageBucket();
    }

    /** One store for the running app process (under Robolectric: for each Application). */
    public static synchronized FirebaseStorage getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, bucket, "");
    }

    /** url: gs://bucket/path */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) {
            throw new IllegalArgumentException("Not a gs:// URL: " + url);
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(this, rest, "")
                : new StorageReference(this, rest.substring(0, slash), "").child(rest.substring(slash + 1));
    }
}
