/*
 * Cordova plugin that loads an image from a URL on a worker thread and returns it to JavaScript as
 * a JPEG data URI. The options JSON is parsed first, and a parse failure ends the call with an
 * error before any loading. A timeout yields error code 0; other failures yield the exception
 * message, or the class name when there is no message.
 */
package com.evridex.core.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;

import app.image.InternetImageProvider;

import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import app.device.BitmapUtils;

public final class InternetImagePlugin extends BaseCordovaPlugin {

  @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
  private void getImage(String url, JSONObject options, CallbackContext callback) {
    GetImageOptions imageOptions;
    try {
      // Null options send null request options to the provider.
      imageOptions = options == null ? null : GetImageOptions.Companion.fromJson(options);
    } catch (Throwable parseError) {
      Log.e(TAG, "Unable to parse 'options'", parseError);
      callback.error("Invalid 'options'");
      return;
    }

    try {
      Context context = getAppContext();
      Bitmap bitmap = InternetImageProvider.loadImageBlocking(context, url, imageOptions != null ? imageOptions.toRequestOptions() : null);
      String base64 = BitmapUtils.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG);
      // The bitmap is recycled right after encoding and must not be used after this line.
      bitmap.recycle();
      callback.success("data:image/jpeg;base64," + base64);
    } catch (TimeoutException e) {
      String format = String.format("Unable to load image [url=%s]", url);
      Log.e(TAG, format, e);
      // A numeric 0 lets the caller tell a timeout apart from other failures, which send a string.
      callback.error(0);
    } catch (Exception e) {
      String format = String.format("Unable to load image [url=%s]", url);
      Log.e(TAG, format, e);
      String message = e.getMessage();
      callback.error(message == null ? e.getClass().getSimpleName() : message);
    }
  }

  private static final String TAG = "InternetImagePlugin";
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }
  }
}
