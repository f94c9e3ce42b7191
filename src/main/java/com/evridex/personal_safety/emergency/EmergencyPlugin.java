/*
 * Cordova bridge for the safety features. JavaScript can schedule or cancel an expiry alarm
 * through ExpiryStorage, send help, control the monitoring service, run a shake-sensitivity test
 * and subscribe to emergency broadcasts. The @CordovaMethod methods are the actions JavaScript can
 * invoke, and those marked WORKER run off the main thread. initialize creates the
 * EmergencySubscriptions holder, subscribes it to EmergencyBroadcasts and refreshes monitoring.
 * onDestroy ends any running test and closes that subscription. A shake test keeps a temporary
 * AccelerationMonitor and an open callback in fields. Starting one stops normal monitoring, each
 * detected shake pings the callback, and stopping it restores monitoring.
 */
package com.evridex.personal_safety.emergency;

import android.content.Context;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;
import com.evridex.personal_safety.emergency.scheduled.CheckInTimerValidator;

import emergency.broadcast.EmergencyBroadcasts;

import app.device.BroadcastBuilder;
import app.device.GsonProvider;

import app.settings.DevUtilities;

import app.monitor.AccelerationMonitor;

import com.evridex.personal_safety.emergency.EmergencyProvider.HelpResult;

import alarm.ExpiryStorage;
import com.evridex.core.firebasefunctions.TimeAndUnit;

import app.settings.ShakeSettings;

import app.settings.ValidatorSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EmergencyPlugin extends BaseCordovaPlugin {
  public static final Companion Companion = new Companion(null);
  /**
   * Callback from the latest startShakeSensitivityTest call, held open for one OK result per
   * shake. It is null before a test and after stopShakeSensitivityTest.
   */
  private CallbackContext shakeTestCallback;
  /**
   * Non-null only while a shake test runs. changeShakeTestSensitivity and stopShakeSensitivityTest
   * use it to tell whether a test is active.
   */
  private AccelerationMonitor shakeTestDetector;
  /**
   * Assigned in initialize, so subscribe, unsubscribe and onDestroy rely on initialize having run
   * first.
   */
  private EmergencySubscriptions subscriptions;

  @CordovaMethod
  private final void changeShakeTestSensitivity(int value, CallbackContext callbackContext) {
    if (this.shakeTestDetector == null) {
      callbackContext.error("There is no active test detector");
    } else {
      // A fresh ShakeSettings over an empty JSONObject gets just the new sensitivity and
      // enabled=true, then is pushed into the running detector.
      JSONObject jsonSettings = new JSONObject();
      ShakeSettings settings = new ShakeSettings(jsonSettings);
      settings.setShakeSensitivity(value);
      settings.setEnabled(true);
      AccelerationMonitor detector = this.shakeTestDetector;
      detector.updateConfig(settings);
      callbackContext.success();
    }
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void cancelScheduledEmergency(CallbackContext callbackContext) {
    ExpiryStorage storage = ExpiryStorage.INSTANCE;
    Context appContext = this.getAppContext();
    storage.cancel(appContext);
    callbackContext.success();
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void hasScheduledEmergency(CallbackContext callbackContext) {
    ExpiryStorage storage = ExpiryStorage.INSTANCE;
    Context appContext = this.getAppContext();
    boolean hasScheduledEmergency = storage.isScheduled(appContext);
    callbackContext.sendPluginResult(new PluginResult(Status.OK, hasScheduledEmergency));
  }

  /**
   * OK with keepCallback true lets the same JavaScript callback fire again on later shakes. The
   * field is read at call time, so the result goes to whichever callback the most recent start
   * call stored.
   */
  private static final void notifyShakeTest(EmergencyPlugin plugin) {
    PluginResult pluginResult = new PluginResult(Status.OK);

    pluginResult.setKeepCallback(true);
    CallbackContext shakeTestCallback = plugin.shakeTestCallback;
    shakeTestCallback.sendPluginResult(pluginResult);
  }

  @CordovaMethod
  private final void refreshMonitoringService(CallbackContext callbackContext) {
    EmergencyProvider.Companion.getInstance().refreshMonitoring(this.getAppContext());
    callbackContext.success();
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void rescheduleCheckInTimerValidator(long remaining, CallbackContext callbackContext) throws JSONException {
    DevUtilities.Companion devUtilitiesCompanion = DevUtilities.Companion;
    Context appContext = this.getAppContext();
    ValidatorSettings validatorSettings = devUtilitiesCompanion.load(appContext).getDevUtilities().getSettings().getValidatorSettings();
    CheckInTimerValidator validator = CheckInTimerValidator.INSTANCE;
    TimeUnit unit = TimeUnit.SECONDS;
    // Both values are in seconds. The first TimeAndUnit takes the validator frequency from the
    // dev-utility settings and the second takes remaining; a frequency of 60 with remaining 300
    // gives (60, SECONDS) and (300, SECONDS).
    validator.enqueuePeriodic(appContext, new TimeAndUnit(validatorSettings.getValidatorFrequencyInSec(), unit), new TimeAndUnit(remaining, unit));
    callbackContext.success();
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void scheduleEmergencyAt(long epochMS, CallbackContext callbackContext) {
    // Only strictly past times are refused. An epochMS 1000 ms before now gets the error, while
    // one equal to the current time is stored.
    if (System.currentTimeMillis() > epochMS) {
      callbackContext.error("Can not schedule a emergency alarm in the past");
    } else {
      ExpiryStorage storage = ExpiryStorage.INSTANCE;
      Context appContext = this.getAppContext();
      storage.setExpiry(appContext, epochMS);
      callbackContext.success();
    }
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void sendHelp(CallbackContext callbackContext) throws JSONException {
    EmergencyProvider provider = EmergencyProvider.Companion.getInstance();
    Context applicationContext = this.cordova.getContext().getApplicationContext();
    // Blocks until sending finishes. On success, the SendResult is serialized with Gson and
    // reparsed as a JSONObject. On failure, only the message is passed back.
    HelpResult sendResult = provider.sendHelpBlocking(applicationContext, EmergencyProvider.TriggerMethod.AppButton);
    if (sendResult.isSuccess()) {
      String jsonStr = GsonProvider.getGson().toJson(sendResult);
      PluginResult pluginResult = new PluginResult(Status.OK, new JSONObject(jsonStr));
      callbackContext.sendPluginResult(pluginResult);
    } else {
      callbackContext.error(sendResult.getMessage());
    }

  }

  @CordovaMethod
  private final void startShakeSensitivityTest(int value, CallbackContext callbackContext) {
    // A monitor is built only on the first start. A repeated start keeps the running detector and
    // its sensitivity, ignores value and only replaces the stored callback below.
    if (this.shakeTestDetector == null) {
      JSONObject jsonSettings = new JSONObject();
      ShakeSettings settings = new ShakeSettings(jsonSettings);
      settings.setShakeSensitivity(value);
      settings.setEnabled(true);
      AccelerationMonitor monitor = AccelerationMonitor.start(this.getAppContext(), settings);

      monitor.addListener(() -> notifyShakeTest(this));
      this.shakeTestDetector = monitor;
      // Normal emergency monitoring is paused for the test and brought back by refreshMonitoring
      // in stopShakeSensitivityTest or onDestroy.
      EmergencyProvider.Companion.getInstance().stopMonitoring(this.getAppContext());
    }

    this.shakeTestCallback = callbackContext;
    // NO_RESULT with keepCallback true answers the call without closing it, so notifyShakeTest can
    // keep sending results on this callback.
    PluginResult pluginResult = new PluginResult(Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    CallbackContext shakeCallback = this.shakeTestCallback;
    shakeCallback.sendPluginResult(pluginResult);
  }

  @CordovaMethod
  private final void stopMonitoringService(CallbackContext callbackContext) {
    EmergencyProvider.Companion.getInstance().stopMonitoring(this.getAppContext());
    callbackContext.success();
  }

  @CordovaMethod
  private final void stopShakeSensitivityTest(CallbackContext callbackContext) {
    // Always answers its caller. When a test is running it first restores normal monitoring, stops
    // the detector and closes the held callback with keepCallback false.
    if (this.shakeTestDetector != null) {
      EmergencyProvider.Companion.getInstance().refreshMonitoring(this.getAppContext());
      AccelerationMonitor detector = this.shakeTestDetector;
      detector.stop();
      this.shakeTestDetector = null;
      PluginResult pluginResult = new PluginResult(Status.NO_RESULT);
      pluginResult.setKeepCallback(false);
      CallbackContext shakeCallback = this.shakeTestCallback;
      shakeCallback.sendPluginResult(pluginResult);
      this.shakeTestCallback = null;
    }
    callbackContext.success();
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void subscribeOnEmergency(String eventId, CallbackContext callbackContext) {
      EmergencySubscriptions subscriptions = this.subscriptions;
      // HashMap put replaces any callback already stored for the same eventId, so only the newest
      // one receives broadcasts.
      subscriptions.subscribe(eventId, callbackContext);
      // Kept open so that EmergencySubscriptions.onReceive can deliver an OK result here for every
      // later broadcast.
      PluginResult pluginResult = new PluginResult(Status.NO_RESULT);
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
  }

  @CordovaMethod
  private final void supportsAccelerometer(CallbackContext callbackContext) {
    boolean isAvailable = AccelerationMonitor.isAccelerometerAvailable(this.getAppContext());
    PluginResult pluginResult = new PluginResult(Status.OK, isAvailable);
    callbackContext.sendPluginResult(pluginResult);
  }

  @CordovaMethod(
      ReflectiveCordovaPlugin.ExecutionThread.WORKER
  )
  private final void unsubscribeOnEmergency(String eventId, CallbackContext callbackContext) {
    boolean result = false;
    EmergencySubscriptions subscriptions = this.subscriptions;
    // remove returns null for an eventId that was never subscribed, which leaves result false.
    // Otherwise the removed callback is closed with keepCallback false and the caller receives
    // true.
    CallbackContext unsubscribedCallback = subscriptions.unsubscribe(eventId);

    if(unsubscribedCallback != null) {
      result = true;
    }


    if(result) {
      PluginResult pluginResult = new PluginResult(Status.NO_RESULT);
      pluginResult.setKeepCallback(false);
      unsubscribedCallback.sendPluginResult(pluginResult);
    }

    callbackContext.sendPluginResult(new PluginResult(Status.OK, result));
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.subscriptions = new EmergencySubscriptions();
    EmergencySubscriptions subscriptions = this.subscriptions;
    // startMonitoring subscribes at most once; a call that finds a subscription already set
    // returns without subscribing again.
    subscriptions.startMonitoring(this.getActivity());
    EmergencyProvider.Companion.getInstance().refreshMonitoring(this.cordova.getActivity().getApplicationContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A running shake test is stopped and normal monitoring restored, as stopShakeSensitivityTest
    // does.
    if (this.shakeTestDetector != null) {
      EmergencyProvider.Companion.getInstance().refreshMonitoring(this.getAppContext());
      this.shakeTestDetector.stop();
      this.shakeTestDetector = null;
    }
    EmergencySubscriptions subscriptions = this.subscriptions;
    // Closes the broadcast subscription. A failing close is rethrown unchecked as a
    // RuntimeException.
    subscriptions.stopMonitoring();
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Maps JavaScript event IDs to their open callbacks and passes each received emergency broadcast
   * to all of them. onReceive, subscribe and unsubscribe are synchronized on this instance, so a
   * broadcast is never delivered while worker-thread calls change the map.
   */
  private static final class EmergencySubscriptions implements EmergencyBroadcasts.Receiver {
    /**
     * Handle returned by EmergencyBroadcasts.subscribe. stopMonitoring closes it as an
     * AutoCloseable.
     */
    private BroadcastBuilder subscription;
    private final Map<String,CallbackContext> contexts = new HashMap<>();

    @Override
    public synchronized void onReceive(EmergencyBroadcasts.Payload payload) {
      for (CallbackContext context : this.contexts.values()) {
          // Every callback gets the trigger's value with keepCallback true, so it stays registered
          // for later broadcasts until unsubscribeOnEmergency closes it.
          PluginResult pluginResult = new PluginResult(Status.OK, payload.getTrigger().getValue());
          pluginResult.setKeepCallback(true);
          context.sendPluginResult(pluginResult);
      }
    }

    public final void startMonitoring(Context context) {
      if (this.subscription != null) {
          return;
      }

      this.subscription = EmergencyBroadcasts.subscribe(context, this);
    }

    public final void stopMonitoring() {
        AutoCloseable currentSubscription = this.subscription;
        if(currentSubscription == null) {
            return;
        }

        try {
            currentSubscription.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final synchronized void subscribe(String eventId, CallbackContext callbackContext) {
        this.contexts.put(eventId, callbackContext);
    }

    public final synchronized CallbackContext unsubscribe(String eventId) {
        return this.contexts.remove(eventId);
    }
  }
}
