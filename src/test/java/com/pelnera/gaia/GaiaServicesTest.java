/*
 * Calls the Gaia services by name through get_service and request_for, as a caller of the library
 * would, and checks their answers. Each test starts from a launched activity with two accounts,
 * holmes and watson, and a session key for holmes, which goes in as the second argument of most
 * requests.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;

import com.pelnera.eveX.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** The Gaia services by name, as a library caller uses them, against the stand-in Gaia server. */
@RunWith(RobolectricTestRunner.class)
public class GaiaServicesTest {
	private String app;
	private String session;

	@Before
	public void start() throws Exception {
		MainActivity activity = StandIns.launch();
		app = activity.appID();
		ServiceProvider janus = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE);
		janus.request_for(Janus.REQUEST_CREATE_USER, "holmes", "baker221", app);
		janus.request_for(Janus.REQUEST_CREATE_USER, "watson", "doctor42", app);
		// Only holmes gets a session, so passing it with watson's name tests key ownership.
		session = janus.request_for(Janus.REQUEST_SESSION_KEY_NEW, "holmes", "baker221", app);
	}

	private String ask(String p_service, int p_request, String... p_args) {
		// request_for is called with ten arguments, so shorter lists are padded with nulls; more
		// than ten would make arraycopy throw.
		String[] a = new String[10];
		System.arraycopy(p_args, 0, a, 0, p_args.length);
		return Gaia.getInstance().get_service(p_service).request_for(p_request, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9]);
	}

	@Test
	public void janusKeepsAccountsAndSessions() {
		assertEquals(Janus.ERROR_CREATE_EXISTING, ask("janus", Janus.REQUEST_CREATE_USER, "holmes", "again", app));
		assertEquals("1", ask("janus", Janus.REQUEST_SESSION_KEY_STATUS, "holmes", session, app));
		assertEquals(Janus.ERROR_KEY_INVALID, ask("janus", Janus.REQUEST_SESSION_KEY_STATUS, "watson", session, app));
		assertEquals("1", ask("janus", Janus.REQUEST_USER_ID, "holmes", session));
		assertEquals("1", ask("janus", Janus.REQUEST_SESSION_KEY_NEW_WITH_DR, "holmes", "baker221", app).split("\\|")[1]);
	}

	@Test
	public void irisRavesAndGarages() {
		assertEquals("0", ask("iris", Iris.REQUEST_RAVE_USER, "holmes", session, app, "watson"));
		// Raving twice for the same friend answers 1 the second time, and the next line shows it
		// still counts one rave.
		assertEquals("1", ask("iris", Iris.REQUEST_RAVE_USER, "holmes", session, app, "watson"));
		assertEquals("1", ask("iris", Iris.REQUEST_NUM_RAVES, "holmes", session, app, "watson"));
		assertEquals("1", ask("iris", Iris.REQUEST_HAS_RAVED, "holmes", session, app, "watson"));
		// Raves are one-way: holmes raving for watson does not mean watson raved for holmes.
		assertEquals("0", ask("iris", Iris.REQUEST_HAS_RAVED, "watson", session, app, "holmes"));
		assertEquals("watson:1", ask("iris", Iris.REQUEST_RAVELIST_GET, "holmes", session, app));
		assertEquals("0", ask("iris", Iris.REQUEST_UPDATE_GARAGE, "holmes", session, app, "pipe|violin"));
		// Holmes' garage is readable by watson, and the stored text comes back unchanged.
		assertEquals("pipe|violin", ask("iris", Iris.REQUEST_GET_GARAGE, "watson", session, app, "holmes"));
		assertEquals("-1", ask("iris", Iris.REQUEST_SEARCH_USER, "holmes", session, app, "moriarty"));
		// A session key that matches no session answers -300 rather than a list.
		assertEquals("-300", ask("iris", Iris.REQUEST_GET_FRIENDS, "holmes", "bad-session", app));
	}

	@Test
	public void ichnaeaKeepsTheLatestEvents() {
		assertEquals("0", ask("ichnaea", Ichnaea.REQUEST_EVENT_SET, "holmes", session, app, "clue", "pipe"));
		assertEquals("0", ask("ichnaea", Ichnaea.REQUEST_EVENT_SET, "holmes", session, app, "clue", "hat"));
		// Events under one key are kept in order; index 0 returns both, comma-joined, and index 1
		// only the later one.
		assertEquals("pipe,hat", ask("ichnaea", Ichnaea.REQUEST_EVENT_GET, "holmes", session, app, "clue", "0"));
		assertEquals("hat", ask("ichnaea", Ichnaea.REQUEST_EVENT_GET, "holmes", session, app, "clue", "1"));
	}

	@Test
	public void scoresFriendsAndContentByName() {
		ask("agon", Agon.REQUEST_SCORE_SET, "holmes", session, app, "5", "300", "0");
		// After one score is set on leaderboard 5, the leaderboard list is just 5 and iris reports
		// it as 5:300.
		assertEquals("5", ask("agon", Agon.REQUEST_LEADERBOARDLIST_SET, "holmes", session, app));
		assertEquals("5:300", ask("iris", Iris.REQUEST_GET_SCORES, "holmes", session, app));
		assertEquals("watson", ask("hestia", Hestia.REQUEST_FIND_USER, "holmes", session, app, "watson"));
		assertEquals("coin,hint", ask("hestia", Hestia.REQUEST_GIFTLIST_GET, "holmes", session, app));
		assertEquals("case_pack_1,case_pack_2", ask("hesperia", Hesperia.REQUEST_DLC_LIST, "holmes", session, app));
		assertEquals("1", ask("hesperia", Hesperia.REQUEST_VERSION_CHECK, "holmes", session, app, "1", "carrier"));
		// An unknown request number with all arguments null yields the invalid-request error, not
		// an exception.
		assertEquals(Hesperia.ERROR_REQUEST_INVALID, ask("hesperia", 99));
	}
}
