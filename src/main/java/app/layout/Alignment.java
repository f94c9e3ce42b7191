/*
 * Maps the three horizontal alignments to Android gravity flags and to view text-alignment
 * constants. Start and end are the layout-direction-relative variants, not left and right.
 */
package app.layout;

import android.view.Gravity;
import android.view.View;

public enum  Alignment {
    START,
    CENTER,
    END;

    /**
     * Always true, so getGravity returns START and END rather than LEFT and RIGHT.
     */
    private static final boolean HAS_RTL = true;

    public int getGravity() {
        switch (this) {
            case START:
                return HAS_RTL ? Gravity.START : Gravity.LEFT;
            case CENTER:
                return Gravity.CENTER_HORIZONTAL;
            case END:
                return HAS_RTL ? Gravity.END : Gravity.RIGHT;
        }
        // Reached only if a constant is added without a case above.
        throw new IllegalStateException("Invalid gravity constant");
    }

    // View text alignment values: center, view end, view start
    public int getAlignmentCode() {
        switch (this) {
            case CENTER:
                return View.TEXT_ALIGNMENT_CENTER;
            case END:
                return View.TEXT_ALIGNMENT_VIEW_END;
            case START:
            // Any constant without its own case falls back to view start.
            default: {
                return View.TEXT_ALIGNMENT_VIEW_START;
            }
        }
    }
}
