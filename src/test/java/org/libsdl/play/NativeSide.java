package org.libsdl.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.libsdl.app.SDLActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sends messages to the running activity's NativeHandler as the game's SDL thread does: from
 * another thread, while the main thread runs its looper and presses the chosen button of each
 * dialog that waits for one.
 */
public final class NativeSide {
	/** DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE: the button pressed on a waiting dialog. */
	public static volatile int press = DialogInterface.BUTTON_POSITIVE;

	private NativeSide() {
	}

	public static String send(final String p_message) {
		final String[] result = new String[1];
		Thread sdl = new Thread(new Runnable() {
			public void run() {
				result[0] = SDLActivity.mNativeHandler.onCallFromNative(p_message);
			}
		}, "SDLThread");
		sdl.start();
		idleWhile(sdl);
		return result[0];
	}

	/** Runs the main looper, pressing dialog buttons, until the thread ends. */
	public static void idleWhile(Thread p_thread) {
		try {
			while (p_thread.isAlive()) {
				shadowOf(Looper.getMainLooper()).idle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog instanceof AlertDialog && dialog.isShowing()) {
					Button button = ((AlertDialog) dialog).getButton(press);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						button.performClick();
					}
				}
				p_thread.join(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
