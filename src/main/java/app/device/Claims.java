/*
 * Wraps a map of claims and lazily exposes its nested membership entry as a Membership, whose
 * expiry is parsed on first read.
 */
package app.device;

import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

final class Claims {
    private final Map<String, Object> claims;
    private final Lazy membership;

    public Claims(Map<String, ? extends Object> map) {
        this.claims = (Map<String, Object>) map;

        // This runs once, on the first getMembership call. An absent "membership" key yields null;
        // otherwise the value is cast to a Map and wrapped.
        this.membership = LazyKt.lazy(new Function0<Membership>() {
            @Override
            public final Membership invoke() {
                Object value = claims.get("membership");
                if (value == null) {
                    return null;
                }
                return new Membership((Map) value);
            }
        });
    }

    /**
     * Static accessor that returns the same map passed to the constructor.
     */
    public static final Map getClaims(Claims claims) {
        return claims.claims;
    }

    public final Membership getMembership() {
        return (Membership) membership.getValue();
    }

    public static final class Membership {
        private final Lazy expiry;

        public Membership(Map<String, ? extends Object> membershipClaimObj) {
            this.expiry = LazyKt.lazy(new ExpiryGetter(membershipClaimObj));
        }

        public final long getExpiry() {
            return ((Number) expiry.getValue()).longValue();
        }
    }
}
