/*
 * Builds, posts and cancels notifications and manages their channels. buildNotification assembles
 * the builder from an icon lookup, the text, a big-text style and a colour, and createNotification
 * builds it. postNotification and cancelNotification address a notification by the app label as
 * tag plus an id. Channel creation funnels through createChannelWithOptions, which does nothing
 * below API 26 and keeps an existing channel unless overwrite is set; every channel method is
 * synchronized on the class. Tap actions are not part of the built notification and are attached
 * separately through attachContentIntent.
 */
package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Random;

public class NotificationHelper {

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void showNotification(
            Context context,
            String channelId,
            String title,
            String message) {
        // Uses the default hex colour string and a fresh id from randomNotificationId, so these
        // calls do not share one fixed id.
        showNotificationWithColor(context, channelId, title, message, "488aff", randomNotificationId());
    }

    public static void showNotificationWithColor(
            Context context,
            String channelId,
            String title,
            String message,
            String hexColor,
            int notificationId
    ) {
        Notification notification = NotificationHelper.createNotification(
                context,
                channelId,
                title,
                message,
                hexColor
        );
        NotificationHelper.postNotification(context, notification, notificationId);
    }

    public static Notification createForegroundNotification(
            Context context,
            String title,
            String message
    ) {
        // The foreground channel is created before the notification is built, so it exists when
        // the notification is posted on API 26+; an existing channel is kept as it is.
        NotificationHelper.createForegroundChannel(context);
        String channelId = "ForegroundServiceChannel";
        String hexColor = "488aff";
        return NotificationHelper.createNotification(context, channelId, title, message, hexColor);
    }

    /**
     * The id is the PendingIntent request code. With FLAG_UPDATE_CURRENT, a later call with the
     * same id updates the existing PendingIntent's extras instead of creating a second one.
     */
    private static PendingIntent createContentIntent(Context context, int id) {
        // Obtain the launch intent for your app
        Intent intent =
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent there is nothing to open, so null is returned, and
        // attachContentIntent then sets a null content intent.
        if (intent == null) {
            Log.e("NotificationHelper", "Unable to get launch intent");
            return null;
        }

        // Bring an existing instance of the activity to the front instead of starting a new one
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Create the PendingIntent
        return PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentFlags.getImmutableFlag()
        );
    }

    public static boolean hasChannel(Context context, String channelId) {
        // NotificationManagerCompat returns null when no channel with this id exists, including
        // below API 26, where channels do not exist.
        return NotificationManagerCompat.from(context).getNotificationChannel(channelId) != null;
    }

    public static synchronized void createChannelWithImportance(
            Context context,
            String id,
            String name,
            String description,
            int importance
    ) {
        // Channels made this way have both vibration and badge turned off.
        createChannel(context, id, name, description, importance, false, false);
    }

    public static synchronized void createForegroundChannel(Context context) {
        createLowImportanceChannel(
                context,
                "ForegroundServiceChannel",
                "Foreground Service",
                "Required to host foreground service"
        );
    }

    public static synchronized void createAppErrorsChannel(Context context) {
        // High importance with vibration and badge off; an existing channel with this id is kept.
        createChannel(context,
                "AppErrorsChannel",
                "App Errors",
                "Any unexpected app errors",
                NotificationManagerCompat.IMPORTANCE_HIGH,
                false,
                false
        );
    }

    public static synchronized void createLowImportanceChannel(
            Context context,
            String id,
            String name,
            String description
    ) {
        int importance = NotificationManagerCompat.IMPORTANCE_LOW;
        createChannelWithImportance(context, id, name, description, importance);
    }

    public static synchronized void createChannel(
            Context context,
            String id,
            String name,
            String description,
            int notificationImportance,
            boolean enableVibration,
            boolean showBadge
    ) {
        // Passes overwrite false, so this path never replaces an existing channel's settings.
        createChannelWithOptions(
                context,
                id,
                name,
                description,
                notificationImportance,
                enableVibration,
                showBadge,
                false
        );
    }

    public static synchronized void createChannelWithOptions(
            Context context,
            String id,
            String name,
            String description,
            int notificationImportance,
            boolean enableVibration,
            boolean showBadge,
            boolean overwrite
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Notification channels only exist on API 26 and above
            return;
        }

        if (!overwrite && hasChannel(context, id)) {
            // Keep the existing channel unless asked to overwrite it
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationChannel channel = new NotificationChannel(id, name, notificationImportance);
        channel.setDescription(description);
        channel.enableVibration(enableVibration);
        channel.setShowBadge(showBadge);
        notificationManager.createNotificationChannel(channel);
    }

    public static int randomNotificationId() {
        int min = 1;

        int max = 2000;

        // The clock is reduced modulo 4294967294 and then shifted up by 2^31, and the int casts
        // below wrap the result. For example, a reduced value of 2147483650 becomes 4294967298,
        // which casts to 2, while a reduced value of 0 casts to Integer.MIN_VALUE.
        long now = System.currentTimeMillis() % 4294967294L;
        long shiftedNow = now - Integer.MIN_VALUE;

        // Results in 1..2000 are replaced by 2000 plus a random 0..999, giving 2000..2999. Any
        // other wrapped value, negative ones included, is returned unchanged.
        if ((min <= (int) shiftedNow) && ((int) shiftedNow <= max)) {
            // Generate a random number to add the to max
            Random rand = new Random();
            return rand.nextInt(1000) + max;
        }

        return (int) shiftedNow;
    }

    /**
     * The app label serves as the notification tag, so postNotification and cancelNotification
     * must use the same id to address one notification.
     */
    private static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    private static int parseColor(String hexColor) {
        int colorRGB = 0;
        try {
            colorRGB = Integer.parseInt(hexColor, 16);
        } catch (Exception e) {
            // Unparseable text, such as a leading '#' or too many digits for an int, is logged and
            // gives 0.
            Log.e("NotificationHelper", "Unable to convert hex to color - " + hexColor, e);
            return 0;
        }
        // For a 6-digit string such as "488aff", parsing gives 0x488aff, and subtracting 0x1000000
        // wraps to 0xFF488AFF: the same RGB with full alpha.
        return colorRGB - 0x1000000;
    }

    /**
     * The lookup tries the given name as mipmap, then as drawable, then "icon" as mipmap, then
     * "icon" as drawable. getIdentifier returns 0 when a resource is not found, so 0 here means
     * none of the four exist.
     */
    public static int getIconResId(Context context, String name) {
        int iconResId = getResourceId(context, name, "mipmap");
        if (iconResId == 0) {
            iconResId = getResourceId(context, name, "drawable");
        }

        // Fall back to `icon` if a resource was not found
        // with the given name
        if (iconResId == 0) {
            iconResId = getResourceId(context, "icon", "mipmap");
        }

        if (iconResId == 0) {
            iconResId = getResourceId(context, "icon", "drawable");
        }
        return iconResId;
    }

    private static int getResourceId(Context context, String resourceName, String resourceType) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        return resources.getIdentifier(resourceName, resourceType, packageName);
    }

    public static void attachDefaultContentIntent(Context context, Notification notification) {
        // Uses a fixed request code, so every default content intent shares and updates one
        // PendingIntent.
        attachContentIntent(context, notification, 1001);
    }

    public static void attachContentIntent(Context context, Notification notification, int id) {
        // This changes the built notification in place, so call it before postNotification for the
        // tap action to take effect.
        notification.contentIntent = createContentIntent(context, id);
    }

    public static void postNotification(Context context, Notification notification, int id) {
        String appName = getAppName(context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(appName, id, notification);
    }

    public static void postNotificationRandomId(Context context, Notification notification) {
        postNotification(context, notification, randomNotificationId());
    }

    public static void cancelNotification(Context context, int id) {
        String appName = getAppName(context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Uses the same app-label tag as postNotification, so only notifications posted through it
        // are matched.
        notificationManager.cancel(appName, id);
    }

    public static void setColor(NotificationCompat.Builder builder, String hexColor) {
        try {
            // A bad hex string yields colour 0 from parseColor; any other exception here is logged
            // and swallowed.
            builder.setColor(parseColor(hexColor));
        } catch (Exception e) {
            Log.e("NotificationHelper", "Unable to set color", e);
        }
    }

    public static NotificationCompat.Builder buildNotification(
            Context context,
            String channelId,
            String title,
            String message,
            String hexColor
    ) {
        String smallIconResourceName = "notification";
        // The icon is looked up through getIconResId's fallback chain, which also tries the name
        // "icon".
        int iconResourceId = getIconResId(context, smallIconResourceName);

        // Fall back to the app icon if no icon resource was found
        if (iconResourceId == 0) {
            iconResourceId = context.getApplicationInfo().icon;
        }

        // Auto-cancel dismisses the notification when it is tapped, and BigTextStyle repeats the
        // message so long text can expand beyond one line. No content intent is set here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(iconResourceId)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        setColor(builder, hexColor);

        return builder;
    }

    public static NotificationCompat.Builder createPushBuilder(
            Context context,
            String title,
            String message
    ) {
        // Uses the push channel id. None of the push methods create that channel, so it must
        // already exist for posting on API 26+.
        String channelId = "PushPluginChannel";
        String hexColor = "488aff";
        return buildNotification(context, channelId, title, message, hexColor);
    }

    public static Notification createPushNotification(
            Context context,
            String title,
            String message,
            String hexColor
    ) {
        String channelId = "PushPluginChannel";

        return NotificationHelper.createNotification(context, channelId, title, message, hexColor);
    }

    public static void showPushNotification(
            Context context,
            String title,
            String message
    ) {
        String channelId = "PushPluginChannel";

        // Goes through showNotification, so the default colour and a random id apply.
        NotificationHelper.showNotification(context, channelId, title, message);
    }

    public static Notification createNotification(
            Context context,
            String channelId,
            String title,
            String message,
            String hexColor) {
        NotificationCompat.Builder builder =
                buildNotification(context, channelId, title, message, hexColor);
        return builder.build();
    }
}
