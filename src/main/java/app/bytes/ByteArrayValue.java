/*
 * Adapts a non-null byte array to Glide's Resource interface, reporting the array's length as its
 * size.
 */
package app.bytes;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayValue implements Resource<byte[]> {
   private final byte[] bytes;

   public ByteArrayValue(byte[] bytes) {
      this.bytes = Preconditions.checkNotNull(bytes);
   }

   @Override
   public Class<byte[]> getResourceClass() {
      return byte[].class;
   }

   @Override
   public byte[] get() {
      return this.bytes;
   }

   @Override
   public int getSize() {
      return this.bytes.length;
   }

   /**
    * Does nothing; the array stays held by this object.
    */
   @Override
   public void recycle() {
   }
}
