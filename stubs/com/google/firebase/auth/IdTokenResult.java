// Stand-in for Firebase Auth's ID token result: the claims the signed-in user was given.
package com.google.firebase.auth;

import java.util.Map;

public class IdTokenResult {
    private final Map<String, Object> claims;

    IdTokenResult(Map<String, Object> claims) {
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
