/*
 * Starts uploading a local file to the default Firebase Storage bucket at the given path relative
 * to its root, and returns the running UploadTask.
 */
package storage;

import android.net.Uri;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.ktx.StorageKt;

public final class StorageUpload {
    static public UploadTask uploadFile(String storageLocation, Uri fileUri) {
        StorageReference ref = StorageKt.getStorage(Firebase.INSTANCE).getReference().child(storageLocation);

        return ref.putFile(fileUri);
    }
}
