/*
 * Connects a Cordova web layer to native push handling. The web side calls execute with "register"
 * to have HandlerRegistry register native handlers. It calls execute with "onFinish" to leave a
 * CallbackContext with PushEventDispatcher under an event name. initialize stores the text parser
 * and large icon handler class names in private preferences and subscribes to the reload-config
 * topic, and onDestroy unregisters the dispatcher. The nested HandlerRegistrar holds the
 * preference writes so OnAppUpdateHandler can repeat them outside the plugin.
 */
package com.evridex.personal_safety.pushhandler;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

import app.push.HandlerRegistry;
import app.push.PushEventDispatcher;
import push.SenderInfoHandler;
import app.push.TextSubstitute;
import app.push.TopicSubscriber;

public final class PushHandlerPlugin extends CordovaPlugin {
    public static final HandlerRegistrar Companion;
    /**
     * Returns true for the two known actions and false for any other, which Cordova treats as an
     * unknown action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (Intrinsics.areEqual(action, "register")) {
            register();
            return true;
        }
        else if (!Intrinsics.areEqual(action, "onFinish")) {
            return false;
        }
        else {
            // optString yields an empty string when args has no first element; the callback is
            // still registered under that key.
            String finishEvent = args.optString(0, "");
            handleFinish(finishEvent, callbackContext);
            return true;
        }
    }

    /**
     * The callback is handed to the dispatcher unanswered, so any reply to the web side comes from
     * PushEventDispatcher.
     */
    private final void handleFinish(final String finishEvent, final CallbackContext callbackContext) {
        PushEventDispatcher.Companion.getInstance().addCallback(finishEvent, callbackContext);
    }

    private final void register() {
        final Context context = cordova.getActivity().getApplicationContext();
        HandlerRegistry.Companion companion = HandlerRegistry.Companion;
        companion.registerHandlers(context);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        HandlerRegistrar handlerRegistrar = Companion;
        Context appContext = cordova.getActivity().getApplicationContext();
        handlerRegistrar.registerTextParser(appContext);
        handlerRegistrar.registerLargeIconHandler(appContext);
        TopicSubscriber.instance.subscribeReloadConfig();
    }

    @Override
    public void onDestroy() {
        PushEventDispatcher.Companion.getInstance().unregister();
    }


    static {
        // Created once at class load, so this plugin and OnAppUpdateHandler share one registrar.
        Companion = new HandlerRegistrar(null);
    }

    public static final class HandlerRegistrar {
        private HandlerRegistrar() {
        }

        public HandlerRegistrar(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Stores the same class name under both keys, so titles and messages both name
         * TextSubstitute; repeated calls write identical values, and apply commits asynchronously.
         */
        public final void registerTextParser(Context appContext) {
            SharedPreferences prefs = appContext.getSharedPreferences("Push_TextParser", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("titleParser", TextSubstitute.class.getName());
            edit.putString("messageParser", TextSubstitute.class.getName());
            edit.apply();
        }

        public final void registerLargeIconHandler(Context appContext) {
            SharedPreferences.Editor edit = appContext.getSharedPreferences("Push_LargeIconHandlers", Context.MODE_PRIVATE).edit();
            edit.putString("useSenderHandler", SenderInfoHandler.class.getName());
            edit.apply();
        }
    }
}
