/*
 * Lazy initializer for DeviceInfo's OS version; it supplies Build.VERSION.RELEASE through the
 * Companion reader and is evaluated once per instance.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OsVersionGetter extends Lambda<String> implements Function0<String> {
   public static final OsVersionGetter INSTANCE = new OsVersionGetter();

   OsVersionGetter() {
      super(0);
   }

   @Override
   public final String invoke() {
      return DeviceInfo.Companion.access$readOsVersion(DeviceInfo.Companion);
   }
}
