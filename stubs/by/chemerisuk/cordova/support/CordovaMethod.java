// Stand-in for the npm package cordova-support-android-plugin (no served version has the
// exception hook that BaseCordovaPlugin overrides). Written from this project's callers.
package by.chemerisuk.cordova.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin method as the Cordova action of the same name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CordovaMethod {
    ReflectiveCordovaPlugin.ExecutionThread value() default ReflectiveCordovaPlugin.ExecutionThread.MAIN;
}
