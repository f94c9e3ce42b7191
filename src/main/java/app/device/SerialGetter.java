/*
 * Lazy initializer for DeviceInfo's serial; it supplies Build.SERIAL through the Companion reader
 * and is evaluated only on first access.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SerialGetter extends Lambda<String> implements Function0<String> {
   public static final SerialGetter INSTANCE = new SerialGetter();

   SerialGetter() {
      super(0);
   }

   @Override
   public final String invoke() {
      return DeviceInfo.Companion.access$readSerial(DeviceInfo.Companion);
   }
}
