/*
 * Decodes an InputStream into a pooled Bitmap resource through Glide's Downsampler. `decode`
 * layers three streams over the source: a buffered one (reused if supplied), an exception-catching
 * one and a mark-enforcing one. It hands the Downsampler a callback that fixes the buffer's mark
 * limit once bounds are read and rethrows any read error swallowed during decoding. A finally
 * block then releases the wrappers this call obtained.
 */
package app.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ExceptionCatchingInputStream;
import com.bumptech.glide.util.MarkEnforcingInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes {@link Bitmap}s from {@link InputStream}s.
 */
public class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
  private final Downsampler downsampler;
  private final ArrayPool byteArrayPool;

  public StreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
    this.downsampler = downsampler;
    this.byteArrayPool = byteArrayPool;
  }

  @Override
  public boolean handles(InputStream source, Options options) {
    return downsampler.handles(source);
  }

  @Override
  public Resource<Bitmap> decode(InputStream source, int width, int height, Options options)
      throws IOException {
    final RecyclableBufferedInputStream bis;
    final boolean ownsBis;
    // A buffered stream passed in by the caller is reused but not released, because the caller
    // still owns it. Otherwise a new one takes its buffer from the array pool, and this call must
    // release it.
    if (source instanceof RecyclableBufferedInputStream) {
      bis = (RecyclableBufferedInputStream) source;
      ownsBis = false;
    } else {
      bis = new RecyclableBufferedInputStream(source, byteArrayPool);
      ownsBis = true;
    }

    // Read errors are caught and stored in this stream rather than surfacing during the decode.
    // The stored error is checked afterwards in `onDecodeComplete`.
    final ExceptionCatchingInputStream exceptionStream =
        ExceptionCatchingInputStream.obtain(bis);
    final MarkEnforcingInputStream invalidatingStream =
        new MarkEnforcingInputStream(exceptionStream);

    StreamBitmapCallback streamBitmapCallback =
        new StreamBitmapCallback(bis, exceptionStream);

    // The finally block runs on success and on failure. The exception stream is always returned,
    // while the buffered stream is released only when `ownsBis` is true, so a stream supplied by
    // the caller stays usable.
    try {
      return downsampler.decode(invalidatingStream, width, height, options, streamBitmapCallback);
    } finally {
      exceptionStream.release();
      if (ownsBis) {
        bis.release();
      }
    }
  }

  static class StreamBitmapCallback implements Downsampler.DecodeCallbacks {
    private final RecyclableBufferedInputStream stream;
    private final ExceptionCatchingInputStream exceptionStream;

    StreamBitmapCallback(RecyclableBufferedInputStream stream,
                                ExceptionCatchingInputStream exceptionStream) {
      this.stream = stream;
      this.exceptionStream = exceptionStream;
    }

    @Override
    public void onObtainBounds() {
      // Called once the image dimensions are known. It fixes the buffered stream's mark limit so
      // that reading the pixel data does not keep enlarging the buffer.
      stream.fixMarkLimit();
    }

    @Override
    public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled)
        throws IOException {
      // A stored read error means the pixels may be incomplete. Any bitmap produced is put back
      // into the pool before rethrowing, so `decode` throws instead of returning a partly read
      // image.
      IOException exception = exceptionStream.getException();
      if (exception != null) {
        if (downsampled != null) {
          bitmapPool.put(downsampled);
        }
        throw exception;
      }
    }
  }
}
