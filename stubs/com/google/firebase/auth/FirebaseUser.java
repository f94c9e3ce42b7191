// Stand-in for Firebase Auth's signed-in user: its uid and the claims of its ID token, as the
// start's `signin` line gives them.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseUser {
    private final String uid;
    private final Map<String, Object> claims;

    FirebaseUser(String uid, Map<String, Object> claims) {
        this.uid = uid;
        this.claims = claims == null ? new HashMap<>() : claims;
    }

    public String getUid() {
        return uid;
    }

    /** The sign-in stand-in knows no display name. */
    public String getDisplayName() {
        return null;
    }

    public Task<IdTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new IdTokenResult(claims));
    }
}
