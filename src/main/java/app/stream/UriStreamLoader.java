/*
 * Glide loader that opens thumbnail streams for MediaStore image URIs through
 * ThumbFetcher.buildImageFetcher. handles accepts only URIs that MediaStoreUtil classes as
 * MediaStore images, and buildLoadData serves only sizes that MediaStoreUtil.isThumbnailSize
 * accepts. Factory passes its context to each new loader, which keeps the application context.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads thumbnail streams for {@link Uri}s.
 */
public class UriStreamLoader implements ModelLoader<Uri, InputStream> {

    private final Context context;

    public UriStreamLoader(Context context) {
        // Keeps the application context rather than the one passed in, so the loader does not hold
        // on to it.
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Null when MediaStoreUtil.isThumbnailSize rejects the requested size, which tells Glide this loader cannot
        // serve the request.
        return MediaStoreUtil.isThumbnailSize(width, height)
                ? new LoadData<>(new ObjectKey(uri), ThumbFetcher.buildImageFetcher(context, uri)) : null;
    }

    @Override
    public boolean handles(Uri uri) {
        // Video URIs are rejected here; MediaStoreStreamLoader checks those instead.
        return MediaStoreUtil.isMediaStoreImageUri(uri);
    }



    /**
     * The default factory for {@link UriStreamLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            // Stored as given; each loader from build converts it to the application context.
            this.context = context;
        }


        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UriStreamLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
