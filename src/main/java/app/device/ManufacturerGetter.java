/*
 * Lazy initializer for DeviceInfo's manufacturer; it returns Build.MANUFACTURER through the
 * Companion reader and is read once per DeviceInfo instance.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ManufacturerGetter extends Lambda<String> implements Function0<String> {
   public static final ManufacturerGetter INSTANCE = new ManufacturerGetter();

   ManufacturerGetter() {
      super(0);
   }

   @Override
   public final String invoke() {
      return DeviceInfo.Companion.access$readManufacturer(DeviceInfo.Companion);
   }
}
