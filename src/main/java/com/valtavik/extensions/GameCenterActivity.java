/*
 * Shows a game hall screen with two switchable views, a leaderboard of scores and a list of
 * achievements, filled from web queries. sendRequest starts each query as a WebQueryTask, and its
 * text reply comes back to onRequestTaskFinished, which parses it through GameUtils and builds
 * rows in the layout. onCreate asks for the game info and the leaderboard list. The leaderboard
 * reply fills the spinner, whose selection then asks for score pages, while the achievements view
 * first loads the full list and only then asks which items the user has unlocked. Downloaded icons
 * are written under the app's external files folder and shown once the task reports the file path,
 * and every button click is handled in one onClick.
 */
package com.valtavik.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.extensions.core.AsyncTaskListener;
import com.valtavik.extensions.core.GameStringIDs;
import com.valtavik.extensions.core.GameUtils;
import com.valtavik.extensions.core.WebQueryTask;
import com.valtavik.extensions.core.object.AchievementItem;
import com.valtavik.extensions.core.object.LeaderboardListItem;
import com.valtavik.extensions.core.object.ScoreItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as the listener for both task replies (AsyncTaskListener) and button clicks, so every
 * reply and click works on the same shared fields of this instance.
 */
public class GameCenterActivity extends Activity implements AsyncTaskListener, View.OnClickListener{
	
	public static final String TAG = "GameHall";
	/**
	 * Static, so it holds for every instance; print and the directory message check it, while
	 * downloadImage logs its file path with Log.i directly.
	 */
	public static boolean debugMode = false;
	
	/**
	 * m_gameIcon holds the full local path of the game icon, and m_appImageversion holds the
	 * version that is saved against that path once the icon decodes.
	 */
	private String m_userId, m_gameIcon, m_appImageversion;
	/**
	 * m_showAchievements comes from the "game_mode" extra; m_hasFinishedLoading becomes true only
	 * when a non-empty leaderboard list arrives, and the scores button does nothing until then.
	 */
	private boolean m_showAchievements = false, m_hasFinishedLoading = false;
	private TextView m_user, m_scoreText, m_rankText, m_achievementsProgressText,
	m_leaderboardTitle, m_gamecenterTypeDisplay, m_gameName;
	private ImageButton m_logoutBtn, m_confirmLogoutBtn, m_cancelLogoutBtn;
	private LinearLayout m_userScoreDisplayGroup, m_scoreDisplayGroup,
	m_scoreListDisplay, m_achievementsDisplay;
	private ScrollView m_achievementDisplayGroup;
	private AlertDialog  m_exitDialog;
	private Spinner m_selection;
	private AdapterView.OnItemSelectedListener m_itemSelectedListener;
	private Button m_showScoreListBtn, m_showAchievementListBtn, m_loadMoreBtn, m_backBtn;
	/**
	 * Replaced by a new list at each score request, and every page reply of that batch appends to
	 * it.
	 */
	private ArrayList<ScoreItem> m_scoreList;
	/**
	 * Items of m_achievementList carry the layoutIndex of their row, which the unlock and download
	 * handlers use to find the row again.
	 */
	private ArrayList<AchievementItem> m_achievementList, m_myUnlockedAchievementList;
	private ArrayList<LeaderboardListItem> leaderboardList;
	private ImageView m_gameImage;
	private WebQueryTask m_task, m_scoreboardtask;
	/**
	 * Holds the page tasks of the current score batch so that the next batch can cancel those
	 * still running.
	 */
	private ArrayList<WebQueryTask> m_scoreboardtasks = new ArrayList<WebQueryTask>();
	/**
	 * Zero-based index of the last page to fetch, so a request fetches pages 0 through m_page.
	 */
	private int m_page;
	
	
	/**
	 * Calls toString on msg, so msg must not be null even when logging is off… only when debugMode
	 * is on is toString reached.
	 */
	private void print(Object msg){
		//All logs should be displayed only if the debug mode is on.
		if(debugMode){
			Log.i(TAG, msg.toString());
		}
	}

	/**
	 * initGameCenter must run before the requests start, because their replies write into the
	 * views it looks up. The spinner listener is created here but attached only when the
	 * leaderboard reply arrives.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gamecenter);
		// finish does not return from the method; the else branch is what keeps the setup from
		// running without a connection.
		if(isNetworkAvailable() == false){
			Toast.makeText(this, "No Internet Connection.", Toast.LENGTH_LONG).show();
			finish();
		}
		else{
			createFileDirectory();
			initGameCenter();
			m_hasFinishedLoading = false;
			sendRequest(GameStringIDs.Request.TYPE_GET_GAME_INFO, null);
			sendRequest(GameStringIDs.Request.TYPE_GET_LEADERBOARD_LIST, null);
			m_itemSelectedListener = createSpinnerListener();
		}
		
	}
	
	/**
	 * Choosing a leaderboard resets paging to the first page and asks for its scores, passing the
	 * spinner position as the index into leaderboardList.
	 */
	private AdapterView.OnItemSelectedListener createSpinnerListener(){
		AdapterView.OnItemSelectedListener listener =  new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			        
			        // The name is used only as a non-null check before the request.
			        Object item = leaderboardList.get(position).leaderboardName;
			        if (item != null) {
			        	m_page = 0;
			        	sendRequest(GameStringIDs.Request.TYPE_GET_MY_SCORES_LIST, position);
			        }
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}


			
		};
		return listener;
	}
	
	/**
	 * Runs only when external storage is mounted. mkdir creates only the last folder, and its
	 * result is not checked.
	 */
	private void createFileDirectory(){
		boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isSDPresent){
			//Check if directory exists
			File fileFolder = new File(getExternalFilesDir(null)+"/tdrive");
			if(!fileFolder.isDirectory()){
				if(debugMode)
					Log.i(TAG, "Creating Directory for images");
				fileFolder.mkdir();
			}
		}
	}
	
	
	/**
	 * Looks up every view that the handlers later write to. The spinner and the single-leaderboard
	 * title stay hidden until the leaderboard reply decides which of the two to show.
	 */
	private void initGameCenter(){
		m_gameName = (TextView)findViewById(R.id.com_valtavik_extensions_gamenameText);
		m_user = (TextView) findViewById(R.id.com_valtavik_extensions_usernameIdText);
		m_scoreText = (TextView)findViewById(R.id.com_valtavik_extensions_gameScoreText);
		m_rankText = (TextView)findViewById(R.id.com_valtavik_extensions_userRankText);
		m_achievementsProgressText = (TextView)findViewById(R.id.com_valtavik_extensions_achievementsUnlockedText);
		m_gamecenterTypeDisplay = (TextView)findViewById(R.id.activity_gamecenter_displayType);
		m_leaderboardTitle = (TextView)findViewById(R.id.com_valtavik_extensions_leaderboard_lbTitle);
		m_selection = (Spinner)findViewById(R.id.com_valtavik_extensions_leaderboard_selectLeaderBoardSpinner);
		m_scoreDisplayGroup = (LinearLayout)findViewById(R.id.com_valtavik_extensions_scoreGroup);
		m_userScoreDisplayGroup = (LinearLayout)findViewById(R.id.com_valtavik_extensions_gameScoreGroup);
		m_achievementDisplayGroup = (ScrollView)findViewById(R.id.com_valtavik_extensions_achievementsGroup);
		m_scoreListDisplay = (LinearLayout)findViewById(R.id.com_valtavik_extensions_scoreList);
		m_achievementsDisplay = (LinearLayout)findViewById(R.id.com_valtavik_extensions_achievementList);
		m_showScoreListBtn = (Button)findViewById(R.id.com_valtavik_extensions_showGlobalScoresBtn);
		m_showAchievementListBtn = (Button)findViewById(R.id.com_valtavik_extensions_showAchievementsBtn);
		m_logoutBtn = (ImageButton)findViewById(R.id.com_valtavik_extensions_logoutBtn);
		m_gameImage = (ImageView)findViewById(R.id.com_valtavik_extensions_gameIcon);
		m_backBtn = (Button)findViewById(R.id.activity_gamecenter_back_btn);
		
		
		//Set on Click Listeners
		m_showScoreListBtn.setOnClickListener(this);
		m_showAchievementListBtn.setOnClickListener(this);
		m_logoutBtn.setOnClickListener(this);
		m_backBtn.setOnClickListener(this);
		
		//Create logout dialog
		m_exitDialog = createDialog();
		m_selection.setVisibility(View.INVISIBLE);
		m_leaderboardTitle.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * The confirm and cancel buttons live in the dialog's own inflated layout, so they are kept in
	 * fields for onClick to compare against. setView with zero spacing lets the layout fill the
	 * dialog.
	 */
	private AlertDialog createDialog(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View layout = getLayoutInflater().inflate(R.layout.popup_exit_dialog, null);
		
		m_confirmLogoutBtn = (ImageButton) layout.findViewById(R.id.popup_dialog_confirmBtn);
		m_cancelLogoutBtn = (ImageButton) layout.findViewById(R.id.popup_dialog_cancelBtn);
		
		//Add listeners
		m_confirmLogoutBtn.setOnClickListener(this);
		m_cancelLogoutBtn.setOnClickListener(this);
		
		//Set dialog to init view
		AlertDialog dialog = dialogBuilder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		return dialog;
	}
	
	private void sendRequest(GameStringIDs.Request p_type, Object data){
		switch(p_type){
		// These three queries need only the game id, and nothing is sent when GameUtils has no id.
		case TYPE_GET_GAME_INFO:
		case TYPE_GET_LEADERBOARD_LIST:
		case TYPE_GET_ACHIEVEMENTS_LIST:
			if(GameUtils.getInstance().getGameId(this) != null){
				m_task = new WebQueryTask(p_type, this);
				m_task.execute(new String[]{GameUtils.getInstance().getGameId(this)});
			}
			break;
		// data must be an Integer spinner position into leaderboardList. The display is cleared
		// before the new batch so that rows from the previous leaderboard or page count disappear
		// at once.
		case TYPE_GET_MY_SCORES_LIST:
			if(m_scoreListDisplay.getChildCount() > 0){
				m_scoreListDisplay.removeAllViews();
			}
			// Every page task of the earlier batch that is still running is cancelled, so none of
			// them adds its scores to the new list.
			for(WebQueryTask task : m_scoreboardtasks){
				if(task.getStatus().equals(AsyncTask.Status.RUNNING)){
					if(task.getType().equals(GameStringIDs.Request.TYPE_GET_MY_SCORES_LIST)){
						task.cancel(true);
					}
				}
			}
			m_scoreboardtasks.clear();
				
			// A fresh list, so replies from this batch never mix with an older one.
			m_scoreList = new ArrayList<ScoreItem>();
			// With m_page 2, pages starts at 3 and the loop sends three tasks for pages "0", "1"
			// and "2", each counting upward through currentPages.
			int pages = m_page + 1;
			int currentPages = 0;
			int position = (Integer)data;
			// Sent as "1" or "0" from the stored rank-list mode.
			String rankMode = String.valueOf(GameUtils.getInstance().getRankListMode(this)?1:0);
			String type = leaderboardList.get(position).leaderboardScoreType;
			int intType = Integer.valueOf(type);
			// Score types 4, 5 and 6 send "1" and all others send "0"; for example, type "5" gives
			// "1" and type "3" gives "0". showScores uses the same split when it sorts locally.
			String sortMode = String.valueOf((intType > 3 && intType < 7)?1:0);
			//One request per page, each starting from page 0
			for(;pages>0;pages--){
				// Query parameters in order: game id, leaderboard type id, user id, page, rank
				// mode, sort mode.
				m_scoreboardtask = new WebQueryTask(p_type, this);
				m_scoreboardtasks.add(m_scoreboardtask);
				//Put query
				m_scoreboardtask.execute(new String[]{GameUtils.getInstance().getGameId(this), 
						leaderboardList.get(position).leaderboardTypeId, 
						GameUtils.getInstance().getLoggedInUserid(this),
						String.valueOf(currentPages), rankMode, sortMode});
				currentPages++;
			}
			break;
		// Needs both the game id and the logged-in user id; reached from showAchievements after
		// the full list is on screen.
		case TYPE_GET_MY_ACHIEVEMENTS_LIST:
			m_task = new WebQueryTask(p_type, this);
			m_task.execute(new String[]{GameUtils.getInstance().getGameId(this), GameUtils.getInstance().getLoggedInUserid(this)});
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * Returns false when there is no active network as well as when it is not connected.
	 */
	private boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Runs after onCreate and again on every return to the screen, so the extras are read again
	 * each time and may switch the view.
	 */
	protected void onResume() {
		super.onResume();
		if(isNetworkAvailable() == false){
			Toast.makeText(this, "No Internet Connection.", Toast.LENGTH_LONG).show();
			finish();
		}
		else{
			//Check the intent for the type of list to show
			Bundle data = getIntent().getExtras();
			if(data != null){
				// A missing "game_mode" extra means false, which shows the scores view.
				m_showAchievements = data.getBoolean("game_mode", false);
				if(data.containsKey("sort_mode")){
					// "sort_mode" and "rank_mode" are passed to GameUtils only when present, so an
					// absent key leaves the earlier setting in place.
					boolean isLeastFirst = data.getBoolean("sort_mode");
					GameUtils.getInstance().setListAsDescending(this, isLeastFirst);
				}
				if(data.containsKey("rank_mode")){
					boolean isRecentFirst = data.getBoolean("rank_mode");
					GameUtils.getInstance().setRankListMode(this, isRecentFirst);
				}
			}
			if(GameUtils.getInstance().isLoggedIn(this)){
				m_userId = GameUtils.getInstance().getLoggedInUserid(this);
				m_user.setText(m_userId);
				if(m_showAchievements){
					displayAchievements();
					// Skips the query when the achievements are already loaded, so returning to
					// the screen does not add duplicate rows.
					if(m_achievementList==null || m_achievementList.size() <1)
					{
						sendRequest(GameStringIDs.Request.TYPE_GET_ACHIEVEMENTS_LIST, null);
					}
				}
				else{
					// Only switches the visible groups; the scores themselves come from the
					// spinner selection.
					displayGlobalScores();
				}
			}
			else{
				//Take user to login
				Intent i = new Intent(this, LoginActivity.class);
				Bundle extras = new Bundle();
				extras.putString("last_window", getClass().getSimpleName());
				i.putExtras(extras);
				startActivity(i);
				finish();
			}
		}
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestTaskFinished(GameStringIDs.Request p_requestType, String p_data) {
		switch(p_requestType){
		// The finished path is checked first against the game icon and otherwise against every
		// achievement's filename.
		case TYPE_DOWNLOAD_FILE:
			if(p_data!=null && p_data.length()>=1){
				//Display to the listed file location in the state hashmap
				if(p_data.equals(m_gameIcon)){
					Bitmap bmp = BitmapFactory.decodeFile(m_gameIcon);
					if(bmp != null){
						m_gameImage.setImageBitmap(bmp);
						//Save the image version
						GameUtils.getInstance().saveImageVersion(this, m_gameIcon, m_appImageversion);
					}
				}
				else{
					//Check all achievements and save to change the layout index
					for(AchievementItem item: m_achievementList){
						// The loop does not stop at a match, so every achievement sharing that
						// filename gets its version saved and its row updated.
						if(item.filename.compareTo(p_data)==0){
							//File found and saved
							GameUtils.getInstance().saveImageVersion(this,p_data, item.version);
							unlockSingleAchievement(item.layoutIndex, item.filename);
						}
					}
				}
			}
			break;
		// The reply is comma-separated: name, icon file name, then a version. A reply of only
		// commas, such as ",", splits into zero tokens and closes the screen.
		case TYPE_GET_GAME_INFO:
			if(p_data!=null && p_data.length()>=1){
				//Process data to fill game details
				p_data = p_data.trim();
				if(p_data.contains(",") || p_data.length()>1){
					String[] tokens =p_data.split(",");
					if(tokens.length==0){
						finish();
						Toast.makeText(this, "Game not registered.", Toast.LENGTH_LONG).show();
					}
					else{
						//Display Game Name
						m_gameName.setText(tokens[0]);
						// Without an icon file name and image version there is no icon to show.
						if(tokens.length<3) break;
						//Get File Directory
						m_gameIcon = getExternalFilesDir(null).getAbsolutePath()+"/tdrive/"+tokens[1];
						//Compare and check the existing image version
						m_appImageversion = GameUtils.getInstance().getImageVersion(this, m_gameIcon);
						// When the saved version equals tokens[2], the cached file is decoded;
						// otherwise the new version is stored in m_appImageversion and saved once
						// the download's reply decodes.
						if(m_appImageversion.length() >=0 && m_appImageversion.compareTo(tokens[2])==0){
							//Image can be loaded
							//Decode bitMap location and set it to the listed image
							Bitmap bmp = BitmapFactory.decodeFile(m_gameIcon);
							if(bmp!=null){
								m_gameImage.setImageBitmap(bmp);
							}
						}
						else{
							//Download image
							//Start async for downloading the icon
							m_appImageversion = tokens[2];
							new WebQueryTask(GameStringIDs.Request.TYPE_DOWNLOAD_FILE, this).execute(new String[]{"/v3/images/"+tokens[1], m_gameIcon});
						}
						//Write the App uuid code
						GameUtils.getInstance().saveUUID(this, tokens[2]);
					}
				}
			}
			break;
		// Each page reply is appended to the shared list and the whole list is redrawn, so the
		// view grows as pages arrive.
		case TYPE_GET_MY_SCORES_LIST:
			if(p_data!=null && p_data.length()>=1){
				p_data = p_data.trim();
				//Check the data for the score of the user, score and rank
				m_scoreList.addAll(GameUtils.getInstance().getScoreboardListItems(p_data));
				// The score type is taken from the spinner's current selection, not from the
				// request that produced this reply.
				showScores(m_scoreList, leaderboardList.get(m_selection.getSelectedItemPosition()).leaderboardScoreType);
			}
			break;
		// The percentage divides the unlocked count by the full list size; for example, 3 of 8
		// gives 37.5, shown as "37.50%".
		case TYPE_GET_MY_ACHIEVEMENTS_LIST:
			p_data = p_data.trim();
			m_myUnlockedAchievementList = GameUtils.getInstance().getUnlockedAchievementsItems(p_data);
			//Unlock the achievements
			unlockAchievements(m_myUnlockedAchievementList);
			TextView percentage = (TextView)findViewById(R.id.com_valtavik_extensions_achievementsUnlockedText);
			float percent = ((((m_myUnlockedAchievementList.size()*1.0f) / (m_achievementList.size()*1.0f)) * 100));
			print(percent+" percent before truncate");
			percentage.setText(String.format("%.2f", percent) + "%");
			break;
		// One leaderboard shows its name in the title; two or more show the spinner instead.
		// ArrayAdapter labels each item with its toString.
		case TYPE_GET_LEADERBOARD_LIST:
			if(p_data!=null && p_data.length()>=1){
				p_data = p_data.trim();
				//Process data and add to list
				leaderboardList = GameUtils.getInstance().getLeaderboardListItems(p_data);
				if(leaderboardList.size()!=0){
					if(leaderboardList.size()==1){
						//Show the single leaderboard name instead of the selector
						m_leaderboardTitle.setVisibility(View.VISIBLE);
						m_leaderboardTitle.setText(leaderboardList.get(0).leaderboardName);
					}else{
						//Set Visible
						m_selection.setVisibility(View.VISIBLE);
					}
					
					// Set before the adapter is attached, so the scores button works as soon as a
					// list exists.
					m_hasFinishedLoading = true;
					
					ArrayAdapter<LeaderboardListItem> adapter = new ArrayAdapter<LeaderboardListItem>
					(this, R.layout.spinner_custom_text, leaderboardList);
					//Create list of all leaderboards and set adapter
					m_selection.setAdapter(adapter);
					m_selection.setOnItemSelectedListener(m_itemSelectedListener);
					
				}
			}
			break;
		// showAchievements then requests the user's unlocked items, so that query always follows
		// the full list.
		case TYPE_GET_ACHIEVEMENTS_LIST:
			if(p_data!=null && p_data.length()>=1){
				p_data = p_data.trim();
				//Process data and add to the linearlayout
				m_achievementList = GameUtils.getInstance().getAchievementsListItems(this, p_data);
				showAchievements(m_achievementList);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * scores is the same object as m_scoreList when called from the reply handler, which is why
	 * sorting the field also reorders the displayed rows.
	 */
	private void showScores(ArrayList<ScoreItem> scores, final String rankScoreType) {
		
		//Clear display
		if(m_scoreListDisplay.getChildCount() > 0){
			m_scoreListDisplay.removeAllViews();
		}
		
		if(scores.size() < 1){
			return;
		}
		
		// Local sorting happens only when the rank mode is off. Score types up to 3 or from 7
		// upward sort least first, which is the complement of the sortMode sent in sendRequest.
		// For an ArrayAdapter the selected item id equals its position.
		if(GameUtils.getInstance().getRankListMode(this) == false){
			String type = leaderboardList.get((int)m_selection.getSelectedItemId()).leaderboardScoreType;
			int intType = Integer.valueOf(type);
			boolean leastFirst = intType<=3 || intType>=7;
			Comparator<ScoreItem> comparator = GameUtils.getInstance().getComparator(leastFirst);
			Collections.sort(m_scoreList, comparator);
		}
		
		
		String m_userName = GameUtils.getInstance().getLoggedInUserid(this);
		// The user's rank is the 1-based index of their first row; a match at index 4 shows "#5".
		// Each miss before it sets "No rank yet", which a later match overwrites.
		for (int i = 0; i < scores.size(); i++) {
			ScoreItem score = scores.get(i);
			if(score.rankName.compareTo(m_userName)==0){
				m_scoreText.setVisibility(View.VISIBLE);
				m_rankText.setText("#" + (i+1));
				m_scoreText.setText((GameUtils.getInstance().getScoringSymbol(this) +GameUtils.getInstance().getFormattedScore(score.rankScore, rankScoreType)));
				break;
			}else{
				m_rankText.setText("No rank yet");
				m_scoreText.setVisibility(View.GONE);
			}
				
			
		}

		// One inflated row per score, numbered from 1 in list order.
		for (int i = 0; i < scores.size(); i++) {
			ScoreItem score = scores.get(i);
			//Bundle scorelistviewitem(textviews for rank, username and score) in a layout
			//Take the layout, inflate and set values
			View v = 	getLayoutInflater().inflate(R.layout.view_score_item, null);
			TextView r1 = (TextView)v.findViewById(R.id.view_score_item_rank);
			r1.setText(String.valueOf(i+1));
			TextView r2 = (TextView)v.findViewById(R.id.view_score_item_userId);
			r2.setText(score.rankName);
			TextView r3 = (TextView)v.findViewById(R.id.view_score_item_score);
			r3.setText((GameUtils.getInstance().getScoringSymbol(this) +GameUtils.getInstance().getFormattedScore(score.rankScore, rankScoreType)));
			m_scoreListDisplay.addView(v);
		}
		
		//Remove a trailing load more button
		if(m_scoreListDisplay.getChildAt(m_scoreListDisplay.getChildCount()-1) instanceof Button){
			m_scoreListDisplay.removeViewAt(m_scoreListDisplay.getChildCount()-1);
		}
		
		//Show more button if the last page was full
		if(scores.size() % 25 == 0){
			//add layout to show more button
			View view = getLayoutInflater().inflate(R.layout.view_loadmore, null);
			m_loadMoreBtn = (Button)view.findViewById(R.id.view_loadmore_loadMoreButton);
			//Show More button
			m_scoreListDisplay.addView(m_loadMoreBtn);
			//Set on click listener to loadmorebtn
			m_loadMoreBtn.setOnClickListener(this);
		}
		
	}

	
	/**
	 * Rows are appended without clearing, and each item records its child index in layoutIndex so
	 * that later replies can find its row. The data argument passed at the end is not read by that
	 * request type.
	 */
	private void showAchievements(ArrayList<AchievementItem> achievements){
		if(achievements.size() < 1){
			return;
		}
		
		for(int i=0;i < achievements.size(); i++){
			AchievementItem item = achievements.get(i);
			//Inflate each view and save the index of it's position
			View v = getLayoutInflater().inflate(R.layout.view_achievement_item, null);
			TextView r1 = (TextView)v.findViewById(R.id.view_achievement_title);
			r1.setText(item.title);
			TextView r2 = (TextView)v.findViewById(R.id.view_achievement_desc);
			r2.setText(item.desc);
			
			//Add to view
			m_achievementsDisplay.addView(v);
			//Update Achievement Item with index
			item.layoutIndex = m_achievementsDisplay.getChildCount()-1;
		}
		//Check database for achievements that are unlocked
		sendRequest(GameStringIDs.Request.TYPE_GET_MY_ACHIEVEMENTS_LIST, this);
	}
	
	
	/**
	 * Matches each unlocked item to the full list by id. If the local image decodes, it is shown;
	 * if not, a download starts unless the saved version already equals the item's version.
	 */
	private void unlockAchievements(ArrayList<AchievementItem> p_myAchievements){
		for(int i=0;i<p_myAchievements.size(); i++){
			AchievementItem item = p_myAchievements.get(i);
			int position = findInAchievementList(item);
			if(position >-1){
				AchievementItem itemInView = m_achievementList.get(position);
				//Update the View
				View view = m_achievementsDisplay.getChildAt(itemInView.layoutIndex);
				//Get the image, then decode and display, refer to previous doings
				ImageView image = (ImageView)view.findViewById(R.id.view_achievement_imageIcon);
				Bitmap bmp = BitmapFactory.decodeFile(itemInView.filename);
				if(bmp != null){
					image.setImageBitmap(bmp);
				}else{
					String imageVersion = GameUtils.getInstance().getImageVersion(this, itemInView.filename);
					if(imageVersion.length() >=0 && imageVersion.compareTo(itemInView.version)==0){
						//Wait for the image to be downloaded
					}
					else{
						//Start download of image
						downloadImage(itemInView.link, itemInView.id);
					}
				}
				
			}
		}
	}
	
	/**
	 * p_index is the layoutIndex recorded by showAchievements, so this relies on that method
	 * having filled the display first.
	 */
	private void unlockSingleAchievement(int p_index, String p_fileLocation){
		//Get View fromt the achievement list display
		View view = m_achievementsDisplay.getChildAt(p_index);
		//Get the image, then decode and display, refer to previous doings
		ImageView image = (ImageView)view.findViewById(R.id.view_achievement_imageIcon);
		Bitmap bmp = BitmapFactory.decodeFile(p_fileLocation);
		if(bmp != null){
			image.setImageBitmap(bmp);
		}
	}
	
	/**
	 * Linear search by id that returns the first match, or -1 when the id is absent.
	 */
	private int findInAchievementList(AchievementItem p_item){
		int position = -1;
		for(int j=0;j<m_achievementList.size(); j++){
			AchievementItem aItem = m_achievementList.get(j);
			if(aItem.id.compareTo(p_item.id)==0){
				position = j;
				break;
			}
		}
		return position;
	}
	
	/**
	 * The local name is p_fileName plus the extension taken from the link's file part; the
	 * returned path is not used by the caller.
	 */
	private String downloadImage(String p_link, String p_fileName){
		//Get File part of the link
		String dlFile = GameUtils.getInstance().getFileFromLink(p_link);
		
		//Create file location.
		String file = getExternalFilesDir(null).getAbsolutePath()+"/tdrive/"+p_fileName+GameUtils.getInstance().getFileExtension(dlFile);
		Log.i(TAG, "File location: ["+file+"]");
		new WebQueryTask(GameStringIDs.Request.TYPE_DOWNLOAD_FILE, this).execute(new String[]{"/v3/images/"+dlFile, file});
		
		return file;
	}

	/**
	 * Compares the clicked view against each stored button. m_loadMoreBtn changes with every
	 * redraw, so only the latest load-more button matches.
	 */
	public void onClick(View view) {
		if(view.equals(m_showScoreListBtn)){
			//Show Scores
			if(m_hasFinishedLoading){
				displayGlobalScores();
				//Reset page information for the My Scores List
				m_page = 0;
				sendRequest(GameStringIDs.Request.TYPE_GET_MY_SCORES_LIST, m_selection.getSelectedItemPosition());
			}			
			
		}else if(view.equals(m_showAchievementListBtn)){
			//Show Achievements
			displayAchievements();
			if(m_achievementList==null || m_achievementList.size() <1)
			{
				//Populate the achievement list
				sendRequest(GameStringIDs.Request.TYPE_GET_ACHIEVEMENTS_LIST, null);
			}
		}else if(view.equals(m_logoutBtn)){
			//Ask the user to confirm the logout
			m_exitDialog.show();
			
		}
		else if(view.equals(m_loadMoreBtn)){
			// With 25 items per page, 50 loaded scores give 50/25 = 2, so the next reload
			// requests pages 0 to 2 and rebuilds the whole list from scratch.
			m_page = m_scoreList.size()/25;
			sendRequest(GameStringIDs.Request.TYPE_GET_MY_SCORES_LIST, m_selection.getSelectedItemPosition());
		}
		else if(view.equals(m_confirmLogoutBtn)){
			// Logs out before leaving, and closes this screen so that back does not return to the
			// logged-out view.
			GameUtils.getInstance().logOutUserId(this);
			m_exitDialog.dismiss();
			//Go to Login screen
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finish();
		}
		else if(view.equals(m_cancelLogoutBtn)){
			m_exitDialog.dismiss();
		}
		else if(view.equals(m_backBtn)){
			//Simulate back button being pressed
			onBackPressed();
		}
		
	}
	
	//Function calls to switch from one view to another
	private void displayGlobalScores(){
		// Disables the scores button and enables the achievements one, so the button for the
		// current view cannot be pressed again.
		m_gamecenterTypeDisplay.setText("rankings");
		if(m_showScoreListBtn.isEnabled()){
			m_showScoreListBtn.setEnabled(false);
		}
		if(!m_showAchievementListBtn.isEnabled()){
			m_showAchievementListBtn.setEnabled(true);
		}
		if(m_scoreDisplayGroup.getVisibility() == View.INVISIBLE){
			m_scoreDisplayGroup.setVisibility(View.VISIBLE);
		}
		if(m_achievementDisplayGroup.getVisibility() == View.VISIBLE){
			m_achievementDisplayGroup.setVisibility(View.INVISIBLE);
		}
		if(m_userScoreDisplayGroup.getVisibility() == View.INVISIBLE){
			m_userScoreDisplayGroup.setVisibility(View.VISIBLE);
		}
		if(m_achievementsProgressText.getVisibility() == View.VISIBLE){
			m_achievementsProgressText.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Mirror of displayGlobalScores: shows the achievement group and progress text and hides both
	 * score groups.
	 */
	private void displayAchievements(){
		m_gamecenterTypeDisplay.setText("achievements");
		if(!m_showScoreListBtn.isEnabled()){
			m_showScoreListBtn.setEnabled(true);
		}
		if(m_showAchievementListBtn.isEnabled()){
			m_showAchievementListBtn.setEnabled(false);
		}
		if(m_achievementDisplayGroup.getVisibility() == View.INVISIBLE){
			m_achievementDisplayGroup.setVisibility(View.VISIBLE);
		}
		if(m_scoreDisplayGroup.getVisibility() == View.VISIBLE){
			m_scoreDisplayGroup.setVisibility(View.INVISIBLE);
		}
		if(m_userScoreDisplayGroup.getVisibility() == View.VISIBLE){
			m_userScoreDisplayGroup.setVisibility(View.INVISIBLE);
		}
		if(m_achievementsProgressText.getVisibility() == View.INVISIBLE){
			m_achievementsProgressText.setVisibility(View.VISIBLE);
		}
	}
	
}
