/*
 * Function used by Md5Kt.toHex to turn each byte into two lowercase hex digits.
 */
package app.device;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexByteFormatter extends Lambda implements Function1 {
   public static final HexByteFormatter INSTANCE = new HexByteFormatter();

   HexByteFormatter() {
      super(1);
   }

   /**
    * The %02x format on a Byte uses its unsigned value, so -1 gives ff and 10 gives 0a.
    */
   public final CharSequence formatByte(byte b) {
      String hex = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
      Intrinsics.checkNotNullExpressionValue(hex, "format(this, *args)");
      return hex;
   }

   @Override
   public Object invoke(Object value) {
      return this.formatByte(((Number)value).byteValue());
   }
}
