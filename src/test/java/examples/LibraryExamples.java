/*
 * Calls each library as a game would and prints what each call returned. None of the examples
 * asserts anything, so one fails only when a call throws or a cast fails. Most start with game(),
 * which empties the StandIns servers and launches a new MainActivity, so no example depends on
 * another's accounts or data; duniaUtil and localeTool call static methods without one.
 */
package examples;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.daltavio.duniagamespurchaselib.Util;
import com.flurry.android.FlurryAgent;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.ServiceProvider;
import com.pelnera.gaia.UnityMessageHandler;
import com.playphone.psgn.PSGN;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.valtavik.TrackerInstance;
import com.valtavik.commonfeatures.TapjoyAdsWrapper;
import com.valtavik.extensions.GameCenterActivity;
import com.valtavik.extensions.core.GameNotifications;
import com.valtavik.extensions.core.GameUtils;
import com.valtavik.extensions.core.TDriveGameCenterExt;
import com.valtavik.loc.LocaleTool;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One short example a library, calling it as a game that uses it would, on the stand-ins; each
 * prints what it got. Run one with -Dtest=LibraryExamples#name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExamples {
	private static Activity game() throws Exception {
		// StandIns.launch starts the servers if needed, empties them, and sets up MainActivity
		// through Robolectric.
		return StandIns.launch();
	}

	@Test
	public void gameCenter() throws Exception {
		Activity game = game();
		// The game and its leaderboard are put on the game-center server before any call, since
		// launching emptied it.
		StandIns.gameCenter.games.put("snoopy_detective", "Snoopy Detective,icon.png,1");
		StandIns.gameCenter.leaderboards.put("snoopy_detective", Arrays.asList("1,Cases solved,0"));
		TDriveGameCenterExt center = TDriveGameCenterExt.getInstance();
		System.out.println("register holmes -> " + center.createProfile("holmes", "baker221", "holmes@example.com"));
		System.out.println("login holmes -> " + center.login("holmes", "baker221"));
		System.out.println("report score 12 -> " + center.reportScoreToServer(GameUtils.getInstance().getGameId(game), "holmes", "1", "12"));
		// The user id is saved before the screen is built, so GameCenterActivity is created with a
		// logged-in user.
		GameUtils.getInstance().saveUserid(game, "holmes");
		GameCenterActivity screen = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
		// The rank is filled in after the server answers, so the looper runs until the text is
		// shown and not empty, or 15 seconds pass.
		NativeSide.idleUntil(() -> screen.findViewById(com.valtavik.extensions.R.id.com_valtavik_extensions_userRankText).isShown()
				&& !((android.widget.TextView) screen.findViewById(com.valtavik.extensions.R.id.com_valtavik_extensions_userRankText)).getText().toString().isEmpty());
		System.out.println("game center rank -> " + ((android.widget.TextView) screen.findViewById(com.valtavik.extensions.R.id.com_valtavik_extensions_userRankText)).getText());
		GameNotifications.showAchievementUnlockedNotification(game, "First clue", Gravity.TOP, 0, 0, Toast.LENGTH_SHORT);
		System.out.println("achievement toast shown");
	}

	@Test
	public void trackers() throws Exception {
		Activity game = game();
		// Destroying first clears any TrackerInstance left from an earlier example in the same
		// run.
		TrackerInstance.destroy();
		TrackerInstance.instantiate("flurry-key", "playphone-key", game, Gravity.TOP | Gravity.RIGHT);
		TrackerInstance.onStart();
		TrackerInstance.onResume();
		// FlurryAgent keeps one key per context and PSGN counts started activities, so these two
		// values show whether the session opened.
		System.out.println("flurry session key -> " + FlurryAgent.getSessionKey(game) + ", playphone activities -> " + PSGN.getActivityCount());
		TrackerInstance.onPause();
		TrackerInstance.onStop();
		TrackerInstance.destroy();
		// The same two values after pause, stop and destroy show what the shutdown undid.
		System.out.println("after stop: flurry session key -> " + FlurryAgent.getSessionKey(game) + ", playphone activities -> " + PSGN.getActivityCount());
	}

	@Test
	public void tapjoyAds() throws Exception {
		Activity game = game();
		TapjoyAdsWrapper.initInstance(game);
		TapjoyAdsWrapper ads = TapjoyAdsWrapper.getInstance();
		ads.showBannerAds();
		// The condition holds at once, so idleUntil skips its loop and only runs the main looper's
		// pending tasks, meaning anything showBannerAds posted to the main thread has run before
		// the root is counted.
		NativeSide.idleUntil(() -> true);
		// The cast assumes the launched game is an EVEActivity; otherwise it throws
		// ClassCastException.
		System.out.println("banner in the game's root -> " + (((com.valtavik.eve.EVEActivity) game).getRootView().getChildCount() > 0));
		ads.showVideoAds();
		ads.showOfferWall();
		ads.closeBannerAds();
		System.out.println("tapjoy content shown -> " + TapjoyConnect.getTapjoyConnectInstance().contentShown
				+ ", offer walls -> " + TapjoyConnect.getTapjoyConnectInstance().offersShown);
	}

	@Test
	public void gaiaServices() throws Exception {
		Activity game = game();
		ServiceProvider janus = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE);
		janus.request_for(0, "holmes", "baker221", Gaia.m_app_id);
		// The answer to the second call is passed on as the session in every later request.
		String session = janus.request_for(1, "holmes", "baker221", Gaia.m_app_id);
		ServiceProvider iris = Gaia.getInstance().get_service(Gaia.IRIS_SERVICE);
		System.out.println("iris rave watson -> " + iris.request_for(0, "holmes", session, Gaia.m_app_id, "watson"));
		ServiceProvider ichnaea = Gaia.getInstance().get_service(Gaia.ICHNAEA_SERVICE);
		System.out.println("ichnaea set clue -> " + ichnaea.request_for(1, "holmes", session, Gaia.m_app_id, "clue", "pipe"));
		System.out.println("ichnaea get clue -> " + ichnaea.request_for(0, "holmes", session, Gaia.m_app_id, "clue", "5"));
		ServiceProvider ricah = Gaia.getInstance().get_service(Gaia.RICAH_SERVICE);
		// The purchase's result reaches Unity through this handler later, so the looper runs until
		// UnityPlayer has recorded a sent message.
		ricah.setListener(new UnityMessageHandler("Store", "OnPurchase"));
		ricah.request_for(1, "holmes", session, Gaia.m_app_id, "magnifier", "com.pelnera.gaia.provider.AisProvider", "ais");
		NativeSide.idleUntil(() -> !UnityPlayer.sentMessages.isEmpty());
		System.out.println("unity heard -> " + UnityPlayer.sentMessages);
	}

	@Test
	public void duniaUtil() {
		// Util is called statically, without a launched game.
		System.out.println("price 5000 -> " + Util.getStringPrice("5000") + ", keyword -> " + Util.getKeywordFromPrice("5000")
				+ ", urlEncode -> " + Util.urlEncode("Snoopy Detective"));
	}

	@Test
	public void localeTool() {
		// Reads the JVM's default locale, so the output depends on the machine running it.
		System.out.println("language " + LocaleTool.Language() + " -> type " + LocaleTool.LangType() + ", supported " + LocaleTool.IsSupportedLang());
	}
}
