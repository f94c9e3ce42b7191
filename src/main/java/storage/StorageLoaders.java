/*
 * Connects Firebase Storage to Glide. The factory hands Glide a StorageLoader. The loader turns
 * each StorageReference into LoadData keyed by the reference's string form and backed by a
 * StorageFetcher. The fetcher downloads the whole object by blocking on getBytes. It then gives
 * Glide a ByteArrayInputStream, or reports the exception as a failed load. Because the key holds
 * only the location, a file replaced at the same path can still be served from Glide's cache.
 */
package storage;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Glide loaders for Firebase Storage: a StorageReference loads as the stream of the file's bytes,
 * cached under the file's gs:// location.
 */
public final class StorageLoaders {
    private StorageLoaders() {
    }

    /**
     * The factory keeps no state, so teardown has nothing to release. Each build returns a new
     * loader and ignores the MultiModelLoaderFactory.
     */
    public static final class StorageLoaderFactory implements ModelLoaderFactory<StorageReference, InputStream> {
        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
            return new StorageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    static final class StorageLoader implements ModelLoader<StorageReference, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(StorageReference ref, int width, int height, Options options) {
            // Width, height and options are unused. Every requested size of one reference shares
            // one source key and a fetcher that downloads the full file.
            return new LoadData<>(new ObjectKey(ref.toString()), new StorageFetcher(ref));
        }

        @Override
        public boolean handles(StorageReference ref) {
            // Claims every reference, with no check of bucket or path.
            return true;
        }
    }

    /**
     * Each fetcher serves one load of one reference.
     */
    static final class StorageFetcher implements DataFetcher<InputStream> {
        private final StorageReference ref;

        StorageFetcher(StorageReference ref) {
            this.ref = ref;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                // Glide calls this on one of its own threads, so waiting here blocks no UI.
                byte[] bytes = Tasks.await(ref.getBytes(Long.MAX_VALUE));
                // The whole file is in memory before Glide reads it, since passing Long.MAX_VALUE
                // lifts the size limit of getBytes.
                callback.onDataReady(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                // A failed download task and an interrupted wait both end here and reach Glide as
                // a failed load, so no exception leaves loadData.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * cancel does nothing, so a load Glide cancels still waits for its download to finish.
         * cleanup has nothing to close, because the stream wraps an in-memory array.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // REMOTE marks the bytes as fetched over the network, which Glide's disk cache
            // strategies take into account when deciding what to store.
            return DataSource.REMOTE;
        }
    }
}
