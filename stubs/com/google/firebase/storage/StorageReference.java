// Stand-in for a Cloud Storage location: a bucket and a path in the in-memory FirebaseStorage.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.net.Uri;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, bucket, joined);
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return "/" + path;
    }

    /** Reads the file and keeps its bytes under this location. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(storage.files, toString(), uri);
    }

    /** The bytes kept at this location; fails when nothing is kept there. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = storage.files.get(toString());
        return bytes != null ? Tasks.forResult(bytes)
                : Tasks.forException(new IllegalStateException("Object does not exist at location: " + this));
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
