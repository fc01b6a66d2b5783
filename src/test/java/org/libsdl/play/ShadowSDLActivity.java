package org.libsdl.play;

import org.libsdl.app.SDLActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the game's native library under Robolectric: no library is loaded, the SDL thread's
 * nativeInit returns at once (NativeSide sends the game's messages instead), and every nativeCall
 * the Java side makes is kept, and printed when asked.
 */
@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
	/**
	 * This is synchronized because the SDL thread adds calls while the main thread reads them.
	 */
	public static final List<String> nativeCalls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile boolean print = false;

	/**
	 * An empty body here keeps SDLActivity's own static initializer from running.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static void nativeInit() {
	}

	@Implementation
	public static void nativeCall(String p_id, String p_data) {
		// Calls are kept as "id|data", the form PlayNative matches a "@wait" id against.
		nativeCalls.add(p_id + "|" + p_data);
		if (print) {
			System.out.println("nativeCall " + p_id + "|" + p_data);
		}
	}
}
