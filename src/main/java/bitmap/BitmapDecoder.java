/*
 * Adapts a CurrentLocationSource into a Glide bitmap resource. decode takes the bitmap the source
 * already holds and passes it, with the pool given to the constructor, to BitmapResource.obtain,
 * and handles accepts every source.
 */
package bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import app.bitmap.BitmapResource;

import location.CurrentLocationSource;

final public class BitmapDecoder implements ResourceDecoder<CurrentLocationSource, Bitmap> {
    private final BitmapPool pool;

    public BitmapDecoder(BitmapPool pool) {
        this.pool = pool;
    }

    @Nullable
    @Override
    public Resource<Bitmap> decode(@NonNull CurrentLocationSource source, int width, int height, @NonNull Options options) {
        // The requested width, height and options are ignored, so no scaling or option handling
        // happens here.
        return BitmapResource.obtain(source.getBitmap(), pool);
    }

    @Override
    public boolean handles(@NonNull CurrentLocationSource source, @NonNull Options options) {
        return true;
    }
}
