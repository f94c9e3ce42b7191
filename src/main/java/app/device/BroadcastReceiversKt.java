/*
 * Factory functions for broadcast receivers. Both build a BroadcastListener from the context, the
 * actions and the callback, and return it as a BroadcastBuilder, on which callers can call
 * setMaxEvents, addFilter or close.
 */
package app.device;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class BroadcastReceiversKt {
    public static final BroadcastBuilder createReceiverForAction(Context context, String action, Function1<? super Intent, Unit> block) {
        return createReceiverForActions(context, CollectionsKt.listOf(action), block);
    }

    public static final BroadcastBuilder createReceiverForActions(
            Context context,
            List<String> intentActions,
            Function1<? super Intent, Unit> onReceiving
    ) {
        return new BroadcastListener(context, intentActions, onReceiving);
    }
}
