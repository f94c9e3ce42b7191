/*
 * Plain data holder for a user document's claims, nested as claims, then membership, then an
 * expiry number that may be null. Bean getters and setters with implicit no-arg constructors suit
 * reflection-based mapping, and @Keep stops code shrinking from removing or renaming them.
 */
package com.evridex.core.util;

import androidx.annotation.Keep;

@Keep
public final class FirebaseUserDoc {

    private UserClaimsData claims;

    public final UserClaimsData getClaims() {
        return claims;
    }

    public final void setClaims(UserClaimsData claims) {
        this.claims = claims;
    }

    @Keep
    public static final class UserClaimsData {

        private UserMembershipClaims membership;

        public final UserMembershipClaims getMembership() {
            return membership;
        }

        public final void setMembership(UserMembershipClaims membership) {
            this.membership = membership;
        }
    }

    @Keep
    public static final class UserMembershipClaims {

        private Long expiry;

        public final Long getExpiry() {
            return expiry;
        }

        public final void setExpiry(Long expiry) {
            this.expiry = expiry;
        }

    }

}
