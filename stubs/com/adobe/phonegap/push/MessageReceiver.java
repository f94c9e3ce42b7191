// Stand-in for the push plugin's message receipt (the plugin's own build can't be had). It takes
// an FCM message as the OS hands it to the app, shows its notification on "PushPluginChannel"
// with the title and message run through the registered TextParser and the first large icon a
// registered LargeIconHandler gives, then hands the extras on to the app's hook receiver
// (ACTION_MESSAGE_RECEIVED).
package com.adobe.phonegap.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public final class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE_RECEIVED = "com.adobe.phonegap.push.MESSAGE_RECEIVED";
    public static final String CHANNEL_ID = "PushPluginChannel";

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        Bundle extras = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        Object notId = extras.get("notId");
        if (notId instanceof String) {
            extras.putInt("notId", Integer.parseInt((String) notId));
        }
        String title = extras.getString("title");
        String message = extras.getString("message");
        if (title != null || message != null) {
            TextParser titleParser = instance(app, "Push_TextParser", "titleParser");
            TextParser messageParser = instance(app, "Push_TextParser", "messageParser");
            if (title != null && titleParser != null) title = titleParser.parse(title, extras, app);
            if (message != null && messageParser != null) message = messageParser.parse(message, extras, app);
            show(app, extras, title, message);
        }
        Intent hook = new Intent(ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(hook);
    }

    private static void show(Context app, Bundle extras, String title, String message) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message);
        for (String key : app.getSharedPreferences("Push_LargeIconHandlers", 0).getAll().keySet()) {
            LargeIconHandler handler = instance(app, "Push_LargeIconHandlers", key);
            Bitmap icon = handler == null ? null : handler.getLargeIcon(extras, app);
            if (icon != null) {
                builder.setLargeIcon(icon);
                break;
            }
        }
        nm.notify(extras.getInt("notId"), builder.build());
    }

    @SuppressWarnings("unchecked")
    private static <T> T instance(Context app, String prefs, String key) {
        String name = app.getSharedPreferences(prefs, 0).getString(key, null);
        if (name == null) return null;
        try {
            return (T) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
