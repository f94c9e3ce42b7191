package com.evridex.core.appstart;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the app: the intent that starts its launcher activity.
 */
public final class StartAppService {
    private StartAppService() {
    }

    /** clearTask starts the activity in a fresh task; otherwise a running one is brought to front. */
    public static Intent getStartActivityIntent(Context context, boolean clearTask) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_SINGLE_TOP));
        return intent;
    }
}
