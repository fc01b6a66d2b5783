/*
 * Checks TrackerInstance as a single shared object whose lifecycle calls drive the Flurry session
 * and PlayPhone's activity count. It also checks the Tapjoy banner, video and offer wall through
 * native calls 120 to 123.
 */
package com.valtavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.pelnera.eveX.MainActivity;
import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** TrackerInstance on the Flurry and PlayPhone stand-ins, and Tapjoy ads through native 120-123. */
@RunWith(RobolectricTestRunner.class)
public class TrackersAndAdsTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
	}

	@Test
	public void trackerFollowsTheLifecycleUntilDestroyed() {
		// launch already created the tracker in onCreate, so it is destroyed first to observe a
		// fresh instantiate.
		TrackerInstance.destroy();
		TrackerInstance first = TrackerInstance.instantiate("flurry-key", "pp-key", activity, 0);
		// While an instance exists, instantiate returns it and ignores the new keys and gravity.
		assertSame(first, TrackerInstance.instantiate("other", "other", activity, Gravity.BOTTOM));
		assertEquals("pp-key", PSGN.getProperty(PSGNConst.PROPERTY_SECRET_KEY));
		// The first call passed gravity 0, yet the icon gravity reads TOP|LEFT.
		assertEquals(String.valueOf(Gravity.TOP | Gravity.LEFT), PSGN.getProperty(PSGNConst.PROPERTY_ICON_GRAVITY));
		NativeSide.idleUntil(() -> PSGN.getActions().contains(PSGNConst.PSGN_SHOW_ICON));

		int running = PSGN.getActivityCount();
		TrackerInstance.onStart();
		assertEquals("flurry-key", FlurryAgent.getSessionKey(activity));
		TrackerInstance.onResume();
		// Resume and pause change the activity count by one each way, and stop ends the Flurry
		// session started with the key.
		assertEquals(running + 1, PSGN.getActivityCount());
		TrackerInstance.onPause();
		assertEquals(running, PSGN.getActivityCount());
		TrackerInstance.onStop();
		assertNull(FlurryAgent.getSessionKey(activity));

		TrackerInstance.destroy();
		assertNull(TrackerInstance.instance);
		// After destroy a new object is made, and this time its gravity, BOTTOM, is applied.
		assertNotSame(first, TrackerInstance.instantiate("flurry-key", "pp-key", activity, Gravity.BOTTOM));
		assertEquals(String.valueOf(Gravity.BOTTOM), PSGN.getProperty(PSGNConst.PROPERTY_ICON_GRAVITY));
	}

	@Test
	public void bannerJoinsAndLeavesTheRoot() {
		ViewGroup root = activity.getRootView();
		int before = root.getChildCount();
		assertEquals("0", NativeSide.send("120|"));
		assertEquals(before + 1, root.getChildCount());
		assertTrue(!TapjoyConnect.getTapjoyConnectInstance().displayAdAutoRefresh);
		assertEquals("tapjoy_managed_app", TapjoyConnect.getTapjoyConnectInstance().appId);
		assertEquals("0", NativeSide.send("120|"));
		// A second 120 while the banner is shown adds no other view; 121 then removes it.
		assertEquals(before + 1, root.getChildCount());
		assertEquals("0", NativeSide.send("121|"));
		assertEquals(before, root.getChildCount());
	}

	@Test
	public void videoAndOfferWallAreShown() {
		// contentShown is cleared and offersShown read first because both may already hold values
		// from earlier calls.
		TapjoyConnect.getTapjoyConnectInstance().contentShown.clear();
		int offers = TapjoyConnect.getTapjoyConnectInstance().offersShown;
		assertEquals("0", NativeSide.send("122|"));
		assertEquals("[video_unit]", TapjoyConnect.getTapjoyConnectInstance().contentShown.toString());
		assertEquals("0", NativeSide.send("123|"));
		assertEquals(offers + 1, TapjoyConnect.getTapjoyConnectInstance().offersShown);
	}
}
