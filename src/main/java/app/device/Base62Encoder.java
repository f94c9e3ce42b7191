/*
 * Converts longs to base-62 text and builds random base-62 strings, using digits, then upper-case
 * letters, then lower-case letters.
 */
package app.device;

import kotlin.jvm.internal.Intrinsics;

public final class Base62Encoder {
  public static final Base62Encoder INSTANCE = new Base62Encoder();
  /**
   * Appends the lowest base-62 digit of n and returns the remaining quotient. For example, 125
   * appends '1' (125 % 62 = 1) and returns 2.
   */
  private final long appendBase62Digit(long n, StringBuilder sb) {
    String base62chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    int radix = base62chars.length();
    sb.append(base62chars.charAt((int)(n % radix)));
    return n / radix;
  }
  public final String encode(long n) {
    if (n == 0L) {
      return "0";
    }
    else {
      StringBuilder sb = new StringBuilder("");

      // Digits come out least significant first, so the buffer is reversed: 125 gives '1' then
      // '2', read as "21". The sign is dropped.
      for(long pos = Math.abs(n); pos > 0; pos = appendBase62Digit(pos, sb)) {
      }

      String s = sb.reverse().toString();
      Intrinsics.checkNotNullExpressionValue(s, "sb.reverse().toString()");
      return s;
    }
  }

  public final String randomString(int size) {
    StringBuilder sb = new StringBuilder();

    for(int index = 0; index < size; ++index) {
      sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(kotlin.random.Random.Default.nextInt(62)));
    }

    String s = sb.toString();
    Intrinsics.checkNotNullExpressionValue(s, "StringBuilder().apply(builderAction).toString()");
    return s;
  }

  private Base62Encoder() {

  }
}
