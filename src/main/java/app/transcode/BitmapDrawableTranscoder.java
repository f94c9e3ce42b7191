/*
 * A Glide transcoder that wraps a Bitmap resource as a BitmapDrawable resource, using the
 * Resources object it was given. Options are ignored.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.bitmap.BitmapDrawableResource;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        // A null Resources is rejected here, at construction time, rather than on the first
        // transcode.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode,
            Options options) {
        // The bitmap resource itself is handed to BitmapDrawableResource.create, not a copied
        // bitmap.
        return BitmapDrawableResource.create(resources, toTranscode);
    }
}
