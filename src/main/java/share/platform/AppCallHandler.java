/*
 * Base class for handling the outcome of an app call. Subclasses must implement onResult, while
 * cancel and error are forwarded to the optional callback and dropped when it is null.
 */
package share.platform;

import android.os.Bundle;

import k5.a_2;

import u4.o_2;
import u4.r_2;

import kotlin.jvm.internal.Intrinsics;

public abstract class AppCallHandler {
  private final o_2<?> callback;

  public AppCallHandler(o_2<?> callback) {
    this.callback = callback;
  }

  public abstract void onResult(a_2 appCall, Bundle results);

  public void onCancel(a_2 appCall) {
    Intrinsics.checkNotNullParameter(appCall, "appCall");
    if (callback != null) {
      callback.onCancel();
    }
  }

  public void onError(a_2 appCall, r_2 error) {
    Intrinsics.checkNotNullParameter(appCall, "appCall");
    Intrinsics.checkNotNullParameter(error, "error");
    if (callback != null) {
      callback.onError(error);
    }
  }
}
