/*
 * Re-runs the push setup each time this receiver gets any broadcast, without reading the intent.
 * It registers the native handlers through HandlerRegistry, stores the text parser and large icon
 * handler class names in preferences, then subscribes to the reload-config topic. These are the
 * same steps PushHandlerPlugin performs across register and initialize, so both entry points leave
 * the same state.
 */
package com.evridex.personal_safety.pushhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.push.HandlerRegistry;
import app.push.TopicSubscriber;

public final class OnAppUpdateHandler extends BroadcastReceiver {

    public static final Companion Companion = new Companion(null);


    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        HandlerRegistry.Companion handlerRegistry = HandlerRegistry.Companion;
        Context applicationContext = context.getApplicationContext();
        handlerRegistry.registerHandlers(applicationContext);
        PushHandlerPlugin.HandlerRegistrar handlerRegistrar = PushHandlerPlugin.Companion;
        // The registrar is the static one built in PushHandlerPlugin's static initializer, so no
        // plugin instance is needed here.
        handlerRegistrar.registerTextParser(applicationContext);
        handlerRegistrar.registerLargeIconHandler(applicationContext);
        TopicSubscriber.instance.subscribeReloadConfig();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
