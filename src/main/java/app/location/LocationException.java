/*
 * Checked exception for location failures that carries a message meant for the user, an ErrorCode
 * category and an optional cause.
 */
package app.location;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LocationException extends Exception {
    private final ErrorCode code;

    public enum ErrorCode {
        PERMISSION_DENIED("permission"),
        SERVICE("service"),
        LOCATION_NA("location"),
        LOCATION_PROVIDER("location_provider"),
        ALREADY_ACTIVE("already_active");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }
    }

    // Bit 4 of the mask means the cause argument was omitted
    public LocationException(String userErrMsg, ErrorCode code, Throwable cause, int mask, DefaultConstructorMarker marker) {
        // Example: a mask of 4 drops any passed cause and stores null, while a mask of 0 keeps the
        // cause.
        this(userErrMsg, code, (mask & 4) != 0 ? null : cause);
    }

    public final ErrorCode getCode() {
        return this.code;
    }

    public LocationException(String userErrMsg, ErrorCode code, Throwable cause) {
        // The message and cause go to the superclass before the null checks, so a null message or
        // code is rejected only after super has run.
        super(userErrMsg, cause);
        Intrinsics.checkNotNullParameter(userErrMsg, "userErrMsg");
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
    }
}
