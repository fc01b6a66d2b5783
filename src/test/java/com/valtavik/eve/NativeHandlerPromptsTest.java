/*
 * Sends single messages through NativeSide.send as the game's thread does and checks the effect on
 * Android: dialogs, shared preferences, started intents, the vibrator, window flags, connectivity,
 * callbacks and notifications. NativeSide.press decides which button any dialog gets, so it is set
 * first and changed inside a test just before the message whose dialog it should answer. Each
 * message is "type|arguments" and the reply is a string, with "0" for the unhandled type tried
 * here.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.pelnera.eveX.MainActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.StandIns;
import org.libsdl.play.NativeSide;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Prompts and device messages, each sent as the game's SDL thread does. */
@RunWith(RobolectricTestRunner.class)
public class NativeHandlerPromptsTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// Set first, so every dialog in a test gets the positive button unless that test changes
		// it.
		NativeSide.press = DialogInterface.BUTTON_POSITIVE;
		activity = StandIns.launch();
	}

	/**
	 * Pops the next intent the activity started, so consecutive calls see consecutive launches.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void messageBoxesAnswerWithTheButtonPressed() throws Exception {
		// Type 0 answers "1" here, and type 1 answers "1" or "0" by the button pressed.
		assertEquals("1", NativeSide.send("0|Case closed"));
		assertEquals("1", NativeSide.send("1|Open the case?"));
		NativeSide.press = DialogInterface.BUTTON_NEGATIVE;
		assertEquals("0", NativeSide.send("1|Open the case?"));
	}

	@Test
	public void forceShutdownStoresItsFlag() throws Exception {
		assertEquals("0", NativeSide.send("777|"));
		// The flag is stored in the ForceCache preferences under forceShutdown.
		assertTrue(activity.getSharedPreferences("ForceCache", Context.MODE_PRIVATE).getBoolean("forceShutdown", false));
	}

	@Test
	public void localeTypeFollowsTheDeviceLanguage() throws Exception {
		Locale before = Locale.getDefault();
		// The default locale is JVM-wide, so the finally block restores it for the tests that
		// follow.
		try {
			Locale.setDefault(new Locale("th", "TH"));
			// Thai maps to "2", while German has no mapping and gets "-1".
			assertEquals("2", NativeSide.send("13|"));
			Locale.setDefault(Locale.GERMANY);
			assertEquals("-1", NativeSide.send("13|"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void browserOpensWithASchemeAdded() throws Exception {
		assertEquals("0", NativeSide.send("81|example.com/help"));
		assertEquals("http://example.com/help", nextStarted().getDataString());
		NativeSide.send("81|https://example.com");
		assertEquals("https://example.com", nextStarted().getDataString());
	}

	@Test
	public void emailOpensAChooserWithTheSubject() throws Exception {
		assertEquals("0", NativeSide.send("82|help@example.com|Snoopy"));
		// The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The subject is the argument prefixed with "Inquiry: " and URI-encoded into the mailto
		// data.
		assertEquals("mailto:help@example.com?subject=" + android.net.Uri.encode("Inquiry: Snoopy"), mail.getDataString());
	}

	@Test
	public void contactUsAndRateUsOpenTheirScreens() throws Exception {
		assertEquals("", NativeSide.send("70|help@example.com|Hint|Where is the clue?"));
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Where is the clue?", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("help@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("", NativeSide.send("80|"));
		// Rating opens the store page for the app's own package.
		assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());
	}

	@Test
	public void vibrateAndSleepTouchTheDevice() throws Exception {
		assertEquals("0", NativeSide.send("300|"));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A vibrate message asks for 500 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());

		assertEquals("0", NativeSide.send("351|"));
		// 351 sets FLAG_KEEP_SCREEN_ON and 350 clears it.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("0", NativeSide.send("350|"));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void progressDialogShowsAndDismisses() throws Exception {
		assertEquals("0", NativeSide.send("200|"));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("0", NativeSide.send("201|"));
		// Dismissal acts on the same dialog that 200 showed.
		assertFalse(shown.isShowing());
	}

	@Test
	public void internetStatusFollowsTheConnection() throws Exception {
		assertEquals("true", NativeSide.send("108|"));
		// The type alone, with no "|", is accepted too.
		assertEquals("true", NativeSide.send("108"));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network that is present but disconnected counts as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
		assertEquals("false", NativeSide.send("108|"));
	}

	@Test
	public void callbackRegistrationKeepsTheLatestPerHandle() throws Exception {
		assertEquals("", NativeSide.send("10|100|onSaved"));
		assertEquals("", NativeSide.send("10|100|onSavedAgain"));
		// Registration replies "" and overwrites, keyed by the handle as a string.
		assertEquals("onSavedAgain", NativeHandler.callbacksMap.get("100"));
	}

	@Test
	public void localNotificationIsPosted() throws Exception {
		assertEquals("", NativeSide.send("110|Ticker|New case|A mystery awaits"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New case", shadowOf(posted).getContentTitle().toString());
		// The title and body come from the second and third fields of the message.
		assertEquals("A mystery awaits", shadowOf(posted).getContentText().toString());
	}

	@Test
	public void unknownTypeAnswersZero() throws Exception {
		assertEquals("0", NativeSide.send("999|anything"));
	}
}
