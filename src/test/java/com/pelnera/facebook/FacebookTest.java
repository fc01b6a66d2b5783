/*
 * Drives Facebook features the way the game does, by sending pipe-separated native calls through
 * NativeSide. It checks return strings, callbacks recorded by ShadowSDLActivity, started login
 * activities and the URLs loaded into web dialogs. Sessions open from a ready access token, and
 * login outcomes come from calling the activity's SNSInterface methods directly.
 */
package com.pelnera.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.pelnera.eveX.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.ShadowSDLActivity;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Facebook through the real SDK. Facebook's servers are out of reach, so each call runs as far
 * as the SDK goes, and the test delivers what the SDK would: an opened session, the SNSInterface
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// Each test starts with no active session and an empty record of native calls, so sessions
		// and callbacks from launch or an earlier test cannot leak in.
		activity = StandIns.launch();
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		ShadowSDLActivity.nativeCalls.clear();
	}

	private void openSession() {
		openSession("user_friends");
	}

	private void openSession(String... p_permissions) {
		// The token is built locally with the given permissions, so the session opens without
		// contacting the server.
		AccessToken token = AccessToken.createFromExistingAccessToken("fb-token", null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList(p_permissions));
		Session.openActiveSessionWithAccessToken(activity, token, null);
		// Opening completes on the looper, hence the wait before any test relies on an open
		// session.
		NativeSide.idleUntil(() -> Session.getActiveSession().isOpened());
	}

	private static WebView webViewOf(View p_view) {
		if (p_view instanceof WebView) {
			return (WebView) p_view;
		}
		// Depth-first search; a view that is neither a WebView nor a ViewGroup skips the loop and
		// yields null.
		for (int i = 0; p_view instanceof ViewGroup && i < ((ViewGroup) p_view).getChildCount(); i++) {
			WebView found = webViewOf(((ViewGroup) p_view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String shownWebDialogUrl() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		assertTrue(dialog.isShowing());
		// The dialog's parameters are encoded in the URL loaded into its WebView, which is what
		// the tests inspect.
		return shadowOf(webViewOf(dialog.getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void loginOpensTheSdkLoginAndCallsBack() {
		// The name given here is the one that later comes back in the login callback.
		NativeSide.send("10|40|onFacebookLogin");
		assertEquals("", NativeSide.send("40|"));
		NativeSide.idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		Intent login = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		activity.loginSuccess("fb-42", "Holmes", "fb-token");
		NativeSide.idleUntil(() -> ShadowSDLActivity.nativeCalls.contains("40|onFacebookLogin"));
		assertEquals("[40|onFacebookLogin]", ShadowSDLActivity.nativeCalls.toString());
	}

	@Test
	public void statusFollowsTheLoginAndTheNetwork() {
		assertEquals("0", NativeSide.send("43|"));
		activity.loginFailed();
		assertEquals("2", NativeSide.send("61|"));
		activity.loginSuccess("fb-42", "Holmes", "fb-token");
		assertEquals("1", NativeSide.send("43|"));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the status is -1007 even while logged in, so the network check
		// wins over the login state.
		assertEquals("-1007", NativeSide.send("43|"));
	}

	@Test
	public void idNameAndPictureAreTheUsers() {
		activity.loginSuccess("fb-42", "Holmes", "fb-token");
		assertEquals("fb-42", NativeSide.send("50|"));
		assertEquals("Holmes", NativeSide.send("48|"));
		assertEquals("https://graph.facebook.com/fb-42/picture", NativeSide.send("51|"));
	}

	@Test
	public void logoutClosesTheSessionAndForgetsTheUser() {
		openSession();
		NativeSide.send("40|");
		activity.loginSuccess("fb-42", "Holmes", "fb-token");
		assertEquals("", NativeSide.send("52|"));
		// Call 52 returns at once and the logout finishes later, so the test waits for the
		// logged-in flag to drop before checking that call 50 answers empty.
		NativeSide.idleUntil(() -> !activity.isLoggedInFacebook());
		assertEquals("0", NativeSide.send("43|"));
		assertEquals("", NativeSide.send("50|"));
	}

	@Test
	public void postShowsTheFeedDialog() {
		openSession();
		assertEquals("", NativeSide.send("41|Case closed|app_name|The Hound|http://example.com/case|http://example.com/pic.png|tweet_case_solved|The Hound|120"));
		String url = shownWebDialogUrl();
		// The description is built from the case title and the seconds, The Hound and 120, with
		// spaces encoded as %20.
		assertTrue(url, url.contains("dialog/feed") && url.contains("name=Case%20closed") && url.contains("caption=Snoopy%20Detective")
				&& url.contains("description=I%20solved%20The%20Hound%20in%20120%20seconds!"));
	}

	@Test
	public void statusPostAsksToPublishAndALaterLoginStillOpens() {
		openSession();
		// The session holds only user_friends, so posting a status starts the login activity; a
		// login after the session is cleared still starts it.
		assertEquals(1, SNSManager.postFBStatus("Case closed"));
		NativeSide.idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertEquals("com.facebook.LoginActivity", shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		NativeSide.send("40|");
		NativeSide.idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertEquals("com.facebook.LoginActivity", shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Session.getActiveSession().closeAndClearTokenInformation();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void friendsListAsksForReadPermissionsOnlyOnAnOpenSessionThatLacksThem() {
		// An unopened session must not start any permission request, and neither must an open
		// session that already holds the read permissions.
		Session.setActiveSession(new Session(activity));
		SNSManager.getInstance().listFriends();
		openSession("read_friendlists", "user_friends", "friends_games_activity");
		SNSManager.getInstance().listFriends();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void inviteShowsTheRequestsDialog() {
		openSession();
		assertEquals("", NativeSide.send("46|fb-7,fb-8|Join the case"));
		String url = shownWebDialogUrl();
		assertTrue(url, url.contains("dialog/apprequests") && url.contains("to=fb-7%2Cfb-8"));
	}

	/**
	 * Native graphics mode makes BitmapFactory really decode the saved files, so the check proves
	 * a valid image was written.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profilePicturesAreDownloadedForEachKind() {
		String picture = StandIns.gaia.root() + "images/fb-42.png";
		for (String kind : new String[] { "54", "55", "56", "57" }) {
			assertEquals("0", NativeSide.send(kind + "|" + picture + "|pic" + kind + ".png"));
			// Each request answers 0 at once; the file is saved later and reported as kind|file
			// name.
			NativeSide.idleUntil(() -> ShadowSDLActivity.nativeCalls.contains(kind + "|pic" + kind + ".png"));
			File saved = new File(activity.getFilesDir(), "pic" + kind + ".png");
			assertTrue(BitmapFactory.decodeFile(saved.getPath()) != null);
		}
		// A download that fails still answers 0, and once a later download has completed, no file
		// exists under the failed name.
		assertEquals("0", NativeSide.send("54|" + StandIns.gaia.root() + "not-an-image|bad.png"));
		assertEquals("0", NativeSide.send("54|" + picture + "|after.png"));
		NativeSide.idleUntil(() -> ShadowSDLActivity.nativeCalls.contains("54|after.png"));
		assertTrue(!new File(activity.getFilesDir(), "bad.png").exists());
	}
}
