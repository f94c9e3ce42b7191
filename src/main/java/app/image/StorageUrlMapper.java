/*
 * Turns a gs URL into a storage reference, resolved from the default FirebaseStorage instance on
 * each call.
 */
package app.image;

import com.google.firebase.storage.FirebaseStorage;

final class StorageUrlMapper implements UrlMapper {

    public static final StorageUrlMapper INSTANCE = new StorageUrlMapper();

    private StorageUrlMapper() {

    }

    @Override
    public Object map(String url) {
        return FirebaseStorage.getInstance().getReferenceFromUrl(url);
    }

}
