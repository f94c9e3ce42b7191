/*
 * Computes MD5 digests of strings and JSON objects and renders them as lowercase hex. Text is
 * encoded as UTF-8 before hashing, and HexByteFormatter turns the 16 digest bytes into a
 * 32-character string.
 */
package app.device;

import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class Md5Kt {
   public static final String md5Hex(String $this$md5Hex) throws IOException {
      Intrinsics.checkNotNullParameter($this$md5Hex, "<this>");
      return toHex(md5Bytes($this$md5Hex));
   }

   /**
    * Any exception, including NoSuchAlgorithmException from getInstance, is rethrown unchanged
    * without being declared.
    */
   public static final byte[] md5Bytes(String str) {
      try {
         Intrinsics.checkNotNullParameter(str, "str");
         MessageDigest digest = MessageDigest.getInstance("MD5");
         byte[] bytes = str.getBytes(Charsets.UTF_8);
         Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
         byte[] hash = digest.digest(bytes);
         Intrinsics.checkNotNullExpressionValue(hash, "getInstance(\"MD5\").digest(str.toByteArray(UTF_8))");
         return hash;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Joins the per-byte hex with no separator, and the -1 limit means nothing is truncated; e.g.
    * bytes 0x0a and 0xff give 0aff.
    */
   public static final String toHex(byte[] bytes) throws IOException {
      Intrinsics.checkNotNullParameter(bytes, "<this>");
      return ArraysKt.joinToString(bytes, "", "", "", -1, "...", HexByteFormatter.INSTANCE);
   }

   /**
    * The hash depends on the exact text that toString produces, including key order and spacing.
    */
   public static final String md5OfJson(JSONObject $this$md5OfJson) throws IOException {
      Intrinsics.checkNotNullParameter($this$md5OfJson, "<this>");
      String json = $this$md5OfJson.toString();
      Intrinsics.checkNotNullExpressionValue(json, "this.toString()");
      return md5Hex(json);
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
