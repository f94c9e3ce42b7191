/*
 * Glide loader that turns a GlideUrl into an InputStream by building an HttpUrlFetcher. Before the
 * fetcher is made, an optional ModelCache replaces the url with an equal one already cached, or
 * stores it when none is found. The timeout comes from the TIMEOUT_MS option, which falls back to
 * 2500 ms when the request does not set it. Every loader built by one Factory shares that
 * factory's cache.
 */
package app.stream;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class GlideUrlStreamLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Created with Option.memory, so the value is not part of Glide's disk cache key; requests
     * that do not set it get 2500.
     */
    public static final Option<Integer> TIMEOUT_MS =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",
                    Integer.valueOf(2500));

    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public GlideUrlStreamLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        GlideUrl url = model;
        ModelCache<GlideUrl, GlideUrl> mc = modelCache;
        if (mc != null) {
            // Reuse an equal cached url, or cache this one when none is present.
            url = mc.get(model, 0, 0);
            if (url == null) {
                mc.put(model, 0, 0, model);
                url = model;
            }
        }
        // options.get returns the option's default when it was not set, so a request with no
        // timeout gets 2500 ms.
        int timeout = options.get(TIMEOUT_MS).intValue();
        return new ModelLoader.LoadData<>(url, new HttpUrlFetcher(url, timeout));
    }

    @Override
    public boolean handles(GlideUrl model) {
        // Accepts every GlideUrl, so this loader is always a candidate for that model type.
        return true;
    }

    /**
     * The default factory for {@link GlideUrlStreamLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * One cache of up to 500 entries per factory, shared by every loader that build returns.
         */
        private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500L);
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new GlideUrlStreamLoader(modelCache);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
