// Stand-in for Firebase Cloud Messaging's topics (a Google server, not rebuilt): the topics the app
// subscribes to are kept for the app's process.
package com.google.firebase.messaging;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Object app;
    /** The topics subscribed to now. */
    public final Set<String> topics = Collections.synchronizedSet(new TreeSet<>());

    private FirebaseMessaging(Object app) {
        this.app = app;
    }

    /** One instance for the running app process (under Robolectric: for each Application). */
    public static synchronized FirebaseMessaging getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
