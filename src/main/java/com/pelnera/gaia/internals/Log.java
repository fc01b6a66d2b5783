package com.pelnera.gaia.internals;

/**
 * Gaia's logging switch: messages reach android.util.Log only in debug mode, and the debug-server
 * flag makes WebQuery send to the debug host instead of the live one.
 */
public final class Log {
	/**
	 * Both flags start off, so nothing is logged until setDebugMode(true). They are static and
	 * shared by the whole process.
	 */
	private static boolean s_debugMode = false;
	private static boolean s_debugServer = false;

	private Log() {
	}

	public static void setDebugMode(boolean p_debug)     { s_debugMode = p_debug; }
	public static boolean isDebugMode()                  { return s_debugMode; }
	public static void setDebugServer(boolean p_debug)   { s_debugServer = p_debug; }
	public static boolean isDebugServer()                { return s_debugServer; }

	/**
	 * The message is dropped unless debug mode is on; otherwise tag and message go unchanged to
	 * android.util.Log.
	 */
	public static void d(String p_tag, String p_message) {
		if (s_debugMode)
			android.util.Log.d(p_tag, p_message);
	}

	public static void e(String p_tag, String p_message) {
		if (s_debugMode)
			android.util.Log.e(p_tag, p_message);
	}

	public static void e(String p_tag, String p_message, Throwable p_exception) {
		if (s_debugMode)
			android.util.Log.e(p_tag, p_message, p_exception);
	}
}
