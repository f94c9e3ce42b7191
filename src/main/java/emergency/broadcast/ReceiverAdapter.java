/*
 * Bridges a raw-intent callback to a Payload callback. invoke casts its argument to Intent,
 * onReceive decodes it with EmergencyBroadcasts.fromIntent, and the resulting Payload goes to the
 * stored action.
 */
package emergency.broadcast;

import android.content.Intent;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ReceiverAdapter extends Lambda implements Function1 {
  final Function1<? super EmergencyBroadcasts.Payload, Unit> action;

  public final void onReceive(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "it");
    EmergencyBroadcasts.Payload payload = EmergencyBroadcasts.fromIntent(intent);
    action.invoke(payload);
  }

  ReceiverAdapter(Function1<? super EmergencyBroadcasts.Payload, Unit> action) {
    // Arity 1 tells the Lambda base that this function takes one argument.
    super(1);
    this.action = action;
  }

  @Override
  public Object invoke(Object p1) {
    onReceive((Intent) p1);
    return Unit.INSTANCE;
  }
}
