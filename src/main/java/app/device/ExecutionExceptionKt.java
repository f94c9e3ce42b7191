/*
 * Extracts a readable message from an ExecutionException, preferring the message of the wrapped
 * cause.
 */
package app.device;

import java.util.concurrent.ExecutionException;

import kotlin.jvm.internal.Intrinsics;

public final class ExecutionExceptionKt {
   /**
    * Falls back to the exception's own message when there is no cause or the cause's message is
    * null; the result can still be null.
    */
   public static final String getErrorMessage(ExecutionException $this$errorMessage) {
      Intrinsics.checkNotNullParameter($this$errorMessage, "<this>");
      Throwable cause = $this$errorMessage.getCause();
      String message;
      if (cause != null) {
         message = cause.getMessage();
         if (message != null) {
            return message;
         }
      }

      message = $this$errorMessage.getMessage();
      return message;
   }
}
