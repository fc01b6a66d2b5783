/*
 * Holds the SharedPreferences key names that GameUtils reads and writes, and the Request enum that
 * tags each asynchronous task so AsyncTaskListener can tell results apart.
 */
package com.valtavik.extensions.core;

/*
 * This class stores keys for request types and data stored in SharedPreferences
 */

public class GameStringIDs {
	/*
	 * Data stored in SharedPreferences
	 */
	public static final String PARENT_WINDOW = "last_window";
	/**
	 * These string values are the literal keys on disk, so changing one leaves data already stored
	 * under the old key unreachable.
	 */
	public static final String GAMECENTER_MODE = "game_mode";
	public static final String RANK_MODE = "rank_mode";
	public static final String SORT_MODE = "sort_mode";
	public static final String GAME_SCORE_TYPE = "score_type";
	public static final String GAME_SYMBOL = "score_symbol";
	public static final String LOGIN_NAME = "username";
	public static final String LAST_LOGGED = "last_used_name";
	public static final String UUID = "uuid";
	public static final String LOGOUT = "logged_out";
	public static final String PROMPT_RECOVERY = "recovery_mode";
	public static final String KEEP_LOGGED_IN = "keep_logged_in";
	public static final String ACHIEVEMENTS_VERSION_KEY = "game_version";

	/*
	 * Task types
	 */
	public static enum Request {
		/**
		 * Each constant names one kind of task and is passed back to onRequestTaskFinished
		 * together with that task's result.
		 */
		TYPE_LOGIN_USER, TYPE_REGISTER_USER, TYPE_CHANGE_PASSWORD, TYPE_RECOVER_PASSWORD, TYPE_DOWNLOAD_FILE, TYPE_GET_GAME_INFO,
		TYPE_REPORT_SCORE, TYPE_REPORT_ACHIEVEMENT, TYPE_GET_MY_SCORE, TYPE_GET_MY_SCORES_LIST, TYPE_GET_MY_ACHIEVEMENTS_LIST, 
		TYPE_GET_LEADERBOARD_LIST, TYPE_GET_ACHIEVEMENTS_LIST, DEFAULT
	}
}
