// Stand-in for the Flurry SDK (not served by any registry): it keeps which sessions are open,
// by context, and under which key.
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
	private static final Map<Context, String> s_sessions = new HashMap<Context, String>();

	private FlurryAgent() {
	}

	public static void onStartSession(Context p_context, String p_apiKey) {
		if (p_context == null || p_apiKey == null) {
			throw new IllegalArgumentException("Flurry: a session needs a context and an API key");
		}
		s_sessions.put(p_context, p_apiKey);
	}

	public static void onEndSession(Context p_context) {
		s_sessions.remove(p_context);
	}

	public static String getSessionKey(Context p_context) {
		return s_sessions.get(p_context);
	}
}
