/*
 * Adapts a Bitmap resource into a Resource of BitmapDrawable. `create` wraps the bitmap resource,
 * `get` builds a drawable over its bitmap, and size, initialization and recycling are all passed
 * through to the wrapped bitmap resource.
 */
package app.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A {@link Resource} wrapping a {@link BitmapDrawable}.
 */
public final class BitmapDrawableResource implements Resource<BitmapDrawable>, Initializable {
  private final Resources resources;
  private final Resource<Bitmap> bitmapResource;

  /**
   * A null bitmap resource yields null instead of throwing. A null Resources still fails in the
   * constructor's precondition.
   */
  public static Resource<BitmapDrawable> create(Resources resources,
                                                Resource<Bitmap> bitmapResource) {
    if (bitmapResource == null) {
      return null;
    }
    return new BitmapDrawableResource(resources, bitmapResource);
  }

  private BitmapDrawableResource(Resources resources, Resource<Bitmap> bitmapResource) {
    this.resources = Preconditions.checkNotNull(resources);
    this.bitmapResource = Preconditions.checkNotNull(bitmapResource);
  }

  @Override
  public Class<BitmapDrawable> getResourceClass() {
    return BitmapDrawable.class;
  }

  @Override
  public BitmapDrawable get() {
    // Each call makes a new drawable around the same Bitmap, so every drawable handed out shares
    // one set of pixels.
    return new BitmapDrawable(resources, bitmapResource.get());
  }

  @Override
  public int getSize() {
    // The size reported is the wrapped bitmap resource's size. The drawable wrapper adds nothing
    // to it.
    return bitmapResource.getSize();
  }

  @Override
  public void initialize() {
    // Initialization is forwarded only when the wrapped resource supports it; otherwise this does
    // nothing.
    if (bitmapResource instanceof Initializable) {
      ((Initializable) bitmapResource).initialize();
    }
  }

  @Override
  public void recycle() {
    // Drawables already returned by `get` share the bitmap released here, so they must not be used
    // after recycling.
    bitmapResource.recycle();
  }
}
