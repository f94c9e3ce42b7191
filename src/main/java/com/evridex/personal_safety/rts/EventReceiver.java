package com.evridex.personal_safety.rts;

import kotlinx.coroutines.CoroutineScope;

/**
 * The interface {@code EventReceiver} is implemented by the event forwarders.
 */
interface EventReceiver
  extends AutoCloseable {
  /**
   * Starts the event forwarding
   *
   * @param scope The coroutine scope for the receiver to run in
   */
  public void start(CoroutineScope scope);

  /**
   * Called whenever this receiver should stop it's operation
   */
  public void onStop();
}
