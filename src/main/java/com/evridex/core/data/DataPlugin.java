/*
 * Exposes the user-settings upload to the Cordova JavaScript side by running each of five calls on
 * a worker thread and forwarding it to UploadUserSettingsProvider. getHash and getLastUploadInfo
 * report the current settings hash and the last recorded upload, so the page can compare them.
 * uploadNow uploads right away and blocks until the write finishes. enqueueUpload and
 * cancelEnqueuedUpload schedule or drop the one background upload job.
 */
package com.evridex.core.data;

import android.util.Log;

import app.device.AuthUtil;
import app.device.Md5Kt;
import result.Failure;
import result.Result;
import result.Success;
import app.userdata.UserSettings;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * @see UploadUserSettingsProvider
 */
public final class DataPlugin extends BaseCordovaPlugin {
  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {}
    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }

  /**
   * Sends the MD5 of the current user's settings, computed the same way as the version that
   * UserSettingsUploader stores after a successful write, so the result can be compared with
   * "uploadVersion" from getLastUploadInfo. requireNonNull throws if the settings cannot be
   * loaded.
   */
  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
  private final void getHash(CallbackContext callbackContext) throws IOException {
    UserSettings userSettings = Objects.requireNonNull(UserSettings.forCurrentUser(this.getAppContext()));
    String hash = Md5Kt.md5OfJson(userSettings.settings);
    callbackContext.success(hash);
  }

  /**
   * Blocks the worker thread for up to maxTime seconds while the write runs. If the settings are
   * unchanged, the task is already complete and the await returns at once. A timeout or a failed
   * write leaves as a declared exception rather than through callbackContext.error; only a load
   * Failure is reported as an error message.
   */
  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
  private final void uploadNow(long maxTime, CallbackContext callbackContext) throws IOException, InterruptedException, ExecutionException, TimeoutException {
    Result<Task<Void>, Throwable> result = UploadUserSettingsProvider.Companion.uploadSettings(this.getAppContext());
    if (result instanceof Success) {
      Task task = (Task) ((Success) result).getValue();
      Tasks.await(task, maxTime, TimeUnit.SECONDS);
      callbackContext.success();
    }

    if (result instanceof Failure) {
      Throwable t = (Throwable) ((Failure) result).getError();
      callbackContext.error(t.getMessage());
    }
  }

  /**
   * Schedules the background upload for the user who is logged in now, so the worker can later
   * skip it if another user has signed in. With no user or a blank id, nothing is enqueued and
   * error code 0 is returned.
   */
  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
  private final void enqueueUpload(long delayInSec, boolean replaceEnqueued, CallbackContext callbackContext) {
    String currUserId = AuthUtil.getCurrentUserId();

    if (currUserId != null && !StringsKt.isBlank(currUserId)) {
      UploadUserSettingsProvider.EnqueueOptions options =
              new UploadUserSettingsProvider.EnqueueOptions(delayInSec, replaceEnqueued, currUserId);
      UploadUserSettingsProvider.Companion.enqueue(this.getAppContext(), options);
      callbackContext.success();
    } else {
      Log.w("DataPlugin", "Not uploading. There is no user.");
      callbackContext.error(0);
    }

  }

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
  private final void cancelEnqueuedUpload(CallbackContext callbackContext) {
    // Cancels the unique upload work. Success is reported without waiting
    // for the cancellation to finish.
    UploadUserSettingsProvider.Companion.cancelEnqueuedUpload(this.getAppContext());
    callbackContext.success();
  }

  /**
   * Reads what the last successful write recorded on this device. Before any upload has succeeded,
   * "uploadVersion" is an empty string and "uploadAt" is -1.
   */
  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
  private final void getLastUploadInfo(CallbackContext callbackContext) {
    UploadUserSettingsProvider.UserSettingsUploader.Companion uploader =
            UploadUserSettingsProvider.UserSettingsUploader.Companion;
    Pair[] pairs = new Pair[]{
            TuplesKt.to("uploadVersion", uploader.getUploadedVersion(this.getAppContext())),
            TuplesKt.to("uploadAt",
                    uploader.getUploadedAt(this.getAppContext()))};

    Map map = MapsKt.mapOf(pairs);
    JSONObject info = new JSONObject(map);
    callbackContext.success(info);
  }

}
