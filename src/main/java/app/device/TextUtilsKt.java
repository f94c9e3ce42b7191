/*
 * True only for non-null text that has a non-whitespace character.
 */
package app.device;

import kotlin.text.StringsKt;

public final class TextUtilsKt {
    public static final boolean hasText(CharSequence text) {
        return !(text == null || StringsKt.isBlank(text));
    }
}
