/*
 * Gives Cordova plugins built on the reflective base class shared error reporting and access to
 * the hosting Android activity and application context. The override of g wraps the throwable's
 * message in a TracedException naming the plugin class and method and hands it to ErrorReporter.
 * It then passes the original arguments on to the superclass g.
 */
package com.evridex.core.util.cordova;

import android.app.Activity;
import android.content.Context;

import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;

import reporting.ErrorReporter;

public class BaseCordovaPlugin extends ReflectiveCordovaPlugin {
	
	@Override
	protected void g(Throwable throwable, Method method, Object[] args, CallbackContext callbackContext) {
		// Only the message is kept, so the report carries the plugin class and method name instead
		// of the original stack trace.
		final TracedException tracedException = new TracedException(throwable.getMessage(),
				getClass().getSimpleName(), method.getName());
		ErrorReporter.getInstance().report(tracedException);
		super.g(throwable, method, args, callbackContext);
	}
	
	protected Activity getActivity() {
		return cordova.getActivity();
	}
	
	protected Context getAppContext() {
		return getActivity().getApplicationContext();
	}
	
	/**
	 * Exception whose stack trace points at the plugin class and method that failed.
	 */
	private static class TracedException extends Exception {
		public TracedException(String message, String className, String methodName) {
			super(message);
			final String fileName = className + ".java";
			// Hashing the method name gives a stable number, so the same method always shows the
			// same line, and different methods usually show different lines.
			final int lineNumber = Math.abs(methodName.hashCode());
			setStackTrace(new StackTraceElement[] { new StackTraceElement(className, methodName, fileName, lineNumber) });
		}
	}
}
