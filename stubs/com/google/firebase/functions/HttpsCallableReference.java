// Stand-in for a Cloud Functions callable: calling it records the call in FirebaseFunctions.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    /** The stand-in answers at once, so the timeout never runs out. */
    public HttpsCallableReference withTimeout(long timeout, TimeUnit units) {
        return this;
    }

    public Task<HttpsCallableResult> call(Object data) {
        functions.calls.add(new FirebaseFunctions.Call(name, data));
        FirebaseFunctionsException.Code failure = functions.failures.get(name);
        if (failure != null) {
            return Tasks.forException(new FirebaseFunctionsException(failure.name(), failure, null));
        }
        return Tasks.forResult(new HttpsCallableResult(null));
    }
}
