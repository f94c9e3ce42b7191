package com.evridex.core.firebasefunctions;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.device.TextUtilsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton entry point for HTTPS callable functions, called either directly or through a queued
 * worker.
 */
public final class FunctionCaller {
    public static final FunctionCaller INSTANCE = new FunctionCaller();
    private static final String TAG;
    private static final TimeAndUnit DEFAULT_TIMEOUT;

    private FunctionCaller() {
    }

    /**
     * Throws IllegalArgumentException when funcName has no text. Failures are logged under a tag
     * ending in [execId], and the task is returned with its listeners attached.
     */
    public static final Task<HttpsCallableResult> callFunction(String funcName, JSONObject funcData, TimeAndUnit timeout, String execId) {
        Intrinsics.checkNotNullParameter(funcName, "funcName");
        Intrinsics.checkNotNullParameter(timeout, "timeout");
        Intrinsics.checkNotNullParameter(execId, "execId");
        if (TextUtilsKt.hasText(funcName)) {
            String TAG = INSTANCE.buildLogTag(execId);
            String callingMessage = '[' + funcName + "] Calling";
            // The timeout applies to this callable reference and the call made through it.
            HttpsCallableReference callable = FirebaseFunctions.getInstance().getHttpsCallable(funcName).withTimeout(timeout.getTime(), timeout.getUnit());
            Task<HttpsCallableResult> task = callable.call(funcData).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                @Override
                public final void onSuccess(HttpsCallableResult result) {
                    String successMessage = '[' + funcName + "] Success";
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public final void onFailure(Exception e) {
                    Log.e(TAG, '[' + funcName + "] Failed", e);
                }
            });
            Intrinsics.checkNotNullExpressionValue(task, "funcName: String,\n      \u2026{funcName}] Failed\", e) }");
            return task;
        } else {
            throw new IllegalArgumentException("'" + "funcName" + "' can not be empty");
        }
    }

    /**
     * Bit 4 of defaultsMask swaps in the 70-second default timeout. Bit 8 generates a random UUID
     * as execId, so separate calls get separate log tags. funcData has no default here.
     */
    public static Task callFunction$default(String funcName, JSONObject funcData, TimeAndUnit timeout, String execId, int defaultsMask, Object unused) {
        if ((defaultsMask & 4) != 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        if ((defaultsMask & 8) != 0) {
            execId = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(execId, "randomUUID().toString()");
        }

        return callFunction(funcName, funcData, timeout, execId);
    }

    /**
     * Interruptions and errors other than invalid arguments or missing authorisation are retryable;
     * execution exceptions are judged by their cause.
     */
    public final boolean isRetryable(Throwable err) {
        Intrinsics.checkNotNullParameter(err, "err");
        // Starts as true, so any error type not handled below counts as retryable.
        boolean retryable = true;
        if (err instanceof InterruptedException) {
            return true;
        }
        if (err instanceof ExecutionException) {
            Throwable cause = err.getCause();
            // An ExecutionException with no cause is not retried.
            if (cause == null) {
                return false;
            }
            // Recursion unwraps nested ExecutionExceptions down to the first other cause.
            return this.isRetryable(cause);
        }
        if (err instanceof FirebaseFunctionsException) {
            switch (((FirebaseFunctionsException) err).getCode()) {
                // These codes are the only FirebaseFunctionsException codes treated as not
                // retryable.
                case INVALID_ARGUMENT:
                case UNAUTHENTICATED:
                case PERMISSION_DENIED:
                    retryable = false;
                    break;
                default:
                    break;
            }
        }

        return retryable;
    }

    /**
     * Hands the call and options unchanged to FirebaseFunctionWorker and returns its descriptor.
     */
    public static final WorkerDescriptor enqueue(Context appContext, String funcName, String funcData, EnqueueOptions options) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(funcName, "funcName");
        Intrinsics.checkNotNullParameter(options, "options");
        return FirebaseFunctionWorker.Companion.enqueue(appContext, funcName, funcData, options);
    }

    private final String buildLogTag(String execId) {
        // For example, execId "abc" gives "FunctionCaller[abc]".
        return TAG + '[' + execId + ']';
    }

    public final TimeAndUnit getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    static {
        TAG = FunctionCaller.class.getSimpleName();
        // 70 seconds, used when callFunction is invoked without a timeout.
        DEFAULT_TIMEOUT = new TimeAndUnit(70L, TimeUnit.SECONDS);
    }
}
