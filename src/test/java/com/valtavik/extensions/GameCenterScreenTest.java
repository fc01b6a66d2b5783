/*
 * Drives GameCenterActivity and the TDriveGameCenterExt facade against StandIns.gameCenter. Setup
 * resets that server and registers the game's info and two achievements as comma-separated
 * records; tests add leaderboards and report scores through the facade before opening the screen.
 * open() saves the user id first, because the screen sends anyone not logged in to LoginActivity.
 * Screen data loads in the background, so tests poll with NativeSide.idleUntil for the rows or
 * bitmaps they expect.
 */
package com.valtavik.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.extensions.core.GameNotifications;
import com.valtavik.extensions.core.GameUtils;
import com.valtavik.extensions.core.TDriveGameCenterExt;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The game-center screen and its facade, against the stand-in v3 server. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterScreenTest {
	private static final String GAME = "snoopy_detective";
	/**
	 * A singleton facade that reports scores and achievements straight to the server, without
	 * going through the screen.
	 */
	private final TDriveGameCenterExt server = TDriveGameCenterExt.getInstance();

	@Before
	public void start() throws Exception {
		StandIns.start();
		// The reset comes before the puts so that records from an earlier test do not leak in.
		StandIns.gameCenter.reset();
		StandIns.gameCenter.games.put(GAME, "Snoopy Detective,icon.png,3");
		StandIns.gameCenter.achievements.put(GAME, Arrays.asList("a1,First clue,Find a clue,1,a1.png", "a2,Case closed,Solve a case,1,a2.png"));
	}

	private GameCenterActivity open(String p_user) {
		if (p_user != null) {
			// Stored before the activity is built, so its start-up login check sees the user.
			GameUtils.getInstance().saveUserid(RuntimeEnvironment.getApplication(), p_user);
		}
		// setup() drives create, start and resume, so loading has begun when this returns.
		return Robolectric.buildActivity(GameCenterActivity.class).setup().get();
	}

	private static String text(View p_root, int p_id) {
		return ((TextView) p_root.findViewById(p_id)).getText().toString();
	}

	@Test
	public void nobodyLoggedInIsSentToLogin() {
		GameCenterActivity center = open(null);
		Intent next = shadowOf(center).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The extra names the screen to return to after login, and the game center finishes
		// itself.
		assertEquals("GameCenterActivity", next.getStringExtra("last_window"));
		assertTrue(center.isFinishing());
	}

	@Test
	public void gameNameIconAndOneLeaderboardWithTheUsersRank() {
		StandIns.gameCenter.leaderboards.put(GAME, Arrays.asList("7,Fastest solve,4"));
		server.reportScoreToServer(GAME, "lestrade", "7", "95");
		server.reportScoreToServer(GAME, "holmes", "7", "125");
		// With external storage mounted, the icon is downloaded and cached under tdrive.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameCenterActivity center = open("holmes");
		LinearLayout list = center.findViewById(R.id.com_valtavik_extensions_scoreList);
		ImageView icon = center.findViewById(R.id.com_valtavik_extensions_gameIcon);
		// Two rows for the two scores and a decoded bitmap in the icon view mark the end of
		// loading.
		NativeSide.idleUntil(() -> list.getChildCount() == 2 && icon.getDrawable() instanceof BitmapDrawable);
		assertTrue(new File(center.getExternalFilesDir(null), "tdrive/icon.png").isFile());
		assertEquals(8, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals("Snoopy Detective", text(center.getWindow().getDecorView(), R.id.com_valtavik_extensions_gamenameText));
		assertEquals("Fastest solve", text(center.getWindow().getDecorView(), R.id.com_valtavik_extensions_leaderboard_lbTitle));
		assertEquals(View.VISIBLE, center.findViewById(R.id.com_valtavik_extensions_leaderboard_lbTitle).getVisibility());
		// On this board the lower score leads: lestrade's 95 comes first and holmes's 125 ranks
		// #2.
		assertEquals("#2", text(center.getWindow().getDecorView(), R.id.com_valtavik_extensions_userRankText));
		// Scores show as two two-digit fields, 125 as "01:25" and 95 as "00:95".
		assertEquals("01:25", text(center.getWindow().getDecorView(), R.id.com_valtavik_extensions_gameScoreText));
		assertEquals("lestrade", text(list.getChildAt(0), R.id.view_score_item_userId));
		assertEquals("00:95", text(list.getChildAt(0), R.id.view_score_item_score));
	}

	@Test
	public void severalLeaderboardsAndAFullPageLoadMore() {
		// Two leaderboards make the selector spinner visible.
		StandIns.gameCenter.leaderboards.put(GAME, Arrays.asList("1,Cases,0", "2,Clues,0"));
		for (int i = 1; i <= 55; i++) {
			server.reportScoreToServer(GAME, "player" + i, "1", String.valueOf(i));
		}
		GameCenterActivity center = open("player55");
		LinearLayout list = center.findViewById(R.id.com_valtavik_extensions_scoreList);
		// The first page shows 25 of the 55 scores, plus a load-more button as the 26th child.
		NativeSide.idleUntil(() -> list.getChildCount() == 26);
		assertEquals(View.VISIBLE, center.findViewById(R.id.com_valtavik_extensions_leaderboard_selectLeaderBoardSpinner).getVisibility());
		// On this board the higher score leads, so player55 with 55 is first.
		assertEquals("player55", text(list.getChildAt(0), R.id.view_score_item_userId));
		list.getChildAt(25).performClick();
		// Each press adds 25 rows and a new button: 50 rows plus the button make 51 children.
		NativeSide.idleUntil(() -> list.getChildCount() == 51);
		assertTrue(list.getChildAt(50) instanceof Button);
		list.getChildAt(50).performClick();
		// The last page holds the remaining five with no button, giving 55 rows with player1, the
		// lowest, at the end.
		NativeSide.idleUntil(() -> list.getChildCount() == 55);
		assertEquals("player1", text(list.getChildAt(54), R.id.view_score_item_userId));
	}

	@Test
	public void loadMorePressedAgainDropsTheEarlierPages() {
		StandIns.gameCenter.leaderboards.put(GAME, Arrays.asList("1,Cases,0"));
		for (int i = 1; i <= 55; i++) {
			server.reportScoreToServer(GAME, "player" + i, "1", String.valueOf(i));
		}
		LinearLayout list = open("player55").findViewById(R.id.com_valtavik_extensions_scoreList);
		NativeSide.idleUntil(() -> list.getChildCount() == 26);
		View loadMore = list.getChildAt(25);
		loadMore.performClick();
		// Both presses land before any background task runs, and after idling the list still has
		// 26 children instead of a second page on top.
		loadMore.performClick();
		NativeSide.idleAsyncTasks();
		assertEquals(26, list.getChildCount());
	}

	@Test
	public void gameInfoWithOnlyANameShowsTheName() {
		// A record with no commas, only the name, still fills the name view.
		StandIns.gameCenter.games.put(GAME, "Snoopy Detective");
		GameCenterActivity center = open("holmes");
		TextView name = center.findViewById(R.id.com_valtavik_extensions_gamenameText);
		NativeSide.idleUntil(() -> name.getText().length() > 0);
		assertEquals("Snoopy Detective", name.getText().toString());
	}

	@Test
	public void achievementsShowUnlockedIconsAndTheShare() {
		StandIns.gameCenter.leaderboards.put(GAME, Arrays.asList("1,Cases,0"));
		// "1" confirms the unlock of a2 alone, so one of the two achievements is unlocked.
		assertEquals("1", server.reportAchievementToServer(GAME, "holmes", "a2"));
		GameCenterActivity center = open("holmes");
		center.findViewById(R.id.com_valtavik_extensions_showAchievementsBtn).performClick();
		LinearLayout list = center.findViewById(R.id.com_valtavik_extensions_achievementList);
		// Only the second row's icon loads as a bitmap, because a2 is the unlocked one.
		NativeSide.idleUntil(() -> list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.view_achievement_imageIcon)).getDrawable() instanceof BitmapDrawable);
		assertEquals("First clue", text(list.getChildAt(0), R.id.view_achievement_title));
		assertEquals("Solve a case", text(list.getChildAt(1), R.id.view_achievement_desc));
		// One unlocked out of two gives "50.00%", with two decimals.
		assertEquals("50.00%", text(center.getWindow().getDecorView(), R.id.com_valtavik_extensions_achievementsUnlockedText));
		assertTrue(!(((ImageView) list.getChildAt(0).findViewById(R.id.view_achievement_imageIcon)).getDrawable() instanceof BitmapDrawable));
	}

	@Test
	public void logoutAsksThenLogsOut() {
		GameCenterActivity center = open("holmes");
		center.findViewById(R.id.com_valtavik_extensions_logoutBtn).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Cancel closes the prompt and leaves the user logged in.
		ask.findViewById(R.id.popup_dialog_cancelBtn).performClick();
		assertTrue(!ask.isShowing());
		assertTrue(GameUtils.getInstance().isLoggedIn(center));
		center.findViewById(R.id.com_valtavik_extensions_logoutBtn).performClick();
		// The second press shows the same dialog, so its confirm button is reached through ask.
		ask.findViewById(R.id.popup_dialog_confirmBtn).performClick();
		assertTrue(!GameUtils.getInstance().isLoggedIn(center));
		assertEquals(LoginActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facadeReportsAndReadsScores() {
		assertEquals("1", server.reportScoreToServer(GAME, "holmes", "3", "700"));
		assertEquals("1", server.reportScoreToServer(GAME, "watson", "3", "900"));
		// The my-score reply is "rank,user,score".
		assertEquals("2,holmes,700", server.getMyScoreFromServer(GAME, "3", "holmes", "0", "0"));
		// Global scores come back as "rank,user,score" lines joined by CRLF.
		assertEquals("1,holmes,700\r\n2,watson,900", server.getGlobalsScoreFromServer(GAME, "3", "holmes", "0", "0", "1"));
		// Game info is returned as the raw record stored in setup.
		assertEquals("Snoopy Detective,icon.png,3", server.getGameInfoFromServer(GAME));
	}

	@Test
	public void achievementUnlockedToastShowsTitleAndDescription() {
		// Shows the unlock toast with a custom view, and the toast keeps the gravity passed in.
		GameNotifications.showAchievementUnlockedNotification(RuntimeEnvironment.getApplication(), "Case closed", Gravity.TOP, 0, 10, Toast.LENGTH_SHORT);
		Toast shown = ShadowToast.getLatestToast();
		assertNotNull(shown.getView());
		assertEquals("Achievement unlocked", text(shown.getView(), R.id.toast_notification_title));
		assertEquals("Case closed", text(shown.getView(), R.id.toast_notification_desc));
		assertEquals(Gravity.TOP, shown.getGravity());
	}
}
