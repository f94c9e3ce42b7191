/*
 * Lazy initializer for DeviceInfo's emulator flag; it delegates to the Companion's fingerprint and
 * product check and is evaluated once.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmulatorCheck extends Lambda<Boolean> implements Function0<Boolean> {
   public static final EmulatorCheck INSTANCE = new EmulatorCheck();

   EmulatorCheck() {
      super(0);
   }

   @Override
   public final Boolean invoke() {
      return DeviceInfo.Companion.access$isEmulatorBuild(DeviceInfo.Companion);
   }
}
