package app.stream;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import app.bitmap.b0_2;

import java.io.InputStream;

public class MediaStoreStreamLoader implements ModelLoader<Uri, InputStream> {

    private final Context context;

    public MediaStoreStreamLoader(Context context) {
        // Only the application context is kept, so a loader held by Glide does not keep an
        // Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * True only when the b0_2.d option is set to exactly -1; an unset option counts as not
     * unlimited.
     */
    private boolean isUnlimited(Options options) {
        Long durationLimit = options.get(b0_2.d);
        return durationLimit != null && durationLimit == -1L;
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Both checks must pass; otherwise null, so Glide tries other loaders for this Uri.
        if (!z1.b_2.d(width, height) || !isUnlimited(options)) {
            return null;
        }

        return new LoadData<>(new t2.b_2(uri),
                z1.c_2.g(context, uri));
    }

    @Override
    public boolean handles(Uri uri) {
        return z1.b_2.c(uri);
    }

    /**
     * The default factory for {@link MediaStoreStreamLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        public Factory(Context context) {this.context = context;}


        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreStreamLoader(context);
        }

    }
}
