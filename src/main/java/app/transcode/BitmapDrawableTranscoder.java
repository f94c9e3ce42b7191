package app.transcode;

import resource.Resource;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.bitmap.BitmapDrawableResource;

import util.Preconditions;

import options.Options;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        // A null Resources fails here, at construction, not later in transcode.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode,
            Options options) {
        // Options are ignored; the result wraps the bitmap held by toTranscode.
        return BitmapDrawableResource.create(resources, toTranscode);
    }
}
