package org.libsdl.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.libsdl.app.SDLActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sends messages to the running activity's NativeHandler as the game's SDL thread does: from
 * another thread, while the main thread runs its looper (its clock moving with real time) and
 * presses the chosen button of each
 * dialog that waits for one.
 */
public final class NativeSide {
	/** DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE: the button pressed on a waiting dialog. */
	public static volatile int press = DialogInterface.BUTTON_POSITIVE;

	private NativeSide() {
	}

	/**
	 * The handler runs on its own thread named like the game's, while this thread keeps running
	 * the main looper. Work the handler posts there, and any dialog it waits on, can then
	 * complete. The array carries the result out of the thread.
	 */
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
	public static void idleWhile(final Thread p_thread) {
		idleUntil(() -> !p_thread.isAlive());
	}

	/** Lets every AsyncTask queued so far finish, then delivers its result on the main looper. */
	public static void idleAsyncTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// This marker runs only after every task queued before it on the serial executor, so its
		// countdown means they are all done.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		idleUntil(() -> done.getCount() == 0);
	}

	/** Runs the main looper, pressing dialog buttons, until the condition holds or 15 s pass. */
	public static void idleUntil(BooleanSupplier p_done) {
		// The 15 s limit is real time, not looper time.
		long deadline = System.currentTimeMillis() + 15000;
		try {
			while (!p_done.getAsBoolean() && System.currentTimeMillis() < deadline) {
				// Advancing the looper 10 ms and then sleeping 10 ms keeps its clock moving with
				// real time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog instanceof AlertDialog && dialog.isShowing()) {
					Button button = ((AlertDialog) dialog).getButton(press);
					// A dialog without the chosen button, or with that button hidden, is left
					// showing.
					if (button != null && button.getVisibility() == View.VISIBLE) {
						button.performClick();
					}
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it.
			Thread.currentThread().interrupt();
		}
		// A final idle runs whatever the last step posted, even when the condition held at once or
		// time ran out.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
