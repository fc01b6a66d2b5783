/*
 * Covers the update check and description, the pack download, unzip and XML read, the news, and
 * the item list, all through NativeSide.send after a device login. Downloads run as async tasks,
 * and their completion shows up as a registered callback in ShadowSDLActivity.nativeCalls, which
 * setup clears. Tests either poll for that callback or run the task queues by hand with settle().
 */
package com.valtavik.commonfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnera.eveX.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.ShadowSDLActivity;
import org.libsdl.play.StandIns;
import org.robolectric.RobolectricTestRunner;

/** Updates and content (Hesperia, DownloadableContentCF), and the IAP item list and sale. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = StandIns.launch();
		StandIns.loginByDevice();
		ShadowSDLActivity.nativeCalls.clear();
	}

	@Test
	public void updateCheckAndDescriptionFollowTheServerVersion() {
		NativeSide.send("10|104|onUpdateChecked");
		// The server is at version 2, so a client at 1 gets "1" and one at 2 gets "0"; each check
		// fires the registered callback.
		assertEquals("1", NativeSide.send("104|1"));
		assertEquals("0", NativeSide.send("104|2"));
		assertEquals("[104|onUpdateChecked, 104|onUpdateChecked]", ShadowSDLActivity.nativeCalls.toString());
		assertEquals("Version 2: New cases and clues", NativeSide.send("106|1"));
		// Only a version below the server's has a description.
		assertEquals("-1", NativeSide.send("106|2"));
	}

	@Test
	public void packIsDownloadedUnzippedAndItsXmlRead() {
		NativeSide.send("10|102|onPackReady");
		String url = NativeSide.send("105|1");
		assertTrue(url, url.startsWith(StandIns.gaia.url() + "hesperia?"));
		// Nothing has been downloaded yet, so the XML read is empty.
		assertEquals("", NativeSide.send("103|"));
		assertEquals("1", NativeSide.send("102|" + url + "|0"));
		NativeSide.idleUntil(() -> ShadowSDLActivity.nativeCalls.contains("102|onPackReady"));
		assertEquals("<assets pack=\"update_1\"><asset name=\"update_1.png\"/></assets>\n", NativeSide.send("103|"));
	}

	/** Twice, as a download hands on to its unzip. */
	private static void settle() {
		// The first pass runs the download, which queues the unzip, and the second pass runs the
		// unzip.
		NativeSide.idleAsyncTasks();
		NativeSide.idleAsyncTasks();
	}

	@Test
	public void packSentWithoutALengthIsUnzippedAndAFailedDownloadAfterItIsNot() {
		// The server sends packs without a content length, and these must still unzip.
		StandIns.gaia.packsChunked = true;
		NativeSide.send("10|102|onPackReady");
		String url = NativeSide.send("105|1");
		ShadowSDLActivity.nativeCalls.clear();
		assertEquals("1", NativeSide.send("102|" + url + "|0"));
		settle();
		assertEquals("[102|onPackReady]", ShadowSDLActivity.nativeCalls.toString());
		assertEquals("1", NativeSide.send("102|" + StandIns.gaia.root() + "no-pack|0"));
		settle();
		// The failed download still replies "1", but it adds no second callback.
		assertEquals("[102|onPackReady]", ShadowSDLActivity.nativeCalls.toString());
	}

	@Test
	public void unzipWithNoPackStillCallsBack() throws Exception {
		NativeSide.send("10|102|onPackReady");
		// Called with nothing downloaded, and the callback still fires once.
		DownloadableContentCF.getInstance().unzip_DLC_Pack();
		settle();
		assertEquals("[102|onPackReady]", ShadowSDLActivity.nativeCalls.toString());
	}

	@Test
	public void newsShowsTheLatest() {
		// The reply is "count|latest message", so adding one item moves the count from 1 to 2.
		assertEquals("1|Welcome, detective!", NativeSide.send("111|"));
		StandIns.gaia.news.add("A new case opens");
		assertEquals("2|A new case opens", NativeSide.send("111|"));
	}

	@Test
	public void itemListAndSaleOfAnItemNotOwned() {
		// "id:price" pairs for the store named in the argument; the sale of an item not owned is
		// refused.
		assertEquals("magnifier:1000,hint_pack:5000", NativeSide.send("151|googleplay"));
		assertEquals("-1", NativeSide.send("153|magnifier"));
	}
}
