/*
 * Lazy initializer for DeviceInfo's OS name, which the Companion reader sets to amazon-fireos on
 * Amazon devices and to Android otherwise.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OsNameGetter extends Lambda<String> implements Function0<String> {
   public static final OsNameGetter INSTANCE = new OsNameGetter();

   OsNameGetter() {
      super(0);
   }

   @Override
   public final String invoke() {
      return DeviceInfo.Companion.access$readOsName(DeviceInfo.Companion);
   }
}
