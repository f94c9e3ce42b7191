/*
 * Opens a URL inside this app through a short-lived trampoline activity. createDeepLinkIntent
 * wraps the URL in an intent for StartDeepLinkActivity. That activity finishes itself at once and
 * starts the app's own launch intent with ACTION_VIEW and the URL as its data. The nested helpers
 * format link URLs whose last two path segments are a contact id and an owner cluster id.
 */
package com.evridex.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DeepLinkUtil {

    public static Intent createDeepLinkIntent(Context context, String deeplinkUrl) {
        // A null, empty or whitespace-only URL is rejected before any intent is built.
        if (StringUtils.isBlank(deeplinkUrl)) throw new IllegalArgumentException("urlString can not be null or blank");
        Intent intent = new Intent(context, StartDeepLinkActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running trampoline through onNewIntent instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", deeplinkUrl);
        return intent;
    }

    public static class StartDeepLinkActivity extends Activity {
        private Intent buildLaunchIntent(Context context, String deepLinkUrl) {
            Uri uri = Uri.parse(deepLinkUrl);

            String packageName = context.getPackageName();
            // The launch intent names this app's entry activity; if the package has none,
            // requireNonNull throws a NullPointerException with this message.
            Intent intent =context.getPackageManager().getLaunchIntentForPackage(packageName);
            Objects.requireNonNull(intent, "Get launch intent returned null");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            // finish() comes first so the trampoline leaves no screen behind; starting the next
            // activity still works after it.
            finish();
            onNewIntent(intent);
        }

        @Override
        public void onNewIntent(Intent intent) {
            startActivity(buildLaunchIntent(this, intent.getStringExtra("url")));
        }
    }

    @SuppressWarnings("unused")
    public static class ContactLinks {
        public static String buildEditContactUrl(String contactId, String ownerClusterId) {
            return String.format("https://links.example/L/edit-contact/%s/%s", contactId, ownerClusterId);
        }

        @SuppressWarnings("unused")
        public static class ConnectionLinks {
            public static String buildSelectContactUrl(String contactId, String ownerClusterId) {
                return String.format("https://links.example/L/connection/select-contact/%s/%s", contactId, ownerClusterId);
            }
        }
    }
}
