package com.evridex.core.firebasefunctions;

/**
 * Declares an empty final class with no members.
 */
public final class FunctionsUtilKt {
}
