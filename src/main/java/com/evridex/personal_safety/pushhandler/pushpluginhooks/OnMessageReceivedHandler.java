/*
 * Receives incoming push messages and routes them by the "_from" extra. Messages on the
 * reload-config topic go to ReloadConfigAction, which starts the "admin.reloadRemoteConfig" native
 * handler. All others go to NativeActionDispatcher, which checks that the message's fields are
 * present and builds NotificationData. It then drops a message meant for another user, or marks
 * the message received and starts the native handler named by its action. Both private actions are
 * stateless singletons reached through their instance fields.
 */
package com.evridex.personal_safety.pushhandler.pushpluginhooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData;

import app.device.IntentExtrasKt;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.messages.MessageData;

import push.notification.NotificationData;

import app.push.HandlerRegistry;
import app.push.NotificationDataFactory;
import app.push.TopicSubscriber;

import reporting.ErrorReporter;

public final class OnMessageReceivedHandler extends BroadcastReceiver {

    public static final Companion Companion = new Companion(null);
    private static final String TAG = ("Push_" + OnMessageReceivedHandler.class.getSimpleName());


    @Override
    public void onReceive(Context context, Intent intent) {
        String from = IntentExtrasKt.getStringExtraChecked(intent, "_from", null, true);
        // Without a sender the message cannot be routed, so it is logged and dropped.
        if (from == null) {
            Log.e(TAG, "Can not determine FCM channel. Missing 'from' property");
            return;
        }
        // Exact match only; any other sender, topic or not, falls through to native action
        // dispatch.
        if (Intrinsics.areEqual(from, "/topics/glbc-reloadConfig")) {
            ReloadConfigAction reloadConfigAction = ReloadConfigAction.instance;
            Context applicationContext = context.getApplicationContext();
            reloadConfigAction.reloadConfig(applicationContext, intent);
            return;
        }
        NativeActionDispatcher nativeActionDispatcher = NativeActionDispatcher.instance;
        Context applicationContext = context.getApplicationContext();
        nativeActionDispatcher.dispatch(applicationContext, intent);
    }

    public static final String getTag() {
        return TAG;
    }

    private static final class NativeActionDispatcher {
        public static final NativeActionDispatcher instance = new NativeActionDispatcher();

        private NativeActionDispatcher() {
        }

        /**
         * Each early return leaves the message without a native handler: incomplete fields, a
         * different receiver, missing action data or an ignored action.
         */
        public final void dispatch(Context appContext, Intent intent) {
            if (!this.instance.isValidIntent(intent)) {
                return;
            }
            NotificationData notification = NotificationDataFactory.Companion.createNotificationData(intent);
            // For another user's message, the receiver id is unsubscribed when not blank, and the
            // shown notification is dismissed.
            if (!notification.isIntendedReceiver()) {
                Log.w(TAG, "Skip native action. Notification is not intended for the current user.");
                String receiverId = notification.getReceiverId();
                processSource(receiverId);
                notification.dismissNotification(appContext);
                return;
            }
            // Marked received before the action checks, so messages whose action is missing or
            // ignored are still recorded as received.
            notification.markReceived(appContext);
            ActionHandlerData actionData = notification.getActionData();
            if (actionData == null) {
                return;
            }
            String actionName = notification.getActionName();
            if (!actionData.getNotIgnored()) {
                return;
            }
            HandlerRegistry.Companion handlerRegistry = HandlerRegistry.Companion;
            Bundle extras = intent.getExtras();
            // Throws NullPointerException when the intent carries no extras, ending the receive
            // before any handler starts.
            Intrinsics.checkNotNull(extras);
            boolean handled = handlerRegistry.startNativeHandler(appContext, actionName, extras);
            // When no handler is started for the action name, the notification is told its data is
            // unsupported.
            if (!handled) {
                notification.notifyUnsupportedData(appContext);
            }
        }

        private final boolean isValidIntent(Intent intent) {
            // Valid only when MessageData reports every expected field present in the intent.
            return MessageData.Companion.getPresence(intent).isAllPresent();
        }

        private final void processSource(String senderId) {
            // Blank ids are skipped, so unsubscribeUser only receives non-blank values.
            if (StringsKt.isBlank(senderId)) {
                return;
            }
            TopicSubscriber.instance.unsubscribeUser(senderId);
        }
    }

    private static final class ReloadConfigAction {
        public static final ReloadConfigAction instance = new ReloadConfigAction();

        private ReloadConfigAction() {
        }

        public final void reloadConfig(Context appContext, Intent intent) {
            HandlerRegistry.Companion handlerRegistry = HandlerRegistry.Companion;
            Bundle extras = intent.getExtras();
            Intrinsics.checkNotNull(extras);
            boolean actionHandled = handlerRegistry.startNativeHandler(appContext, "admin.reloadRemoteConfig", extras);
            // A missing handler is not surfaced to the user; it is only reported to ErrorReporter
            // as an IllegalStateException naming the action.
            if (!actionHandled) {
                ErrorReporter.Companion.getInstance().report(
                        new IllegalStateException("Can not reload config action handler - " + "admin.reloadRemoteConfig"));
            }
        }
    }


    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
