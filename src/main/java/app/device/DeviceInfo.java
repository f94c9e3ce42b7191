/*
 * Holds process-wide device identity and build facts, created by Companion.init and read through
 * Companion.getInstance. Init reads the Android id at once and passes a Firebase installation id
 * request to runWhenUserUnlocked. The request's success listener later writes installId onto the
 * current shared instance, so installId can stay null for a while. Build values, the OS name, the
 * emulator flag and the composite id are each computed on first access by a lazy getter and cached
 * afterwards.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import reporting.ErrorReporter;

public final class DeviceInfo {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * Assigned by init through setInstance; getInstance throws until that has happened.
    */
   public static DeviceInfo instance;
   private final String androidId;
   /**
    * The only mutable field: it stays null until the installation id task succeeds and
    * InstallIdStore writes the id back.
    */
   private String installId;
   /**
    * Computed once on first read. If that read happens before installId arrives and the Android id
    * is blank, the manufacturer:model fallback stays cached even after the id is set.
    */
   private final Lazy compositeId;
   private final Lazy osVersion;
   private final Lazy osName;
   private final Lazy model;
   private final Lazy manufacturer;
   private final Lazy emulator;
   private final Lazy serial;

   private DeviceInfo(String androidId) {
      this.androidId = androidId;
      // Android id first, then the Firebase installation id, then "manufacturer:model"
      this.compositeId = LazyKt.lazy(() -> {
         String id = this.getAndroidId();
         if (id == null || StringsKt.isBlank(id)) {
            id = this.getInstallId();
            if (id == null || StringsKt.isBlank(id)) {
               id = this.getManufacturer() + ":" + this.getModel();
            }
         }
         return id;
      });
      // Each getter object calls back into a Companion reader, so these values come from Build
      // fields read on first use.
      this.osVersion = LazyKt.lazy(OsVersionGetter.INSTANCE);
      this.osName = LazyKt.lazy(OsNameGetter.INSTANCE);
      this.model = LazyKt.lazy(ModelGetter.INSTANCE);
      this.manufacturer = LazyKt.lazy(ManufacturerGetter.INSTANCE);
      this.emulator = LazyKt.lazy(EmulatorCheck.INSTANCE);
      this.serial = LazyKt.lazy(SerialGetter.INSTANCE);
   }

   public DeviceInfo(String androidId, DefaultConstructorMarker $constructor_marker) {
      this(androidId);
   }

   /**
    * Static accessor that lets the init lambda start the id request.
    */
   public static final Object access$requestInstallId(DeviceInfo deviceInfo) {
      return deviceInfo.requestInstallId();
   }

   public static final void access$setInstallId(DeviceInfo deviceInfo, String installId) {
      deviceInfo.installId = installId;
   }

   /**
    * Passes the task's success value on to the callback; the check rejects a null callback.
    */
   private static final void deliverResult(Function1 callback, Object value) {
      Intrinsics.checkNotNullParameter(callback, "$tmp0");
      callback.invoke(value);
   }

   /**
    * Returns the Task with its success listener attached, or a Kotlin failure value wrapping the
    * exception if getInstance or getId throws. The caller in init ignores this return value.
    */
   private final Object requestInstallId() {
      Object result;
      Throwable error = null;
      try {
         Task idTask = FirebaseInstallations.getInstance().getId();
         Function1 storeInstallId = InstallIdStore.INSTANCE;
         // A successful result is the value itself
         result = idTask.addOnSuccessListener(id -> deliverResult(storeInstallId, id));
      } catch (Throwable e) {
         error = e;
         result = ResultKt.createFailure(e);
      }

      // Only exceptions thrown while starting the request reach this block; the task's own outcome
      // is handled only by the success listener.
      if (error != null) {
         Log.e("DeviceInfo", "Unable to get Firebase installation id", error);
         ErrorReporter.Companion.getReporter().report(new IllegalStateException("Unable to get Firebase installation id", error));
      }

      return result;
   }

   public final String getCompositeId() {
      return (String)this.compositeId.getValue();
   }

   public final String getInstallId() {
      return this.installId;
   }

   public final String getManufacturer() {
      return (String)this.manufacturer.getValue();
   }

   public final String getModel() {
      return (String)this.model.getValue();
   }

   public final String getOsVersion() {
      return (String)this.osVersion.getValue();
   }

   public final String getOsName() {
      return (String)this.osName.getValue();
   }

   public final String getSerial() {
      return (String)this.serial.getValue();
   }

   /**
    * Null when reading the settings value failed or when the setting returned nothing.
    */
   public final String getAndroidId() {
      return this.androidId;
   }

   public final boolean isEmulator() {
      return ((Boolean)this.emulator.getValue()).booleanValue();
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Reads the Settings.Secure android_id value; any exception is logged and turned into null,
       * which compositeId treats like a blank id.
       */
      private final String readAndroidId(Context context) {
         String androidId;
         try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
         } catch (Exception e) {
            Log.e("DeviceInfo", "Unable to get UUID", e);
            androidId = null;
         }

         return androidId;
      }

      private final String readManufacturer() {
         String manufacturer = Build.MANUFACTURER;
         Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
         return manufacturer;
      }

      private final String readModel() {
         String model = Build.MODEL;
         Intrinsics.checkNotNullExpressionValue(model, "MODEL");
         return model;
      }

      private final String readOsVersion() {
         String release = Build.VERSION.RELEASE;
         Intrinsics.checkNotNullExpressionValue(release, "RELEASE");
         return release;
      }

      /**
       * Returns amazon-fireos only when Build.MANUFACTURER equals Amazon exactly, including case.
       */
      private final String readOsName() {
         return this.isAmazon() ? "amazon-fireos" : "Android";
      }

      private final String readSerial() {
         String serial = Build.SERIAL;
         Intrinsics.checkNotNullExpressionValue(serial, "SERIAL");
         return serial;
      }

      private final boolean isAmazon() {
         return Intrinsics.areEqual(Build.MANUFACTURER, "Amazon");
      }

      /**
       * True when the fingerprint contains generic or the product contains sdk, both matched
       * case-sensitively; e.g. a product named sdk_gphone yields true.
       */
      private final boolean isEmulatorBuild() {
         String fingerprint = Build.FINGERPRINT;
         Intrinsics.checkNotNullExpressionValue(fingerprint, "FINGERPRINT");
         if (!StringsKt.contains((CharSequence)fingerprint, (CharSequence)"generic", false)) {
            String product = Build.PRODUCT;
            Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
            if (!StringsKt.contains((CharSequence)product, (CharSequence)"sdk", false)) {
               return false;
            }
         }

         return true;
      }

      /**
       * Throws UninitializedPropertyAccessException if init has not run yet, so the return null
       * after that call is never reached.
       */
      public final DeviceInfo getInstance() {
         DeviceInfo deviceInfo = DeviceInfo.instance;
         if (deviceInfo != null) {
            return deviceInfo;
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            return null;
         }
      }

      public final void setInstance(DeviceInfo deviceInfo) {
         Intrinsics.checkNotNullParameter(deviceInfo, "<set-?>");
         DeviceInfo.instance = deviceInfo;
      }

      /**
       * The id is written through getInstance rather than the captured object, so if init runs
       * again the id lands on the newer instance.
       */
      public final void init(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         DeviceInfo deviceInfo = new DeviceInfo(this.readAndroidId(context), (DefaultConstructorMarker)null);
         UserUnlockKt.runWhenUserUnlocked(context, "DeviceInfo - Init Firebase Id", () -> {
            DeviceInfo.access$requestInstallId(deviceInfo);
            return Unit.INSTANCE;
         });
         this.setInstance(deviceInfo);
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Static accessors through which the lazy getter objects reach the private readers.
       */
      public static final String access$readManufacturer(Companion companion) {
         return companion.readManufacturer();
      }

      public static final String access$readModel(Companion companion) {
         return companion.readModel();
      }

      public static final String access$readOsVersion(Companion companion) {
         return companion.readOsVersion();
      }

      public static final String access$readOsName(Companion companion) {
         return companion.readOsName();
      }

      public static final String access$readSerial(Companion companion) {
         return companion.readSerial();
      }

      public static final boolean access$isEmulatorBuild(Companion companion) {
         return companion.isEmulatorBuild();
      }
   }
}
