// Stand-in for the Unity player (a whole engine, not rebuilt here): it keeps each message sent
// to a game object, as "object.method(data)", in the order sent.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static final List<String> sentMessages = new ArrayList<String>();

	/**
	 * Unity delivers this message to the named game object's method, but this stub only records
	 * it.
	 */
	public static void UnitySendMessage(String p_object, String p_method, String p_data) {
		sentMessages.add(p_object + "." + p_method + "(" + p_data + ")");
	}
}
