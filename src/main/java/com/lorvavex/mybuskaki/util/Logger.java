/*
 * Writes tagged debug output through android.util.Log when the DEBUG constant is on, after a
 * per-class filter and a formatter. The filter takes a class name from the stack: when any class
 * is included only included classes pass, otherwise excluded classes are dropped. Messages that
 * start with "#:" have that marker replaced by the calling class and method.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This logger can include/exclude messages based on included/excluded java classes
 */
public final class Logger {
	// constants
	private static final String TAG = "myBusKakiApp";

	/**
	 * While false, debug and debugTrace skip filtering, formatting and logging entirely.
	 */
	private static final boolean DEBUG = false;

	// local fields
	private static final List<Class> includeClasses = new ArrayList<>();
	private static final List<Class> excludeClasses = new ArrayList<>();

	/**
	 * Duplicates are ignored, and nothing in this class ever empties the lists.
	 */
	public static void include(Class... classes) {
		for (Class cls : classes)
			if (!includeClasses.contains(cls))
				includeClasses.add(cls);
	}

	public static void exclude(Class... classes) {
		for (Class cls : classes)
			if (!excludeClasses.contains(cls))
				excludeClasses.add(cls);
	}

	/**
	 * With no filters it returns false without building a stack trace. Stack frame 3 is read, and
	 * anything from "$" on is cut so nested and anonymous classes match their outer class. A
	 * non-empty include list takes precedence, and the exclude list is then ignored.
	 */
	public static boolean isFiltered() {
		// nothing to filter
		if (includeClasses.size() <= 0 && excludeClasses.size() <= 0)
			return false;

		// get current java class name from stack trace
		Throwable throwable = new Throwable();
		StackTraceElement stackTraceElement = throwable.getStackTrace()[3];
		String className = stackTraceElement.getClassName();
		if (className.contains("$"))
			className = className.substring(0, className.indexOf("$"));

		// only messages from included classes pass
		if (includeClasses.size() > 0) {
			for (Class cls : includeClasses)
				if (cls.getName().equals(className))
					return false;
			return true;
		}

		// filter messages from excluded classes
		for (Class cls : excludeClasses)
			if (cls.getName().equals(className))
				return true;
		return false;
	}

	/**
	 * If formatting fails, for example because of a missing argument, the raw template is returned
	 * without the caller prefix.
	 */
	private static String format(String message, Object... arguments) {
		try {
			String formatted = String.format(message, arguments);
			// check if need to attach invoking method
			if (formatted.startsWith("#:"))
				return getCallerPrefix() + formatted.substring(2);
			return formatted;
		}
		catch (Exception ignore) {
			return message;
		}
	}

	/**
	 * Frame 3 skips getCallerPrefix, format and the debug method, landing on the code that logged.
	 * Example: "#: new location available .." from LocationHandler.processLocation becomes
	 * "LocationManager.processLocation(): new location available ..", with the package and
	 * "$LocationHandler" dropped.
	 */
	private static String getCallerPrefix() {
		Throwable throwable = new Throwable();
		StackTraceElement stackTraceElement = throwable.getStackTrace()[3];

		String fullClassName = stackTraceElement.getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
		if (className.contains("$"))
			className = className.substring(0, className.indexOf("$"));
		String methodName = stackTraceElement.getMethodName();
		return className + "." + methodName + "():";
	}

	/**
	 * Warns only when called on the main looper's thread.
	 */
	public static void check(Context context, String message) {
		if (Thread.currentThread() == context.getMainLooper().getThread())
			Logger.warn("#: %s: running on ui thread", message);
	}

	public static void debug(String message, Object... arguments) {
		if (DEBUG && !isFiltered())
			Log.d(TAG, format(message, arguments));
	}

	/**
	 * Passes a fresh Throwable, so the stack of this call is logged along with the message.
	 */
	public static void debugTrace(String message, Object... arguments) {
		if (DEBUG && !isFiltered())
			Log.d(TAG, format(message, arguments), new Throwable());
	}

	public static void error(String message, Object... arguments) {
	}

	public static void error(Throwable throwable) {
	}

	public static void info(String message, Object... arguments) {
	}

	public static void warn(String message, Object... arguments) {
	}

	private static void logExceptionToFile(String message, Throwable throwable) {
	}
}
