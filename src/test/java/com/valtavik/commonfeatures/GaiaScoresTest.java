/*
 * Checks score submission, the player's score and rank, the default leaderboard list, achievements
 * and Facebook-scoped scores through NativeSide.send, after a device login in setup. A submission
 * is "score|board|flag" and replies with the score now stored, or "-1".
 */
package com.valtavik.commonfeatures;

import static org.junit.Assert.assertEquals;

import com.pelnera.eveX.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** Scores and achievements (Agon, Hephaestus). */
@RunWith(RobolectricTestRunner.class)
public class GaiaScoresTest {
	private MainActivity activity;
	private String device;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
		device = StandIns.loginByDevice();
	}

	@Test
	public void submittedScoreKeepsTheHigherWhenAsked() {
		// With flag 1 a lower score leaves 1200 in place; with flag 0 it replaces it.
		assertEquals("1200", NativeSide.send("16|1200|2|1"));
		assertEquals("1200", NativeSide.send("16|900|2|1"));
		assertEquals("900", NativeSide.send("16|900|2|0"));
		assertEquals("-1", NativeSide.send("16|lots|2|1"));
	}

	@Test
	public void scoreAndRankAreTheUsers() {
		assertEquals("-1", NativeSide.send("36|2"));
		NativeSide.send("16|1500|2|1");
		assertEquals("1500", NativeSide.send("36|2"));
		// There is one score on the board, so the player ranks 1.
		assertEquals("1", NativeSide.send("35|2"));
	}

	@Test
	public void scoresListTheDefaultLeaderboard() {
		NativeSide.send("16|700|2|1");
		NativeSide.send("16|50|3|1");
		// Only board 2 appears, as "rank:device:score"; the 50 on board 3 is left out.
		assertEquals("1:" + device + ":700", NativeSide.send("15|"));
	}

	@Test
	public void achievementsArePostedOnce() {
		assertEquals("0", NativeSide.send("8|first_clue"));
		// "0" for a first post, "1" when the achievement was already posted, and "-1" for an
		// unknown id.
		assertEquals("1", NativeSide.send("8|first_clue"));
		assertEquals("-1", NativeSide.send("8|no_such_achievement"));
		NativeSide.send("8|case_closed");
		assertEquals("first_clue,case_closed", NativeSide.send("60|first_clue"));
	}

	@Test
	public void facebookScoresRankAndGlobalScores() {
		NativeSide.send("16|800|2|1");
		// Refused until a Facebook id is linked through loginSuccess and type 47.
		assertEquals("-1", NativeSide.send("49|2"));
		activity.loginSuccess("fb-7", "Watson", "fb-token");
		NativeSide.send("47|" + device);
		assertEquals("1:" + device + ":800", NativeSide.send("49|2"));
		assertEquals("1", NativeSide.send("44|2"));
		assertEquals("1:" + device + ":800", NativeSide.send("53|2"));
	}
}
