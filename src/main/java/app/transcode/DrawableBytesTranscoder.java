/*
 * Turns a Drawable resource into bytes by choosing one of two delegate transcoders based on the
 * drawable's runtime type. A BitmapDrawable has its bitmap taken out and wrapped in a pooled
 * BitmapResource for the bitmap transcoder. A GifDrawable resource goes unchanged to the gif
 * transcoder. Any other drawable gives null.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(BitmapPool bitmapPool,
            ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder,
            ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapBytesTranscoder;
        this.gifTranscoder = gifDrawableBytesTranscoder;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode,
            Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The bitmap is rewrapped with bitmapPool so the bitmap transcoder receives a
            // Resource<Bitmap>.
            return bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable)
                    .getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            return gifTranscoder.transcode(castToGifResource(toTranscode), options);
        } else {
            // We can only handle Bitmap and GifDrawable Resources.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> castToGifResource(Resource<Drawable> toTranscode) {
        return (Resource<GifDrawable>) (Resource) toTranscode;
    }
}
