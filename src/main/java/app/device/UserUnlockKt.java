/*
 * Runs a block now if the user is already unlocked; otherwise defers it until the user-unlocked
 * broadcast arrives.
 */
package app.device;

import android.content.Context;
import android.content.Intent;

import androidx.core.os.UserManagerCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class UserUnlockKt {
    public static final void runWhenUserUnlocked(Context context, String description, final Function0<Unit> block) {
        // While the user is locked, a receiver for the unlock action is created and limited with
        // setMaxEvents(1) to a single event; the block ignores the Intent it receives.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            // Run the block once the user unlocks the device
            BroadcastReceiversKt.createReceiverForAction(context, Intent.ACTION_USER_UNLOCKED, new Function1<Intent, Unit>() {
                public final void onReceive(Intent intent) {
                    block.invoke();
                }

                @Override
                public Unit invoke(Intent intent) {
                    onReceive(intent);
                    return Unit.INSTANCE;
                }
            }).setMaxEvents(1);

        } else {
            // Already unlocked: the block runs synchronously on the caller's thread.
            block.invoke();
        }
    }
}
