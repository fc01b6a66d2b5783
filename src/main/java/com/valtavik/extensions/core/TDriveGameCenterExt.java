/*
 * Forwards each game-center call unchanged to the WebRequestHandler singleton and returns its
 * reply. Every method except downloadFileFromHub trims leading and trailing whitespace from the
 * response first. The class holds no state beyond its own lazily created single instance, and
 * every argument is passed as a string.
 */
package com.valtavik.extensions.core;

public class TDriveGameCenterExt {

	/**
	 * The one shared instance, created by getInstance on first use and returned on every later
	 * call.
	 */
	private static TDriveGameCenterExt s_instance = null;

	private TDriveGameCenterExt() {
	}

	public static TDriveGameCenterExt getInstance() {
		if (s_instance == null) {
			s_instance = new TDriveGameCenterExt();
		}
		return s_instance;
	}

	public String getLeaderboards(String appID) {
		String response = WebRequestHandler.getInstance().getLeaderboards(appID);
		// trim removes surrounding spaces and line breaks, so a reply that is only whitespace
		// becomes an empty string.
		return response.trim();
	}

	public String getAchievementList(String appID) {
		String response = WebRequestHandler.getInstance().getAchievementList(appID);
		return response.trim();
	}

	public String getGameInfoFromServer(String appID) {
		String response = WebRequestHandler.getInstance().getGameInfoFromServer(appID);
		return response.trim();
	}

	/**
	 * The score goes through as the given string, so any formatting or conversion has to happen
	 * before this call.
	 */
	public String reportScoreToServer(String appID, String userID, String leaderboardID, String score) {
		String response = WebRequestHandler.getInstance().reportScoreToServer(appID, userID, leaderboardID, score);
		return response.trim();
	}

	public String reportAchievementToServer(String appID, String userID, String achievementID) {
		String response = WebRequestHandler.getInstance().reportAchievementToServer(appID, userID, achievementID);
		return response.trim();
	}

	public String getMyScoreFromServer(String appID, String leaderboardID, String userID, String rankMode, String sortMode) {
		String response = WebRequestHandler.getInstance().getMyScoreFromServer(appID, leaderboardID, userID, rankMode, sortMode);
		return response.trim();
	}

	public String getGlobalsScoreFromServer(String appID, String leaderboardID, String userID, String pageNumber, String rankMode, String sortMode) {
		String response = WebRequestHandler.getInstance().getGlobalsScoreFromServer(appID, leaderboardID, userID, pageNumber, rankMode, sortMode);
		return response.trim();
	}

	public String getAchievementsFromServer(String appID, String userId) {
		String response = WebRequestHandler.getInstance().getAchievementsFromServer(appID, userId);
		return response.trim();
	}

	/**
	 * Credentials are forwarded exactly as given, with no checks here; only the reply is trimmed.
	 */
	public String login(String username, String password) {
		String response = WebRequestHandler.getInstance().login(username, password);
		return response.trim();
	}

	public String createProfile(String username, String password, String email) {
		String response = WebRequestHandler.getInstance().createProfile(username, password, email);
		return response.trim();
	}

	public String recoverProfile(String username) {
		String response = WebRequestHandler.getInstance().recoverProfile(username);
		return response.trim();
	}

	public String changePasswordProfile(String username, String password, String code) {
		String response = WebRequestHandler.getInstance().changePasswordProfile(username, password, code);
		return response.trim();
	}
	
	public String downloadFileFromHub(String url, String filename) {
		String response = WebRequestHandler.getInstance().downloadFileFromHub(url, filename);
		// Returned exactly as received, without the trim that every other method here applies.
		return response;
	}
}
