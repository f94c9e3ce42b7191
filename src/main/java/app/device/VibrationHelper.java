/*
 * Vibrates the device once for a given duration in milliseconds, using the API available on the
 * running Android version.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {
   public static void vibrate(Context context, long duration) {
      Vibrator vibrator = (Vibrator)context.getSystemService("vibrator");
      // From API 26 on, a one-shot effect at the default amplitude is used; older versions take
      // the plain duration call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
         vibrator.vibrate(duration);
      }

   }
}
