/*
 * Covers the friend list, gifts, and invitable and Facebook friends through NativeSide.send. Setup
 * creates the lestrade and hudson accounts before logging in by device, so adds by those names
 * succeed and an unknown name gets "-1".
 */
package com.valtavik.commonfeatures;

import static org.junit.Assert.assertEquals;

import com.pelnera.eveX.MainActivity;
import com.pelnera.gaia.Gaia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** Friends and gifts (Hestia, Hephaestus). */
@RunWith(RobolectricTestRunner.class)
public class GaiaFriendsTest {
	private MainActivity activity;
	private String device;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
		Gaia.getInstance().get_service("Janus").request_for(0, "lestrade", "yard-pass", activity.appID());
		Gaia.getInstance().get_service("Janus").request_for(0, "hudson", "tea-pass", activity.appID());
		device = StandIns.loginByDevice();
	}

	@Test
	public void friendsAreAddedListedAndRemoved() {
		assertEquals("", NativeSide.send("17|"));
		assertEquals("0", NativeSide.send("19|lestrade"));
		assertEquals("0", NativeSide.send("19|hudson"));
		assertEquals("-1", NativeSide.send("19|moriarty"));
		// Friends are listed in the order they were added, separated by commas.
		assertEquals("lestrade,hudson", NativeSide.send("17|"));
		assertEquals("0", NativeSide.send("18|lestrade"));
		// Removing someone who is no longer on the list is refused.
		assertEquals("-1", NativeSide.send("18|lestrade"));
		assertEquals("hudson", NativeSide.send("17|"));
	}

	@Test
	public void giftsReachTheirReceiver() {
		activity.loginSuccess("fb-9", "Holmes", "fb-token");
		assertEquals("0", NativeSide.send("20|coin:" + device));
		assertEquals("0", NativeSide.send("20|hint:" + device));
		assertEquals("-1", NativeSide.send("20|diamond:" + device));
		// Gifts sent to the player's own device come back as "senderFacebookId:item" in send
		// order, and an item the server does not know was refused.
		assertEquals("fb-9:coin,fb-9:hint", NativeSide.send("21|"));
	}

	@Test
	public void invitableAndFacebookFriends() {
		assertEquals("lestrade", NativeSide.send("45|1"));
		// With argument 0 the list also holds the player's own device id; with 1 it holds only
		// lestrade.
		assertEquals("lestrade,hudson," + device, NativeSide.send("45|0"));
		activity.loginSuccess("fb-1", "Holmes", "fb-token");
		NativeSide.send("47|" + device);
		assertEquals("", NativeSide.send("42|0"));
		// Links lestrade to a Facebook id and name, after which that pair shows up in the Facebook
		// friend list.
		Gaia.getInstance().get_service("Janus").request_for(5, "lestrade", "fb-2", "fb-token-2", "Lestrade");
		assertEquals("fb-2:Lestrade", NativeSide.send("42|0"));
	}
}
