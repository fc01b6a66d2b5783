/*
 * Tests a tweet request from its send through authorization, confirmation and the posted status.
 * The send opens a web view; authorize() follows the page's redirect by hand to get the callback
 * URL and passes it to the web view's client, which starts the token exchange with
 * StandIns.twitter. After that, NativeSide.press answers a confirm dialog, and the outcome is
 * reported in a toast that toast() waits for.
 */
package com.valtavik.commonfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnera.eveX.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A Twitter post (4) through twitter4j, against the stand-in Twitter API. */
@RunWith(RobolectricTestRunner.class)
public class TwitterPostTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
		NativeSide.press = DialogInterface.BUTTON_POSITIVE;
		// Statuses and toasts are cleared so each test sees only its own post and its own toast.
		StandIns.twitter.statuses.clear();
		ShadowToast.reset();
	}

	/** Opens the authorization page as the browser would and hands its redirect to the web view's client. */
	private void authorize() throws Exception {
		authorize(true);
	}

	/** As authorize(), with the stand-in API answering the token exchange that follows or not. */
	private void authorize(boolean p_exchangeAnswers) throws Exception {
		ViewGroup root = activity.getRootView();
		// The page is added on top of the root view, so the test waits until the last child is a
		// WebView.
		NativeSide.idleUntil(() -> root.getChildCount() > 0 && root.getChildAt(root.getChildCount() - 1) instanceof WebView);
		WebView page = (WebView) root.getChildAt(root.getChildCount() - 1);
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// With redirects off, the Location header holds the callback URL instead of being
		// followed.
		browser.setInstanceFollowRedirects(false);
		String callback = browser.getHeaderField("Location");
		// Set here and not earlier, because it must govern only the exchange that the callback
		// below starts.
		StandIns.twitter.available = p_exchangeAnswers;
		shadowOf(page).getWebViewClient().onPageStarted(page, callback, null);
	}

	private String toast() {
		// The toast appears only after background work finishes, so this polls; the reset in setup
		// keeps an old toast from ending the wait.
		NativeSide.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void postIsSentWithTheFormattedMessage() throws Exception {
		assertEquals("1", NativeSide.send("4|key|secret|tweet_case_solved|app_name|120"));
		authorize();
		assertEquals("Tweet sent.", toast());
		// The message is formatted from the two resource names with the seconds argument, here
		// 120.
		assertEquals("[I solved Snoopy Detective in 120 seconds!]", StandIns.twitter.statuses.toString());
	}

	@Test
	public void postCancelledAtTheConfirmDialog() throws Exception {
		NativeSide.send("4|key|secret|tweet_case_solved|app_name|99");
		// Changed after the send, because the confirm dialog appears only once authorization
		// completes.
		NativeSide.press = DialogInterface.BUTTON_NEGATIVE;
		authorize();
		assertEquals("Tweet cancelled.", toast());
		assertEquals("[]", StandIns.twitter.statuses.toString());
	}

	@Test
	public void failedTokenExchangeIsACancelWithNoPostDialog() throws Exception {
		NativeSide.send("4|key|secret|tweet_case_solved|app_name|7");
		authorize(false);
		assertEquals("Tweet cancelled.", toast());
		Dialog last = ShadowDialog.getLatestDialog();
		// A failed exchange ends without a confirm dialog being shown.
		assertTrue(last == null || !last.isShowing());
	}

	@Test
	public void unreachableApiReportsAnError() {
		// With the API unavailable from the start, the toast reports an error rather than a
		// cancel.
		StandIns.twitter.available = false;
		NativeSide.send("4|key|secret|tweet_case_solved|app_name|5");
		assertEquals("Tweet could not be sent.", toast());
	}
}
