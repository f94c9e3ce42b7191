/*
 * Maps raw event-type strings onto three categories through the Companion parser. Only exact,
 * case-sensitive matches select a named constant, and anything else becomes OTHER.
 */
package app.events;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum AppEventType {
  MOBILE_APP_INSTALL,
  CUSTOM,
  OTHER;

  public static final AppEventType.Parser Companion = new Parser((DefaultConstructorMarker)null);

  public final static class Parser {
    private Parser() {
    }

    public Parser(DefaultConstructorMarker $constructor_marker) {
      this();
    }

    public final AppEventType parse(String rawValue) {
      Intrinsics.checkNotNullParameter(rawValue, "rawValue");
      // The string "CUSTOM_APP_EVENTS" maps to CUSTOM, so parse("CUSTOM") yields OTHER.
      return Intrinsics.areEqual(rawValue, "MOBILE_APP_INSTALL") ? MOBILE_APP_INSTALL : (Intrinsics.areEqual(rawValue, "CUSTOM_APP_EVENTS") ? CUSTOM : OTHER);
    }
  }
}
