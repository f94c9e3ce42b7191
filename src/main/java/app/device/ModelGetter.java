/*
 * Lazy initializer for DeviceInfo's model; it returns Build.MODEL through the Companion reader,
 * once per instance.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ModelGetter extends Lambda<String> implements Function0<String> {
   public static final ModelGetter INSTANCE = new ModelGetter();

   ModelGetter() {
      super(0);
   }

   @Override
   public final String invoke() {
      return DeviceInfo.Companion.access$readModel(DeviceInfo.Companion);
   }
}
