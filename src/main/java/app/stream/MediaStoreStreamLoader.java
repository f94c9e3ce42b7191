/*
 * Glide loader that opens thumbnail streams for MediaStore video URIs through
 * ThumbFetcher.buildVideoFetcher. handles accepts only URIs that MediaStoreUtil classes as
 * MediaStore videos. buildLoadData then serves a request only when its size passes
 * MediaStoreUtil.isThumbnailSize and VideoDecoder.TARGET_FRAME is -1; otherwise it returns null so
 * Glide tries other loaders.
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

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import java.io.InputStream;

public class MediaStoreStreamLoader implements ModelLoader<Uri, InputStream> {

    private final Context context;

    public MediaStoreStreamLoader(Context context) {
        // Keeping the application context means the loader does not hold on to the context it was
        // given.
        this.context = context.getApplicationContext();
    }

    /**
     * True only when the VideoDecoder.TARGET_FRAME option is set to exactly -1; an unset option counts as not
     * unlimited.
     */
    private boolean isUnlimited(Options options) {
        Long durationLimit = options.get(VideoDecoder.TARGET_FRAME);
        // The null check runs first because comparing a null Long with -1L would unbox it and
        // throw.
        return durationLimit != null && durationLimit == -1L;
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Either failing test gives null; for example, a thumbnail-sized request whose
        // TARGET_FRAME is 0, or that does not set it, is not served here.
        if (!MediaStoreUtil.isThumbnailSize(width, height) || !isUnlimited(options)) {
            return null;
        }

        // The key is built from the URI alone, so the key does not change with the requested size.
        return new LoadData<>(new ObjectKey(uri),
                ThumbFetcher.buildVideoFetcher(context, uri));
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    /**
     * The default factory for {@link MediaStoreStreamLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        /**
         * Stores the context as given; the loader itself switches to the application context.
         */
        public Factory(Context context) {this.context = context;}


        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreStreamLoader(context);
        }


        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
