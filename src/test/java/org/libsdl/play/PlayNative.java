package org.libsdl.play;

import android.content.DialogInterface;

import com.pelnera.eveX.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and plays the game's native side. It sends
 * each message ("type|payload") of the file named by -Dmessages (or those given in -Dsend,
 * separated by ";;") and prints its result, and prints every nativeCall the Java side makes.
 * A line "@press yes" or "@press no" chooses the button pressed on the dialogs that follow; lines
 * starting with "#" are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayNative {
	@Test
	public void play() throws Exception {
		List<String> messages = new ArrayList<String>();
		String file = System.getProperty("messages");
		if (file != null && !file.isEmpty()) {
			messages.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
		}
		String given = System.getProperty("send");
		if (given != null && !given.isEmpty()) {
			messages.addAll(Arrays.asList(given.split(";;")));
		}

		ShadowSDLActivity.print = true;
		Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("started " + MainActivity.class.getName());

		for (String message : messages) {
			message = message.trim();
			if (message.isEmpty() || message.startsWith("#")) {
				continue;
			}
			if (message.startsWith("@press ")) {
				NativeSide.press = message.endsWith("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
				continue;
			}
			System.out.println("send " + message + " -> \"" + NativeSide.send(message) + "\"");
		}
	}
}
