/*
 * Drives the account messages through NativeSide.send against StandIns.gaia: password login,
 * device accounts, email linking, the Gaia key, login days and the Facebook link. Refusals reply
 * "-1", and successful logins also leave their key in SDLActivity. Most tests log in by device
 * first, because the later messages carry the device id and session key.
 */
package com.valtavik.commonfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnera.eveX.MainActivity;
import com.pelnera.gaia.Gaia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** The Gaia account (Janus), against the stand-in Gaia server. */
@RunWith(RobolectricTestRunner.class)
public class GaiaAccountTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
	}

	@Test
	public void loginWithPasswordGivesASessionKey() {
		// The account is created directly on the Janus service, so the password login below has
		// something to match.
		Gaia.getInstance().get_service("Janus").request_for(0, "holmes", "baker221b", activity.appID());
		assertEquals("-1", NativeSide.send("14|holmes:wrong-pass"));
		String key = NativeSide.send("14|holmes:baker221b");
		// A session key is 32 characters long and is the same value SDLActivity hands out.
		assertEquals(32, key.length());
		assertEquals(key, SDLActivity.getSessionKey());
	}

	@Test
	public void deviceAccountIsCreatedOnceAndLogsIn() {
		// Type 23 replies with the device UDID that Gaia computes for this activity.
		String device = NativeSide.send("23|");
		assertEquals(Gaia.getInstance().deviceUDID(activity), device);
		// Logging in before the account exists fails, and creating it a second time fails too.
		assertEquals("-1", NativeSide.send("24|" + device));
		assertEquals("0", NativeSide.send("22|" + device));
		assertEquals("-1", NativeSide.send("22|" + device));
		String key = NativeSide.send("24|" + device);
		assertEquals(key, SDLActivity.getSessionKey());
	}

	@Test
	public void emailIsLinkedThenUpdated() {
		String device = StandIns.loginByDevice();
		String session = SDLActivity.getSessionKey();
		// The address is checked for form before linking, and a second link on the same account is
		// refused; changing it goes through type 26 instead.
		assertEquals("-1", NativeSide.send("25|" + device + ":" + session + ":not-an-email"));
		assertEquals("0", NativeSide.send("25|" + device + ":" + session + ":holmes@example.com"));
		assertEquals("-1", NativeSide.send("25|" + device + ":" + session + ":again@example.com"));
		assertEquals("0", NativeSide.send("26|" + device + ":" + session + ":watson@example.com"));
		assertEquals("-1", NativeSide.send("26|" + device + ":wrong-session:x@example.com"));
	}

	@Test
	public void gaiaKeyNeedsASession() {
		// Without a session for that device the key is refused; once logged in, asking twice gives
		// the same key.
		assertEquals("-1", NativeSide.send("27|nobody"));
		String device = StandIns.loginByDevice();
		String gaiaKey = NativeSide.send("27|" + device);
		assertEquals(32, gaiaKey.length());
		assertEquals(gaiaKey, SDLActivity.getGaiaKey());
		assertEquals(gaiaKey, NativeSide.send("27|" + device));
	}

	@Test
	public void loginDaysAndDailyRewards() {
		StandIns.loginByDevice();
		String days = NativeSide.send("90|");
		// Only the "1|2" prefix is checked, along with type 91 answering the same string.
		assertTrue(days, days.startsWith("1|2"));
		assertEquals(days, NativeSide.send("91|"));
		// A numeric argument gets a comma list of "n:value" pairs, and a non-numeric one is
		// refused.
		assertEquals("1:100,2:200", NativeSide.send("92|2"));
		assertEquals("-1", NativeSide.send("92|two"));
	}

	@Test
	public void facebookLinkIsCheckedAndMade() {
		String device = StandIns.loginByDevice();
		String session = SDLActivity.getSessionKey();
		// "0" here means no Facebook id is linked yet, and linking fails until loginSuccess
		// supplies one.
		assertEquals("0", NativeSide.send("59|" + device + "|" + session));
		assertEquals("-1", NativeSide.send("47|" + device));

		activity.loginSuccess("fb-1001", "Sherlock", "fb-token");
		assertEquals("0", NativeSide.send("47|" + device));
		// After linking, the same query answers with the Facebook id.
		assertEquals("fb-1001", NativeSide.send("59|" + device + "|" + session));
	}
}
