// Stand-in for Cloud Functions (the app's backend, a server that can't be had): each callable call
// is recorded with its name and data (the host prints them) and answered with no data; a test may
// make a named function fail by putting its name and an error code in `failures`.
package com.google.firebase.functions;

import android.app.ActivityThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFunctions {
    /** One call: the function's name and the data it was given. */
    public static final class Call {
        public final String name;
        public final Object data;

        Call(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    private static FirebaseFunctions instance;
    private final Object app;
    /** Every call made so far, oldest first. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** Functions that fail, by name, with the code they fail with. */
    public final Map<String, FirebaseFunctionsException.Code> failures = new ConcurrentHashMap<>();

    private FirebaseFunctions(Object app) {
        this.app = app;
    }

    /** One instance for the running app process (under Robolectric: for each Application). */
    public static synchronized FirebaseFunctions getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFunctions(app);
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }
}
