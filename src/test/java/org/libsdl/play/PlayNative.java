package org.libsdl.play;

import android.content.DialogInterface;

import com.pelnera.eveX.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: starts the stand-in servers, launches MainActivity under Robolectric and plays the
 * game's native side. It sends
 * each message ("type|payload") of the file named by -Dmessages (or those given in -Dsend,
 * separated by ";;") and prints its result, and prints every nativeCall the Java side makes.
 * A line "@press yes" or "@press no" chooses the button pressed on the dialogs that follow; lines
 * starting with "#" are skipped; "$N" in a message stands for the last result of message type N,
 * as the game would pass on a session key it was given; "@wait N" runs the app until a nativeCall
 * N arrives after the last message was sent, as the game waits for a callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayNative {
	@Test
	public void play() throws Exception {
		List<String> messages = new ArrayList<String>();
		String file = System.getProperty("messages");
		if (file != null && !file.isEmpty()) {
			// Lines from the file come before those given in -Dsend.
			messages.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
		}
		String given = System.getProperty("send");
		if (given != null && !given.isEmpty()) {
			messages.addAll(Arrays.asList(given.split(";;")));
		}

		ShadowSDLActivity.print = true;
		StandIns.launch();
		System.out.println("gaia stand-in at " + StandIns.gaia.url());
		System.out.println("started " + MainActivity.class.getName());

		// Keys are ordered longest first, so "$12" is replaced before "$1". Otherwise, with
		// results for types 1 and 12, "$12" would become type 1's result followed by "2".
		Map<String, String> results = new TreeMap<String, String>(Comparator.comparing(String::length).reversed().thenComparing(Comparator.naturalOrder()));
		int sentAt = 0;
		for (String message : messages) {
			message = message.trim();
			if (message.isEmpty() || message.startsWith("#")) {
				continue;
			}
			if (message.startsWith("@press ")) {
				// Any "@press" line not ending in "no" selects the positive button.
				NativeSide.press = message.endsWith("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
				continue;
			}
			if (message.startsWith("@wait ")) {
				// substring(6) drops "@wait ".
				final String id = message.substring(6).trim();
				final int from = sentAt;
				NativeSide.idleUntil(() -> arrived(id, from));
				// This checks again because idleUntil also returns when 15 s pass without the
				// callback.
				System.out.println("wait " + id + (arrived(id, from) ? "" : ": no callback"));
				continue;
			}
			for (Map.Entry<String, String> result : results.entrySet()) {
				message = message.replace("$" + result.getKey(), result.getValue());
			}
			// This is recorded before sending, so calls made during this send count for a
			// following "@wait".
			sentAt = ShadowSDLActivity.nativeCalls.size();
			String result = NativeSide.send(message);
			// The key is the message type before the first "|". A later result of the same type
			// replaces the earlier one.
			results.put(message.split("\\|")[0], result);
			System.out.println("send " + message + " -> \"" + result + "\"");
		}
	}

	private static boolean arrived(String p_id, int p_from) {
		List<String> calls = ShadowSDLActivity.nativeCalls;
		// Iterating a synchronized list needs its lock, because the SDL thread may add calls
		// meanwhile.
		synchronized (calls) {
			for (String call : calls.subList(p_from, calls.size())) {
				if (call.startsWith(p_id + "|")) {
					return true;
				}
			}
		}
		return false;
	}
}
