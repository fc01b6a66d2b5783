/*
 * Runs one game-service request off the UI thread. The type given at construction picks which
 * WebRequestHandler call doInBackground makes with the execute arguments, and onPostExecute cleans
 * the server text and hands it, with that type, to the listener. Execute arguments are positional,
 * so their count and order must match the chosen call.
 */
package com.valtavik.extensions.core;

import android.os.AsyncTask;
import android.util.Log;

import com.valtavik.extensions.GameCenterActivity;

public class WebQueryTask extends AsyncTask <String, Integer, String> {
	
	/**
	 * Fixed at construction; it picks the branch in doInBackground and is passed back to the
	 * listener, so one listener can tell results apart.
	 */
	private GameStringIDs.Request m_type = null;
	private AsyncTaskListener m_callback;
	
	public WebQueryTask (GameStringIDs.Request p_type, AsyncTaskListener p_callback){
		Log.i("valtavik.extensions", "web query task");
		m_type = p_type;
		m_callback = p_callback;
	}
	
	public GameStringIDs.Request getType(){
		return m_type;
	}

	@Override
	protected String doInBackground(String... input) {
		String resultFromServer = "";
		
		// Each case reads a fixed number of inputs, e.g. TYPE_LOGIN_USER takes input[0] as user
		// and input[1] as password; too few arguments throw ArrayIndexOutOfBoundsException on the
		// worker thread.
		switch (m_type){
			case TYPE_LOGIN_USER:
				resultFromServer = WebRequestHandler.getInstance().login(input[0], input[1]);
				
			break;
			
			case TYPE_REGISTER_USER:
				resultFromServer = WebRequestHandler.getInstance().createProfile(input[0], input[1], input[2]);
			break;
			
			case TYPE_CHANGE_PASSWORD:
				resultFromServer = WebRequestHandler.getInstance().changePasswordProfile(input[0], input[1], input[2]);
			break;
			
			case TYPE_RECOVER_PASSWORD:
				resultFromServer = WebRequestHandler.getInstance().recoverProfile(input[0]);
			break;
			
			case TYPE_DOWNLOAD_FILE:
				resultFromServer = WebRequestHandler.getInstance().downloadFileFromHub(input[0], input[1]);				
			break;
			
			case TYPE_GET_GAME_INFO:
				resultFromServer = WebRequestHandler.getInstance().getGameInfoFromServer(input[0]);
			break;
			
			case TYPE_REPORT_SCORE:
				// Scores longer than nine characters are not sent: "1234567890" (10 chars) yields
				// "0" with no network call, while "123456789" goes to reportScoreToServer.
				if(input[3].length() > 9){
					resultFromServer = "0";
					Log.e(getClass().getSimpleName(), "Unable to send score. Score must not exceed 9 characters.");
				}else{
					resultFromServer = WebRequestHandler.getInstance().reportScoreToServer(input[0], input[1], input[2], input[3]);
				}
				  
			break;
			
			case TYPE_REPORT_ACHIEVEMENT:
				resultFromServer = WebRequestHandler.getInstance().reportAchievementToServer(input[0], input[1], input[2]);				
			break;
			
			case TYPE_GET_MY_SCORE:
				resultFromServer = WebRequestHandler.getInstance().getMyScoreFromServer(input[0], input[1], input[2], input[3], input[4]);				
			break;
			
			case TYPE_GET_MY_SCORES_LIST:
				resultFromServer = WebRequestHandler.getInstance().getGlobalsScoreFromServer(input[0], input[1], input[2], input[3], input[4], input[5]);
			break;
			
			case TYPE_GET_MY_ACHIEVEMENTS_LIST:
				resultFromServer = WebRequestHandler.getInstance().getAchievementsFromServer(input[0], input[1]);				
			break;
			
			case TYPE_GET_LEADERBOARD_LIST:
				resultFromServer = WebRequestHandler.getInstance().getLeaderboards(input[0]);				
			break;
			
			case TYPE_GET_ACHIEVEMENTS_LIST:				
				resultFromServer = WebRequestHandler.getInstance().getAchievementList(input[0]);				
			break;
			
			case DEFAULT: resultFromServer = ""; break;
		}
		
		
		
		return resultFromServer;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.i("GameHall", "Request: " + m_type + " RESULT: " + result);
		// Null and any text containing "SQL" both become an empty string, so the listener never
		// receives null or the server's SQL error text.
		if(result == null){
			result = "";
		}else if(result.contains("SQL")){
			if(GameCenterActivity.debugMode){
				Log.d(getClass().getSimpleName(), "SQL query error");
			}
			result = "";
		}		
		if(m_callback != null){
			Log.i("GameHall", "RESULT String: " + result);
			// Trimming strips the "\r\n" that sendDataToServer appends after every line, so
			// "OK\r\n" reaches the listener as "OK".
			result = result.trim();
			m_callback.onRequestTaskFinished(m_type, result);
		}
		
	}

}
