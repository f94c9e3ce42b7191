/*
 * Uploads the current user's settings to the Firebase Realtime Database node userSettings/<uid>,
 * either immediately through uploadSettings (which hands back the write Task) or later through a
 * WorkManager job that runs UploadWorker. Both paths first compare the MD5 of the settings JSON
 * with the hash saved in SharedPreferences after the last successful write, and they skip the
 * upload when the two are equal. Each write adds an "__uploader" entry with the device id, hash,
 * client time and server time. Enqueueing and cancelling share one unique work name, so the
 * replace flag decides whether a new request supersedes a pending one.
 */
package com.evridex.core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.database.DatabaseProvider;
import app.device.AuthUtil;
import app.device.DeviceInfo;
import app.device.JsonMapKt;
import app.device.Md5Kt;
import result.Failure;
import result.Result;
import result.Success;
import app.userdata.UserSettings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * Creates (or just enqueues) tasks for uploading the user settings
 */
public final class UploadUserSettingsProvider {
  public static final UploadUserSettingsProvider.Companion Companion = new UploadUserSettingsProvider.Companion(null);

  /** The Companion's upload, for Kotlin callers. */
  public static Result<Task<Void>, Throwable> uploadSettings(Context appContext) throws IOException {
    return Companion.uploadSettings(appContext);
  }

  /**
   * Static shortcut to Companion.enqueue, used by DataPlugin's enqueueUpload.
   */
  public static final Operation enqueue(Context context, EnqueueOptions options) {
    return Companion.enqueue(context, options);
  }

  public static final class UserSettingsUploader {
    public static final UserSettingsUploader.Companion Companion = new UserSettingsUploader.Companion(null);
    /**
     * Default-argument bridge: bit 4 of mask means clientTime was not supplied, so the current
     * time is used instead. For example, mask 4 with clientTime 0 uploads with
     * System.currentTimeMillis(), while mask 0 keeps the given value. marker is ignored.
     */
    public static Task uploadWithDefaults(UserSettingsUploader uploader, Context appContext, UserSettings userSettings, long clientTime, int mask, Object marker) throws IOException {
      if ((mask & 4) != 0) {
        clientTime = System.currentTimeMillis();
      }
      return uploader.upload(appContext, userSettings, clientTime);
    }

    /**
     * The hash is computed once and used twice: it goes into the uploaded "__uploader" map, and
     * the success listener stores it as the uploaded version. setValue writes the whole settings
     * map to the user's node. currentUserRef throws IllegalStateException when no one is logged
     * in, before any write starts.
     */
    public final Task<Void> upload(Context appContext, UserSettings userSettingsDataHelper, long clientTime) throws IOException {
      String hash = Md5Kt.md5OfJson(userSettingsDataHelper.settings);
      UploadInfo uploadInfo = new UploadInfo(hash, clientTime);
      Map<String, Object> settingsMap = Companion.putUploaderInfo(JsonMapKt.toMap(userSettingsDataHelper.settings), uploadInfo);
      Task<Void> task = Companion.currentUserRef().setValue(settingsMap);
      // The hash and time are saved once the write succeeds (on the thread that completes it, so
      // before a waiting caller resumes), so a write that fails or times out is uploaded again.
      // From then on, isUploadNeeded returns false for these settings.
      task.addOnSuccessListener(Runnable::run, unused -> Companion.saveUploadInfo(appContext, uploadInfo.getHash()));
      return task;
    }

    public static final class Companion {
      /**
       * One private preferences file holds both the upload time and the version, and it is shared
       * by all users on the device.
       */
      private final SharedPreferences getPrefs(Context appContext) {
        return appContext.getSharedPreferences("UserSettingUploads", Context.MODE_PRIVATE);
      }

      /**
       * Device clock time of the last successful write, or -1 if none has been recorded.
       */
      public final long getUploadedAt(Context appContext) {
        return this.getPrefs(appContext).getLong("uploadedAt", -1L);
      }

      /**
       * Hash of the last settings that uploaded successfully, or the empty-string default if none
       * has been recorded.
       */
      public final String getUploadedVersion(Context appContext) {
        String uploadedVersion = this.getPrefs(appContext).getString("uploadedVersion", "");
        return Objects.requireNonNull(uploadedVersion);
      }

      /**
       * Compares the stored hash with a fresh hash of the settings. Any edit since the last
       * successful write changes the hash and returns true. The stored value is not tied to a user
       * id, so it is compared with whichever user's settings are passed in.
       */
      public final boolean isUploadNeeded(Context appContext, UserSettings userSettingsDataHelper) throws IOException {
        String uploadedVersion = this.getUploadedVersion(appContext);
        return !Objects.equals(uploadedVersion, Md5Kt.md5OfJson(userSettingsDataHelper.settings));
      }

      /**
       * Mutates and returns the same map, so the map passed in must be modifiable. A setting
       * already named "__uploader" is overwritten.
       */
      private final <T extends Map<String, Object>> T putUploaderInfo(T map, UploadInfo uploadInfo) {
        map.put("__uploader", uploadInfo.toMap());
        return map;
      }

      /**
       * Records the local time of success, not the server time. apply() commits to disk
       * asynchronously.
       */
      private final void saveUploadInfo(Context appContext, String hash) {
        SharedPreferences.Editor editor = this.getPrefs(appContext).edit();
        editor.putLong("uploadedAt", System.currentTimeMillis());
        editor.putString("uploadedVersion", hash);
        editor.apply();
      }

      /**
       * The user id is read at call time, so the write goes to whoever is logged in when upload
       * runs.
       */
      private final DatabaseReference currentUserRef() {
        String currUserId = AuthUtil.getCurrentUserId();
        if (currUserId == null || StringsKt.isBlank(currUserId)) {
          throw new IllegalStateException("No logged in user");
        }
        return DatabaseProvider.getInstance().getReference("userSettings").child(currUserId);
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
        this();
      }
    }
  }

  public static final class UploadWorker extends Worker {
    public static final UploadWorker.Companion Companion = new UploadWorker.Companion(null);

    public static final class Companion {
      private Companion() {
      }

      /**
       * Wraps a key/value map as WorkManager output data. doWork uses it to report "didUpload".
       */
      private final Data buildWorkData(Map<String, ?> map) {
        return new Data.Builder().putAll((Map) map).build();
      }

      public static final Data toWorkData(Companion companion, Map map) {
        return companion.buildWorkData(map);
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
        this();
      }
    }

    /**
     * Only timeouts are retried, and only while fewer than 3 earlier attempts have run. Attempt
     * counts 0, 1 and 2 return true, and count 3 gives up, so a write that keeps timing out runs
     * at most four times. Any other exception fails at once.
     */
    private final boolean isRetryableError(Throwable error) {
      if (!(error instanceof TimeoutException)) {
        return false;
      }
      return this.getRunAttemptCount() < 3;
    }

    @Override
    public ListenableWorker.Result doWork() {
      // Checks run in order: no logged-in user or a changed user ends the job as failure;
      // unloadable settings retry; unchanged settings succeed with didUpload false; otherwise the
      // upload runs.
      String currUserId = AuthUtil.getCurrentUserId();
      if (currUserId == null) {
        Log.e("UploadUserSettingsProvider.Worker", "No logged in user");
        return ListenableWorker.Result.failure();
      }
      // forUser is set by Companion.enqueue, so a missing value means the request was built
      // elsewhere. It throws rather than returning a result.
      String userId = this.getInputData().getString("forUser");
      if (userId == null || StringsKt.isBlank(userId)) {
        throw new IllegalArgumentException("'forUser' can not null or blank");
      }
      // Protects the new user's node: uploading here would write the enqueued user's settings
      // under the current user's id, because currentUserRef uses the current id.
      if (!userId.contentEquals(currUserId)) {
        Log.e("UploadUserSettingsProvider.Worker",
                "Current user has changed. It is no longer the user for the enqueued settings [c: " + currUserId
                + "] [f: " + userId + "]");
        return ListenableWorker.Result.failure();
      }
      UserSettings userSettings;
      boolean uploadNeeded;
      try {
        // A retry follows the exponential backoff with a 30 s start that enqueue sets on the
        // request.
        userSettings = UserSettings.forUser(this.getApplicationContext(), userId);
        if (userSettings == null) {
          return ListenableWorker.Result.retry();
        }
        uploadNeeded = UserSettingsUploader.Companion.isUploadNeeded(this.getApplicationContext(), userSettings);
      } catch (IOException e) {
        // doWork() can't declare checked exceptions, so the failure is rethrown unchecked
        throw new RuntimeException(e);
      }
      if (!uploadNeeded) {
        return ListenableWorker.Result.success(UploadWorker.Companion.toWorkData(Companion, MapsKt.mapOf(TuplesKt.to("didUpload", false))));
      }

      try {
        // clientTime is the moment the job was enqueued, not when it runs. It is -1 if the input
        // has no timestamp.
        long timestamp = this.getInputData().getLong("timestamp", -1L);
        Task<Void> task = new UserSettingsUploader().upload(this.getApplicationContext(), userSettings, timestamp);
        // A timeout here throws TimeoutException, which isRetryableError may retry. A rejected
        // write surfaces as an ExecutionException and ends as failure.
        Tasks.await(task, 60L, TimeUnit.SECONDS);
        return ListenableWorker.Result.success(UploadWorker.Companion.toWorkData(Companion, MapsKt.mapOf(TuplesKt.to("didUpload", true))));
      } catch (Exception e) {
        Log.e("UploadUserSettingsProvider.Worker", "Failed saving to rtdb", e);
        return this.isRetryableError(e) ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
      }
    }

    public UploadWorker(Context context, WorkerParameters workerParams) {
      super(context, workerParams);
    }
  }

  /**
   * Metadata stored beside the settings so each upload records which device wrote it, which
   * settings version it carried, and when.
   */
  public static final class UploadInfo {
    public static final UploadInfo.Companion Companion = new UploadInfo.Companion(null);
    private final long clientTime;
    private final String uploaderId;
    private final String hash;

    /**
     * ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time on
     * write, so the entry holds both client and server time. "did" is the device's composite id
     * and "h" is the settings hash.
     */
    public final Map<String, Object> toMap() {
      return MapsKt.mapOf(
              new Pair[]{TuplesKt.to("did", uploaderId),
                      TuplesKt.to("appVer", "1.19.1"),
                      TuplesKt.to("h", hash),
                      TuplesKt.to("clientTime", clientTime),
                      TuplesKt.to("serverTime",
                              ServerValue.TIMESTAMP)});
    }

    public final String getHash() {
      return hash;
    }

    private UploadInfo(String uploaderId, String hash, long clientTime) {
      this.uploaderId = uploaderId;
      this.hash = hash;
      this.clientTime = clientTime;
    }

    /**
     * The uploader id always comes from the DeviceInfo singleton, so callers supply only the hash
     * and the time.
     */
    public UploadInfo(String hash, long clientTime) {
      this(DeviceInfo.Companion.getInstance().getCompositeId(), hash, clientTime);
    }

    public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
        this();
      }
    }
  }

  public static final class EnqueueOptions {
    public static final EnqueueOptions.Companion Companion = new EnqueueOptions.Companion(null);
    private long delayInSec;
    private boolean replaceEnqueued;
    private String forUser;

    public final long getDelayInSec() {
      return this.delayInSec;
    }

    public final boolean getReplaceEnqueued() {
      return this.replaceEnqueued;
    }

    public final String getForUser() {
      return this.forUser;
    }

    public EnqueueOptions(long delayInSec, boolean replaceEnqueued, String forUser) {
      this.delayInSec = delayInSec;
      this.replaceEnqueued = replaceEnqueued;
      this.forUser = forUser;
    }

    /**
     * Default-argument bridge: bit 1 sets the delay to 600 s, bit 2 sets replaceEnqueued to true,
     * and bit 4 takes the current user id, throwing NullPointerException if no one is logged in.
     */
    public EnqueueOptions(long delayInSec, boolean replaceEnqueued, String forUser, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? 600L : delayInSec,
              (mask & 2) != 0 ? true : replaceEnqueued,
              (mask & 4) != 0 ? Objects.requireNonNull(AuthUtil.getCurrentUserId()) : forUser);
    }

    /**
     * Mask 7 applies all three defaults: a 600 s delay, replace any enqueued upload, and the
     * current user.
     */
    public EnqueueOptions() {
      this(0L, false, null, 7, null);
    }

    public static final EnqueueOptions createForUser(String user) {
      return Companion.createForUser(user);
    }

    public final static class Companion {
      /**
       * Mask 3 defaults only the delay and the replace flag. For example, createForUser("u") gives
       * delayInSec 600, replaceEnqueued true and forUser "u".
       */
      public final EnqueueOptions createForUser(String user) {
        return new EnqueueOptions(0L, false, user, 3, null);
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
        this();
      }
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      } else if (!(other instanceof EnqueueOptions)) {
        return false;
      } else {
        EnqueueOptions options = (EnqueueOptions)other;
        if (this.delayInSec != options.delayInSec) {
          return false;
        } else if (this.replaceEnqueued != options.replaceEnqueued) {
          return false;
        } else {
          return Objects.equals(this.forUser, options.forUser);
        }
      }
    }

    @Override
    public int hashCode() {
      // Combines the same three fields that equals compares, so equal options hash alike.
      int result = Long.hashCode(this.delayInSec) * 31;
      return (result + (this.replaceEnqueued ? 1 : 0)) * 31 + this.forUser.hashCode();
    }

    @Override
    public String toString() {
      return "EnqueueOptions(delayInSec=" + this.delayInSec + ", replaceEnqueued=" + this.replaceEnqueued + ", forUser=" + this.forUser + ')';
    }
  }

  public static final class Companion {

    /**
     * Cancels the enqueued upload work.
     */
    public final Operation cancelEnqueuedUpload(Context context) {
      // Uses the same unique name as enqueue, so the pending or running upload job is what gets
      // cancelled.
      return WorkManager.getInstance(context).cancelUniqueWork("UploadUserSettingsProvider-upload");
    }

    /**
     * There are three outcomes: Failure when the settings cannot be loaded; Success holding an
     * already-completed task when the hash is unchanged; and Success holding the pending write
     * task, stamped with the current time through mask 4. IOException from hashing, and
     * IllegalStateException when no user is logged in, are thrown rather than wrapped.
     */
    public final Result<Task<Void>, Throwable> uploadSettings(Context appContext) throws IOException {
      UserSettings userSettings = UserSettings.forCurrentUser(appContext);

      if (userSettings == null) {
        IllegalStateException error = new IllegalStateException("Could not load user settings");
        Log.e("UploadUserSettingsProvider", error.getMessage(), error);
        return new Failure<>(error);
      } else {
        if (!UserSettingsUploader.Companion.isUploadNeeded(appContext, userSettings)) {
          return new Success<>(Tasks.forResult((Void) null));
        } else {
          Task<Void> task = UserSettingsUploader.uploadWithDefaults(new UserSettingsUploader(), appContext, userSettings, 0L, 4, null);
          return new Success<>(task);
        }
      }
    }


    /**
     * The job runs only with a network connection, after the requested delay. The timestamp is
     * taken now and becomes the upload's clientTime. With REPLACE, the new request (with its new
     * timestamp and delay) supersedes existing work under the shared name. With KEEP, pending work
     * stays and this request is dropped.
     */
    public final Operation enqueue(Context context, EnqueueOptions options) {
      if (StringsKt.isBlank(options.getForUser())) {
        throw new IllegalArgumentException("User can not be blank");
      } else {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data data = new Data.Builder()
                .putString("forUser", options.getForUser())
                .putLong("timestamp", System.currentTimeMillis())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .setInitialDelay(options.getDelayInSec(), TimeUnit.SECONDS)
                .build();
        ExistingWorkPolicy existingPolicy;
        if (options.getReplaceEnqueued()) {
          existingPolicy = ExistingWorkPolicy.REPLACE;
        } else {
          existingPolicy = ExistingWorkPolicy.KEEP;
        }

        return WorkManager.getInstance(context).enqueueUniqueWork("UploadUserSettingsProvider-upload", existingPolicy, request);
      }

    }

    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }

  }
}
