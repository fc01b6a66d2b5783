package org.libsdl.play;

import com.pelnera.eveX.MainActivity;

import java.io.IOException;

import org.robolectric.Robolectric;

import standin.GaiaServer;
import standin.GameCenterServer;
import standin.TwitterServer;

/**
 * Starts the stand-in servers on loopback and points the game's settings at them, before the game
 * reads them; then launches MainActivity as the Android host does.
 */
public final class StandIns {
	public static GaiaServer gaia;
	public static TwitterServer twitter;
	public static GameCenterServer gameCenter;

	private StandIns() {
	}

	/**
	 * The servers are made once per JVM, and their URLs are set as properties before the game
	 * reads them. Later calls reuse them.
	 */
	public static synchronized void start() throws IOException {
		if (gaia == null) {
			gaia = new GaiaServer();
			System.setProperty("gaia.server.url", gaia.url());
			System.setProperty("gaia.server.url.debug", gaia.url());
			System.setProperty("gaia.probe.url", gaia.root());
			twitter = new TwitterServer();
			twitter.configureTwitter4j();
			gameCenter = new GameCenterServer();
			System.setProperty("gamecenter.server.url", gameCenter.url());
		}
	}

	/** Creates a temporary account for this device and logs in with it, as the game does; returns the device id. */
	public static String loginByDevice() {
		// The answer to message 23 is used as the device id for messages 22 and 24, sent in that
		// order.
		String device = NativeSide.send("23|");
		NativeSide.send("22|" + device);
		NativeSide.send("24|" + device);
		return device;
	}

	/** A fresh game on fresh servers. */
	public static MainActivity launch() throws IOException {
		start();
		// Resetting on every launch clears accounts and data left by earlier launches, and makes
		// Twitter available again.
		gaia.reset();
		gameCenter.reset();
		twitter.available = true;
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
