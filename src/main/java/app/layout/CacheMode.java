/*
 * Three cache modes, with no fields or behaviour of their own.
 */
package app.layout;

public enum CacheMode {
    ALWAYS,
    ADAPTIVE,
    NEVER
}
