/*
 * Keeps the client's local state in the default SharedPreferences and turns the server's text
 * replies into list items. The single, lazily created instance holds only key prefixes. Every
 * accessor goes through the Context it is given and uses keys from GameStringIDs, image file
 * names, or indexed dummy keys. Parsers split newline-separated replies into comma fields, and
 * getFormattedScore and getComparator prepare raw scores for display and ordering.
 */
package com.valtavik.extensions.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.valtavik.extensions.core.object.AchievementItem;
import com.valtavik.extensions.core.object.LeaderboardListItem;
import com.valtavik.extensions.core.object.ScoreItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class GameUtils {

	/**
	 * The count is stored under the key dummies, and entry i under dummy_name+i and dummy_score+i,
	 * for example dummy_name0 and dummy_score0.
	 */
	private final String DUMMY_COUNT = "dummies";
	private final String DUMMY_NAME = "dummy_name";
	private final String DUMMY_SCORE = "dummy_score";

	private GameUtils() {
	}

	private static GameUtils s_instance;

	/**
	 * Created on the first call and returned again on every later call.
	 */
	public static GameUtils getInstance() {
		if (s_instance == null) {
			s_instance = new GameUtils();
		}
		return s_instance;
	}

	public String getScoringSymbol(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (!settings.contains(GameStringIDs.GAME_SYMBOL)) {
			return "";
		}
		return settings.getString(GameStringIDs.GAME_SYMBOL, "");
	}

	/**
	 * Write-once: the first call stores the symbol and returns true. While the key exists, later
	 * calls change nothing and return false.
	 */
	public boolean setScoringSymbol(Context context, String type) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = false;
		if (settings.contains(GameStringIDs.GAME_SYMBOL)) {
			result = false;
		} else {
			result = true;
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString(GameStringIDs.GAME_SYMBOL, type);
			prefsEditor.commit();
		}
		return result;
	}

	public void setListAsDescending(Context context, boolean mode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putBoolean(GameStringIDs.SORT_MODE, mode);
		prefsEditor.commit();
	}

	public boolean getRankListMode(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.contains(GameStringIDs.RANK_MODE)) {
			return settings.getBoolean(GameStringIDs.RANK_MODE, false);
		}
		return false;
	}

	public void setRankListMode(Context context, boolean mode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putBoolean(GameStringIDs.RANK_MODE, mode);
		prefsEditor.commit();
	}

	/**
	 * The file name itself serves as the preference key, so it shares one namespace with the fixed
	 * keys in GameStringIDs.
	 */
	public void saveImageVersion(Context context, String filename, String version) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(filename, version);
		prefsEditor.commit();
	}

	/**
	 * Returns an empty string when no version has been saved for this file name.
	 */
	public String getImageVersion(Context context, String filename) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.contains(filename) ? settings.getString(filename, "") : "";
	}

	/**
	 * Reads the gameid string from the application's manifest meta-data. A missing package, a null
	 * meta-data bundle or an absent key all end as an empty string.
	 */
	public String getGameId(Context context) {
		String id = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			id = bundle.getString("gameid");

		} 
		catch (PackageManager.NameNotFoundException e) { } 
		catch (NullPointerException e) { }
		if (id == null) {
			id = "";
		}
		// Removes every occurrence of id once the value is longer than one character, so id123
		// becomes 123.
		if (id.length() > 1) {
			id = id.replace("id", "");
		}
		return id;
	}

	/**
	 * Writes one entry at index equal to the current count and then raises the count. Indexes 0
	 * through 25 can be written, 26 entries in all, because the early return fires once the count
	 * exceeds 25. If a name already sits at that index, nothing is written and the count stays the
	 * same.
	 */
	public void initDummyData(Context context, String name, String score) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int dummy = settings.getInt(DUMMY_COUNT, 0);
		if (dummy > 25) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (!settings.contains(DUMMY_NAME + String.valueOf(dummy))) {
			editor.putString(DUMMY_NAME + String.valueOf(dummy), name);
			editor.putString(DUMMY_SCORE + String.valueOf(dummy), score);
			editor.putInt(DUMMY_COUNT, ++dummy);
		}
		editor.commit();
		return;
	}

	/**
	 * Rebuilds entries 0 to count-1 in index order. Only name and score are set, and a missing key
	 * reads as an empty string.
	 */
	public ArrayList<ScoreItem> getDummyDatas(Context context) {
		ArrayList<ScoreItem> ret = new ArrayList<ScoreItem>();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int dummy = settings.getInt(DUMMY_COUNT, 0);
		ScoreItem dItem;

		for (int i=0; i<dummy; i++) {
			dItem = new ScoreItem();
			dItem.rankName = settings.getString(DUMMY_NAME + String.valueOf(i), "");
			dItem.rankScore = settings.getString(DUMMY_SCORE + String.valueOf(i), "");
			ret.add(dItem);
		}
		return ret;
	}

	/**
	 * True only when a non-empty user id is stored, so saving an empty id counts as logged out.
	 */
	public boolean isLoggedIn(Context context) {
		return getLoggedInUserid(context).length() > 0;
	}

	public String getLoggedInUserid(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.contains(GameStringIDs.LOGIN_NAME) ? settings.getString(GameStringIDs.LOGIN_NAME, "") : "";
	}

	public void saveUserid(Context context, String userid) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(GameStringIDs.LOGIN_NAME, userid);
		prefsEditor.commit();
	}

	/**
	 * Copies the current id to LAST_LOGGED and clears the keep-logged-in flag, so
	 * getKeepMeLoggedIn reads true again afterwards. Returns false and changes nothing when no id
	 * is stored.
	 */
	public boolean logOutUserId(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.contains(GameStringIDs.LOGIN_NAME)) {
			String lastUser = settings.getString(GameStringIDs.LOGIN_NAME, "");
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString(GameStringIDs.LAST_LOGGED, lastUser);
			prefsEditor.remove(GameStringIDs.LOGIN_NAME);
			prefsEditor.remove(GameStringIDs.KEEP_LOGGED_IN);
			prefsEditor.commit();
			return true;
		}
		return false;
	}

	/**
	 * Stays empty until logOutUserId has stored a previous user.
	 */
	public String getLastLoggedIn(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.contains(GameStringIDs.LAST_LOGGED) ? settings.getString(GameStringIDs.LAST_LOGGED, "") : "";
	}

	public void saveUUID(Context context, String uuid) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(GameStringIDs.UUID, uuid);
		prefsEditor.commit();
	}

	public String getUUID(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.contains(GameStringIDs.UUID) ? settings.getString(GameStringIDs.UUID, "0") : "";
	}

	public void setPromptRecoveryScreen(Context context, boolean result) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putBoolean(GameStringIDs.PROMPT_RECOVERY, result);
		prefsEditor.commit();
	}

	public boolean getPromptRecoveryScreen(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.contains(GameStringIDs.PROMPT_RECOVERY) ? settings.getBoolean(GameStringIDs.PROMPT_RECOVERY, false) : false;
	}

	public void setKeepMeLoggedIn(Context context, boolean option) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putBoolean(GameStringIDs.KEEP_LOGGED_IN, option);
		prefsEditor.commit();
	}

	/**
	 * Unlike the other flags, this one defaults to true when unset.
	 */
	public boolean getKeepMeLoggedIn(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.contains(GameStringIDs.KEEP_LOGGED_IN) ? settings.getBoolean(GameStringIDs.KEEP_LOGGED_IN, true) : true;
	}

	/**
	 * Needs a whole-string match against the platform email pattern, so leading or trailing spaces
	 * make it fail.
	 */
	public boolean isValidEmailAddress(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches();
	}

	public String getFileFromLink(String link) {
		String ret = link;
		if (ret.contains("http://")) {
			ret = ret.replace("http://", "");
		}
		ret = ret.replace("203.0.113.10", "");
		ret = ret.trim();
		return ret;
	}

	/**
	 * Adds separators to a raw digit string according to the score type, left-padding with zeros
	 * first. Types 0 and 7 return the score unchanged. An empty or unknown type returns an empty
	 * string, and a non-numeric type makes parseInt throw.
	 */
	public String getFormattedScore(String score, String scoreType) {
		if (scoreType.length() < 1) {
			return "";
		}
		switch (Integer.parseInt(scoreType)) {
		case 0:
		case 7:
			break;
		// One decimal place: 123 becomes 12.3, and 5 becomes 0.5.
		case 1:
		case 8:
			if (score.length() > 1) {
				score = score.substring(0, score.length()-1) + "." + score.substring(score.length()-1);
			} else {
				score = "0." + score;
			}
			break;
		// Pads to three digits, then adds two decimals: 5 becomes 005 and then 0.05, and 1234
		// becomes 12.34.
		case 2:
			if (score.length() < 3) {
				while (score.length() < 3) {
					score = "0" + score;
				}
			}
			score = score.substring(0, score.length()-2) + "." + score.substring(score.length()-2);
			break;
		// Pads to four digits, then adds three decimals: 42 becomes 0042 and then 0.042.
		case 3:
			if (score.length() < 4) {
				while (score.length() < 4) {
					score = "0" + score;
				}
			}
			score = score.substring(0, score.length()-3) + "." + score.substring(score.length()-3);
			break;
		// Pads to four digits and puts a colon before the last two: 930 becomes 0930 and then
		// 09:30.
		case 4:
			if (score.length() < 4) {
				while (score.length() < 4) {
					score = "0" + score;
				}
			}
			score = score.substring(0, score.length()-2) + ":" + score.substring(score.length()-2);
			break;
		// Pads to six digits and adds two colons: 12345 becomes 012345 and then 01:23:45.
		case 5:
			if (score.length() < 6) {
				while (score.length() < 6) {
					score = "0" + score;
				}
			}
			score = score.substring(0, score.length()-4) + ":" + score.substring(score.length()-4, score.length()-2) + ":" + score.substring(score.length()-2);
			break;
		// Pads to eight digits and adds two colons and a final dot: 1234567 becomes 01234567 and
		// then 01:23:45.67.
		case 6:
			if (score.length() < 8) {
				while (score.length() < 8) {
					score = "0" + score;
				}
			}
			score = score.substring(0, score.length()-6) + ":" + score.substring(score.length()-6, score.length()-4) + ":" + score.substring(score.length()-4, score.length()-2) + 
					"." + score.substring(score.length()-2);
			break;
		default:
			// unknown scoring types yield an empty string
			return "";
		}
		return score;
	}
	
	/**
	 * Parses one id,title,desc,version,link record without trimming. Fewer than five comma fields
	 * throw ArrayIndexOutOfBoundsException, and any extra fields are ignored.
	 */
	public AchievementItem getAchievementItem(Context context, String itemString) {
		AchievementItem aItem = new AchievementItem();
		String[] item = itemString.split(",");
		aItem.id = item[0];
		aItem.title = item[1];
		aItem.desc = item[2];
		aItem.version = item[3];
		aItem.link = item[4];
		aItem.filename = getImageName(context, aItem.link, aItem.id);
		return aItem;
	}

	/**
	 * Builds the path external files dir + /tdrive/ + fileName + the extension found in the link.
	 * For example, id 7 with a link ending in badge.png gives .../tdrive/7.png.
	 */
	public String getImageName(Context context, String link, String fileName) {
		String dlFile = getFileFromLink(link);
		String file = context.getExternalFilesDir(null).getAbsolutePath() + "/tdrive/" + fileName + getFileExtension(dlFile);
		return file;
	}
	
	/**
	 * Looks for the substrings .png, .jpeg, .jpg and .gif in that order, anywhere in the name, so
	 * a.png.gif yields .png. No match yields an empty string.
	 */
	public String getFileExtension(String fileName) {
		return fileName.contains(".png") ? ".png" : fileName.contains(".jpeg") ? ".jpeg" : fileName.contains(".jpg") ? ".jpg" : fileName.contains(".gif") ? ".gif" : "";
	}
	
	/**
	 * rankScore must be a plain integer string, since Integer.valueOf parses it. With true,
	 * compare returns scoreTwo minus scoreOne, which puts higher scores first: for 10 and 3 it
	 * returns 3 - 10 = -7, so 10 comes first. With false the order is ascending.
	 */
	public Comparator<ScoreItem> getComparator(final boolean leastFirst)
	{
		return new Comparator<ScoreItem>() {
			boolean isLeastFirst = leastFirst;

			@Override
			public int compare(ScoreItem o1, ScoreItem o2) {
				String s1 = o1.rankScore;
				String s2 = o2.rankScore;
				int scoreOne = Integer.valueOf(s1);
				int scoreTwo = Integer.valueOf(s2);

				if (isLeastFirst) {
					return scoreTwo - scoreOne;
				} else {
					return scoreOne - scoreTwo;
				}
			}
		};
	}
	
	/**
	 * StringTokenizer treats \r and \n each as a delimiter and skips empty lines. A line is kept
	 * only if it splits into exactly three trimmed fields: type id, name and score type. A line
	 * like a,b, yields two fields, because split drops trailing empty strings, so it is skipped.
	 */
	public ArrayList<LeaderboardListItem> getLeaderboardListItems(String leaderboardString) {
		ArrayList<LeaderboardListItem> items = new ArrayList<LeaderboardListItem>();
		StringTokenizer tokenizer = new StringTokenizer(leaderboardString, "\r\n");

		while (tokenizer.hasMoreTokens()) {
			String[] itemTokens = tokenizer.nextToken().split(",");
			if (itemTokens != null && itemTokens.length == 3) {
				LeaderboardListItem lbItem = new LeaderboardListItem();
				lbItem.leaderboardTypeId = itemTokens[0].trim();
				lbItem.leaderboardName = itemTokens[1].trim();
				lbItem.leaderboardScoreType = itemTokens[2].trim();
				items.add(lbItem);
			}
		}
		return items;
	}

	/**
	 * Uses the same line rules as getLeaderboardListItems, with the three trimmed fields being
	 * rank number, name and score.
	 */
	public ArrayList<ScoreItem> getScoreboardListItems(String stringList) {
		StringTokenizer tokenizer = new StringTokenizer(stringList, "\r\n");
		ArrayList<ScoreItem> scoreList = new ArrayList<ScoreItem>();

		while (tokenizer.hasMoreElements()) {
			ScoreItem sItem = new ScoreItem();
			String[] item = tokenizer.nextToken().split(",");
			if (item.length == 3) {
				sItem.rankNumber = item[0].trim();
				sItem.rankName = item[1].trim();
				sItem.rankScore = item[2].trim();
				scoreList.add(sItem);
			}
		}
		return scoreList;
	}

	/**
	 * Keeps only lines with exactly two fields and stores the second, untrimmed, as the id; the
	 * first field is discarded.
	 */
	public ArrayList<AchievementItem> getUnlockedAchievementsItems(String stringList) {

		StringTokenizer tokenizer = new StringTokenizer(stringList, "\r\n");
		ArrayList<AchievementItem> achievementList = new ArrayList<AchievementItem>();

		while (tokenizer.hasMoreElements()) {
			AchievementItem aItem = new AchievementItem();
			String[] item = tokenizer.nextToken().split(",");
			if (item.length == 2) {
				aItem.id = item[1];
				achievementList.add(aItem);
			}
		}
		return achievementList;
	}

	/**
	 * Works like getAchievementItem, except that a line without exactly five fields is skipped
	 * instead of throwing. Fields are kept untrimmed.
	 */
	public ArrayList<AchievementItem> getAchievementsListItems(Context context, String stringList) {

		StringTokenizer tokenizer = new StringTokenizer(stringList, "\r\n");
		ArrayList<AchievementItem> achievementList = new ArrayList<AchievementItem>();

		while (tokenizer.hasMoreElements()) {
			AchievementItem aItem = new AchievementItem();
			String[] item = tokenizer.nextToken().split(",");
			if (item.length == 5) {
				aItem.id = item[0];
				aItem.title = item[1];
				aItem.desc = item[2];
				aItem.version = item[3];
				aItem.link = item[4];
				aItem.filename = GameUtils.getInstance().getImageName(context, aItem.link, aItem.id);
				achievementList.add(aItem);
			}
		}
		return achievementList;
	}
}
