/*
 * Helpers that read string and int extras from an Intent and fall back to a default value,
 * optionally reporting a missing key. When a key is missing, a readable dump of all extras goes to
 * the error reporter as an error line, followed by an IllegalArgumentException, and then the
 * default is returned. The unchecked variants always report misses; the Checked variants let the
 * caller turn reporting off.
 */
package app.device;

import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import reporting.ErrorReporter;

public final class IntentExtrasKt {
   /**
    * Example: extras id=5 and name=x give {id=5, name=x}, in the Bundle's keySet order. The -1
    * limit means no entry is ever truncated.
    */
   public static final String describeExtras(Intent $this$describeExtras) {
      Intrinsics.checkNotNullParameter($this$describeExtras, "<this>");
      Bundle bundle = $this$describeExtras.getExtras();
      if (bundle == null) {
         return "Intent.extras is null";
      }

      // Keeping an absent bundle apart from an empty one makes the report show which case applied.
      if (bundle.isEmpty()) {
         return "Intent.extras is empty";
      }

      Set<String> keys = bundle.keySet();
      Intrinsics.checkNotNullExpressionValue(keys, "bundle.keySet()");
      return CollectionsKt.joinToString(keys, ", ", "{", "}", -1, "...", new Function1<String, CharSequence>() {
         @Override
         public CharSequence invoke(String key) {
            return key + '=' + bundle.get(key);
         }
      });
   }

   public static final String getStringExtra(Intent $this$stringExtra, String property, String defaultValue) {
      Intrinsics.checkNotNullParameter($this$stringExtra, "<this>");
      Intrinsics.checkNotNullParameter(property, "property");
      return getStringExtraChecked($this$stringExtra, property, defaultValue, true);
   }

   /**
    * Presence is decided by hasExtra, so a key holding a non-String value counts as present, and
    * Bundle.getString then returns null rather than the default.
    */
   public static final String getStringExtraChecked(Intent $this$getStringExtraChecked, String property, String defaultValue, boolean logMissing) {
      Intrinsics.checkNotNullParameter($this$getStringExtraChecked, "<this>");
      Intrinsics.checkNotNullParameter(property, "property");
      String value;
      if (!$this$getStringExtraChecked.hasExtra(property)) {
         if (logMissing) {
            logMissingExtra($this$getStringExtraChecked, property);
         }

         value = defaultValue;
      } else {
         Bundle extras = $this$getStringExtraChecked.getExtras();
         // Extras cannot be null here because hasExtra returned true.
         Intrinsics.checkNotNull(extras);
         value = extras.getString(property);
      }

      return value;
   }

   /**
    * Sends two entries: an error line listing every extra, then an exception naming the missing
    * key.
    */
   private static final void logMissingExtra(Intent $this$logMissingExtra, String property) {
      ErrorReporter.Companion reporter = ErrorReporter.Companion;
      reporter.getReporter().error("Invalid intent.extras - " + describeExtras($this$logMissingExtra));
      reporter.getReporter().report(new IllegalArgumentException("Invalid intent. No '" + property + "' data"));
   }

   public static final Integer getIntExtra(Intent $this$intExtra, String property, Integer defaultValue) {
      Intrinsics.checkNotNullParameter($this$intExtra, "<this>");
      Intrinsics.checkNotNullParameter(property, "property");
      return getIntExtraChecked($this$intExtra, property, defaultValue, true);
   }

   /**
    * For a key that is present, Bundle.getInt returns 0 when the stored value is not an int, never
    * the caller's default; e.g. a stored string "5" yields 0.
    */
   public static final Integer getIntExtraChecked(Intent $this$getIntExtraChecked, String property, Integer defaultValue, boolean logMissing) {
      Intrinsics.checkNotNullParameter($this$getIntExtraChecked, "<this>");
      Intrinsics.checkNotNullParameter(property, "property");
      Integer value;
      if (!$this$getIntExtraChecked.hasExtra(property)) {
         if (logMissing) {
            logMissingExtra($this$getIntExtraChecked, property);
         }

         value = defaultValue;
      } else {
         Bundle extras = $this$getIntExtraChecked.getExtras();
         Intrinsics.checkNotNull(extras);
         value = extras.getInt(property);
      }

      return value;
   }
}
