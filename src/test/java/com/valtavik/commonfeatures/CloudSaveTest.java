/*
 * Exercises cloud save and load through NativeSide.send, checking the replies, the per-account
 * file in the activity's files directory and the callbacks recorded in
 * ShadowSDLActivity.nativeCalls. Setup logs in by device, fetches the Gaia key and registers the
 * save and load callbacks, because both the file name and the server record depend on that key.
 * The conflict tests store a newer record on StandIns.gaia and let NativeSide.press choose which
 * side wins the prompt.
 */
package com.valtavik.commonfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.pelnera.eveX.MainActivity;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.play.NativeSide;
import org.libsdl.play.ShadowSDLActivity;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** Cloud save (Hesperia) with the local signed file and the conflict prompt. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
	private MainActivity activity;
	/**
	 * The Gaia key fetched in setup: its MD5 hex names the local save file, and the server record
	 * is looked up by it.
	 */
	private String gaiaKey;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
		// Set before anything can raise a dialog, so a conflict prompt gets the positive button
		// unless a test changes it.
		NativeSide.press = DialogInterface.BUTTON_POSITIVE;
		String device = StandIns.loginByDevice();
		gaiaKey = NativeSide.send("27|" + device);
		NativeSide.send("10|100|onSaved");
		NativeSide.send("10|101|onLoaded");
		// Cleared so that each test's expected call list starts with its own sends and not with
		// setup's.
		ShadowSDLActivity.nativeCalls.clear();
	}

	private String localFile() {
		try {
			// Signum 1 keeps the digest positive and %032x restores leading zero nibbles, so the
			// name is always 32 hex characters.
			String name = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(gaiaKey.getBytes())));
			return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
		} catch (Exception e) {
			// A missing or unreadable file reads as empty, so idleUntil keeps polling and endsWith
			// fails instead of throwing.
			return "";
		}
	}

	@Test
	public void saveThenDownloadGoesThroughTheServer() throws Exception {
		// Before any save, a load replies "0"; the save that follows echoes its data.
		assertEquals("0", NativeSide.send("101|"));
		assertEquals("progress-3", NativeSide.send("100|progress-3"));
		// The local file matches the server's record exactly, and that record ends in "|" followed
		// by the saved data.
		assertEquals(StandIns.gaia.save(gaiaKey), localFile());
		assertTrue(localFile().endsWith("|progress-3"));
		assertEquals("progress-3", NativeSide.send("101|"));
		// One load callback, one save callback, then one load callback, in the order of the sends
		// above.
		assertEquals("[101|onLoaded, 100|onSaved, 101|onLoaded]", ShadowSDLActivity.nativeCalls.toString());
	}

	@Test
	public void newerSaveElsewherePromptsAndCloudWins() throws Exception {
		NativeSide.send("101|");
		// Timestamped now, so the server record is newer than the load made just before it.
		StandIns.gaia.storeSave(gaiaKey, System.currentTimeMillis(), "from-other-device");
		// "-2000" reports the conflict; the prompt's answer is applied afterwards, hence the
		// polling on the file.
		assertEquals("-2000", NativeSide.send("100|local-progress"));
		NativeSide.idleUntil(() -> localFile().endsWith("|from-other-device"));
		assertTrue(localFile().endsWith("|from-other-device"));
		assertEquals("from-other-device", NativeSide.send("101|"));
	}

	@Test
	public void newerSaveElsewherePromptsAndLocalIsUploaded() throws Exception {
		NativeSide.send("101|");
		StandIns.gaia.storeSave(gaiaKey, System.currentTimeMillis(), "from-other-device");
		// With the negative answer the local data is kept and uploaded, so the server record and
		// the file end up equal.
		NativeSide.press = DialogInterface.BUTTON_NEGATIVE;
		assertEquals("-2000", NativeSide.send("100|local-progress"));
		NativeSide.idleUntil(() -> localFile().endsWith("|local-progress"));
		assertTrue(StandIns.gaia.save(gaiaKey).endsWith("|local-progress"));
		assertEquals(StandIns.gaia.save(gaiaKey), localFile());
	}

	@Test
	public void offlineWithNoLocalSaveIsASyncError() {
		// With no active network and no local file yet, a load has nothing to fall back on and
		// replies "-2".
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("-2", NativeSide.send("101|"));
	}

	@Test
	public void uploadTheServerRefusesKeepsTheLocalSave() {
		NativeSide.send("101|");
		NativeSide.send("100|progress-3");
		// After the reset the server refuses the next upload; the reply is "-2" and the file still
		// holds the earlier save.
		StandIns.gaia.reset();
		assertEquals("-2", NativeSide.send("100|progress-4"));
		assertTrue(localFile().endsWith("|progress-3"));
	}
}
