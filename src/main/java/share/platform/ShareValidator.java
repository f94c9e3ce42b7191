/*
 * Validates share content by throwing IllegalArgumentException. d() is passed to r0_2.m under the
 * name message, an object id must appear exactly for ASKFOR and SEND, and at most one of f(), g()
 * and c() may be non-null.
 */
package share.platform;

import k5.r0_2;

import y5.c_2;

public class ShareValidator {
  public static void validate(c_2 shareContent) {
    r0_2.m(shareContent.d(), "message");
    // The XOR is true when the two sides differ, for example an id with another action, or ASKFOR
    // without an id.
    if ((shareContent.e() != null)
        ^ (shareContent.a() == c_2.a_2.ASKFOR
        || shareContent.a() == c_2.a_2.SEND)) {
      throw new IllegalArgumentException("Object id should be provided if and only if action type"
          + " is send or askfor");
    }
    int paramsCount = 0;
    if (shareContent.f() != null) {
      paramsCount++;
    }
    if (shareContent.g() != null) {
      paramsCount++;
    }
    if (shareContent.c() != null) {
      paramsCount++;
    }
    if (paramsCount > 1) {
      throw new IllegalArgumentException("Parameters to, filters and suggestions are mutually "
          + "exclusive");
    }
  }
}
