/*
 * Success callback for the Firebase installation id task: it stores the id on the current
 * DeviceInfo instance.
 */
package app.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class InstallIdStore extends Lambda implements Function1 {
   public static final InstallIdStore INSTANCE = new InstallIdStore();

   InstallIdStore() {
      super(1);
   }

   /**
    * Finds the instance through getInstance, which throws if DeviceInfo.init has not set it yet.
    */
   public final void storeInstallId(String installId) {
      DeviceInfo.access$setInstallId(DeviceInfo.Companion.getInstance(), installId);
   }

   @Override
   public Object invoke(Object value) {
      this.storeInstallId((String)value);
      return Unit.INSTANCE;
   }
}
