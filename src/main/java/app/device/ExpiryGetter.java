/*
 * Lazily reads the "expiry" claim as a long. An absent key gives 0; otherwise the value's string
 * form is parsed, so a Long or a digit string works, while other text throws
 * NumberFormatException.
 */
package app.device;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ExpiryGetter extends Lambda<Long> implements Function0<Long> {
    final Map<String, Object> membershipClaimObj;

    @Override
    public final Long invoke() {
        Object o = membershipClaimObj.get("expiry");
        if (o == null) {
            return 0L;
        }
        return Long.parseLong(o.toString());
    }

    ExpiryGetter(Map<String, ? extends Object> membershipClaimObj) {
        super(0);
        this.membershipClaimObj = (Map<String, Object>) membershipClaimObj;
    }
}
