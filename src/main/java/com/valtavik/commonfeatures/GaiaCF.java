/*
 * Connects the game's native layer, reached through SDLActivity, to the Gaia backend. Most public
 * methods look up a named service provider from the Gaia singleton, send one request with string
 * arguments and return the server's string reply. initInstance must run first, with an activity
 * that is an SDLActivity, because it initialises Gaia and nearly every method casts g_activity to
 * read the app ID, device details or Facebook ID. The login calls store the returned session key
 * both in the static sessionKey and in SDLActivity, and getGaiakey stores a second key there;
 * later score, friend, cloud, DLC and purchase requests send these stored keys. iapBuyItem
 * registers the singleton as the purchase listener, so purchase status strings return through
 * sendMessage to native code, while the image download, email, store-page and notification helpers
 * act on the device directly.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelnera.eveX.MainActivity;
import com.pelnera.gaia.Agon;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.Hephaestus;
import com.pelnera.gaia.Hesperia;
import com.pelnera.gaia.Hestia;
import com.pelnera.gaia.Janus;
import com.pelnera.gaia.Ricah;
import com.pelnera.gaia.ServiceProvider;
import com.valtavik.eve.NativeHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.telrolix.snoopy.Detective.android.R;

import org.libsdl.app.SDLActivity;

/**
 * As a ServiceListener it receives the purchase messages that the "ricah" provider sends after
 * iapBuyItem registers it.
 */
public class GaiaCF implements ServiceProvider.ServiceListener
{
	/**
	 * Stays null until initInstance runs, so getInstance and the listener passed in iapBuyItem are
	 * null before then.
	 */
	private static GaiaCF g_instance;
	public static Activity g_activity = null;
	/**
	 * Read only by getScores; the other leaderboard methods take the leaderboard ID as a
	 * parameter.
	 */
	protected static final String leaderBoardId = "2";
	/**
	 * Holds the user name or device ID from the most recent successful login.
	 */
	protected static String userName = "";
	/**
	 * Empty until a login stores the server reply here; the score, friend, gift, reward, news,
	 * achievement and purchase requests send it, while the cloud and DLC requests read the copy
	 * kept in SDLActivity instead.
	 */
	protected static String sessionKey = "";
	protected static String m_cloudResponse = "";

	public GaiaCF()
	{

	}

	@Override
	public void sendMessage(String p_msg)
	{
		// The text before the first colon must parse as an integer, so "1:..." gives status 1, and
		// a non-numeric prefix throws NumberFormatException; the whole message, prefix included,
		// is what gets forwarded.
		String[] splits = p_msg.split(":");
		int status = Integer.parseInt(splits[0]);
		// Statuses 0, 1 and 2 are all forwarded unchanged under GAIA_IAP_RESPONSE; any other
		// status is dropped without notice.
		switch(status)
		{
			case 0:
				// The native handler ID is passed as its decimal string form.
				SDLActivity.nativeCall(String.valueOf(NativeHandler.GAIA_IAP_RESPONSE), p_msg);
				break;

			case 1:
				SDLActivity.nativeCall(String.valueOf(NativeHandler.GAIA_IAP_RESPONSE), p_msg);
				break;

			case 2:
				SDLActivity.nativeCall(String.valueOf(NativeHandler.GAIA_IAP_RESPONSE), p_msg);
				break;
		}
	}

		// ---------------------------------------------------------
		// Name			: initInstance
		// Description	: Initialises gaia singleton instance
		// ---------------------------------------------------------
	public static void initInstance(Activity p_activity)
	{
		// Fails fast, because every later call dereferences g_activity.
		if(p_activity == null)
		{
			throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
		}

		// The activity must be stored before the appID lookup below, which reads it through
		// g_activity.
		g_activity = p_activity;

		g_instance = new GaiaCF();

		// The cast throws ClassCastException unless the activity is an SDLActivity.
		String appId = ((SDLActivity) g_activity).appID();

		// Gaia must be initialised here before any get_service call in this class; the same base
		// address is passed for both endpoints, together with the app ID.
		Gaia.initInstance( g_activity ,"http://203.0.113.10/v6/" , "http://203.0.113.10/v6/" , appId);
	}

		// ---------------------------------------------------------
		// Name			: getInstance
		// Description	: To access singleton instance.
		// ---------------------------------------------------------
	public static GaiaCF getInstance()
	{
		// Returns null until initInstance has been called.
		return g_instance;
	}



	public String loginToJanus(String _userName, String _password)
	{
		String appId = ((SDLActivity) g_activity).appID();

		// Whatever string the Janus service returns is kept as the session key and handed to
		// SDLActivity, so every later keyed request uses it.
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_SESSION_KEY_NEW , _userName, _password,appId);
		userName = _userName;
			
		sessionKey = response;
		
		SDLActivity.setSessionKey(sessionKey);
		
		return response;
	}

	public String getDeviceUID()
	{

		return Gaia.getInstance().deviceUDID( g_activity);

	}

	public String loginToJanusUsingDeviceID(String _deviceID)
	{

		// With no network this returns "-1007" without sending a request or touching the stored
		// session.
		if(!((SDLActivity)g_activity).isNetworkAvailable())
		{
			return "-1007";
		}

		String appId = ((SDLActivity) g_activity).appID();
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_LOGIN_TMP_ACCOUNT , _deviceID ,appId);
		// A "-1" reply returns before the fields are updated, so an earlier session key stays in
		// place.
		if(response.equalsIgnoreCase("-1"))
			return "-1";
		// The device ID stands in as the user name for this kind of login.
		userName = _deviceID;
		sessionKey = response;

		SDLActivity.setSessionKey(sessionKey);

		return response;
	}

	public String createTempAccountUsingDeviceID(String _deviceID)
	{
		String appId = ((SDLActivity) g_activity).appID();
		// The reply is returned without storing it, so this call alone does not start a session.
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_CREATE_TMP_ACCOUNT , _deviceID ,appId);
		if(response.equalsIgnoreCase("-1"))
			return "-1";	
		return response;
	}

	public String linkEmailToGaiaAccount(String _deviceID, String _sessionID, String _email)
	{
		// Uses the session ID passed in, not the stored sessionKey; the same holds for the email
		// update and user ID lookups.
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_ADD_EMAIL , _deviceID ,_sessionID ,_email);

		if(response.equalsIgnoreCase("-1"))
			return "-1";
		
		return response;
	}

	public String updateEmailFromGaiaAccount(String _deviceID, String _sessionID, String _email)
	{
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_UPDATE_EMAIL , _deviceID ,_sessionID ,_email);

		if(response.equalsIgnoreCase("-1"))
			return "-1";
		
		return response;
	}

	public String submitScore(String _score, String p_LeaderboardId, String p_useHigherScore)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		// Sends device UDID, stored session key, app ID, leaderboard, score and the higher-score
		// flag, in that order, all as strings.
		String response = agon.request_for(Agon.REQUEST_SCORE_SET, Gaia.getInstance().deviceUDID(g_activity), sessionKey, appId ,p_LeaderboardId ,_score, p_useHigherScore);
		return response;
	}

	public String getScores()
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		// Always asks for leaderboard "2", with "0" passed for both of the last two arguments.
		String response = agon.request_for(Agon.REQUEST_SCORELIST_GET, Gaia.getInstance().deviceUDID(g_activity), sessionKey , appId, leaderBoardId, "0", "0");
		return response;
	}

	public String getFriends()
	{
	    String appId = ((SDLActivity) g_activity).appID();		
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		
		// The friend and gift-sending requests identify the player by Facebook ID, while getGifts
		// below uses the device UDID.
		String response = hestia.request_for(Hestia.REQUEST_FRIENDLIST_GET ,((SDLActivity)g_activity).facebookID() ,sessionKey ,appId );
		
		return response;
	}

	public String removeFriend(String _friend)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		
		String response = hestia.request_for(Hestia.REQUEST_FRIEND_REMOVE ,((SDLActivity)g_activity).facebookID() ,sessionKey ,appId ,_friend);

		return response;
	}

	public String addFriend(String _friend)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		
		String response = hestia.request_for(Hestia.REQUEST_FRIEND_ADD ,((SDLActivity)g_activity).facebookID() ,sessionKey ,appId ,_friend);

		return response;
	}

	public String sendGift(String _giftId, String _friend)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		
		String response = hestia.request_for(Hestia.REQUEST_SEND_GIFT ,((SDLActivity)g_activity).facebookID() ,sessionKey ,appId ,_giftId ,_friend);

		return response;
	}

	public String getGifts()
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		
		String response = hestia.request_for(Hestia.REQUEST_MYGIFTS_GET ,Gaia.getInstance().deviceUDID(g_activity) ,sessionKey ,appId);

		return response;
	}

	public String getRewardsList(String p_consecutiveDays)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider janus = Gaia.getInstance().get_service("Janus");
		// The consecutive-day count is passed through as a string with the device UDID, session
		// key and app ID.
		String response = janus.request_for(Janus.REQUEST_DAILY_REWARD , Gaia.getInstance().deviceUDID(g_activity) ,sessionKey ,appId,p_consecutiveDays );
		if(response.equalsIgnoreCase("-1"))
			return "-1";	
		return response;
	}

	public String getInvitableList(String p_limit)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		String response = hephaestus.request_for(Hephaestus.REQUEST_FB_INVITABLE_FRIENDS , Gaia.getInstance().deviceUDID(g_activity) ,sessionKey ,appId,p_limit );
		if(response.equalsIgnoreCase("-1"))
			return "-1";	
		return response;
	}

	public String getFBFriendList(String p_limit)
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		
		// Only the Facebook ID and the limit are sent, with no session key or app ID.
		String response = hephaestus.request_for(Hephaestus.REQUEST_FB_FRIENDLIST_GET , ((SDLActivity)g_activity).facebookID() ,p_limit );
		if(response.equalsIgnoreCase("-1"))
			return "-1";
		return response;
	}

	public String getLoginInfo()
	{
		ServiceProvider janus = Gaia.getInstance().get_service("Janus");
		// Sends just the device UDID and session key.
		String response = janus.request_for(Janus.REQUEST_LOGIN_DAYS_GET, Gaia.getInstance().deviceUDID(g_activity) ,sessionKey);
		return response;
	}

	public String getFBFriendsScoreList(String p_leaderboardID)
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");

	    String response = hephaestus.request_for(Hephaestus.REQUEST_SCORELIST_FBFRIEND_GET, ((SDLActivity)g_activity).facebookID(), p_leaderboardID);
		
		return response;
	}

	public String getFBScoresRank(String p_leaderboardID)
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
	    String res = hephaestus.request_for(Hephaestus.REQUEST_FB_SCORES_RANK_GET, ((SDLActivity)g_activity).facebookID(), p_leaderboardID);
		return res;
	}

	public String getGlobalScores(String p_leaderboardId)
	{
		String appId = ((SDLActivity) g_activity).appID();
		// The Facebook ID is sent in place of the device ID.
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		// Passes "0" for both of the last two arguments, as getScores does.
		String response = hephaestus.request_for(Hephaestus.REQUEST_FB_GLOBAL_SCORELIST, ((SDLActivity)g_activity).facebookID(), sessionKey , appId , p_leaderboardId , "0" , "0");
		return response;
	}

	public String getWorldRank( String p_leaderboardID)
	{
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");

		// The rank and single-score lookups send only the device UDID and leaderboard ID, with no
		// session key.
		return agon.request_for(Agon.REQUEST_RANK_GET, Gaia.getInstance().deviceUDID(g_activity) , p_leaderboardID);
	}

	public String getScore(String p_leaderboardID)
	{
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		return agon.request_for(Agon.REQUEST_SCORE_GET, Gaia.getInstance().deviceUDID(g_activity) , p_leaderboardID);
	}

	public String linkGaiaToFacebook(String _userName, String _facebookId, String _fbSessionID, String _fbProfileName)
	{
		ServiceProvider janus = Gaia.getInstance().get_service("Janus");
		// Links by user name and Facebook session details, without the app ID.
		String response = janus.request_for(Janus.REQUEST_LINK_FACEBOOK , _userName ,_facebookId ,_fbSessionID ,_fbProfileName );
		
		return response;
	}

	public String checkFacebookLink(String _userName, String _SessionID)
	{
		String appId = ((SDLActivity) g_activity).appID();
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_FACEBOOK_CHECK_LINK , _userName ,_SessionID,appId);
		return response;
	}

    public String getGaiakey(String _userName)
    {
        String appId = ((SDLActivity)g_activity).appID();
        ServiceProvider janus = Gaia.getInstance().get_service("Janus");
        
        // Reads the session key from SDLActivity and stores the reply there as the Gaia key, which
        // saveToCloud and downloadFromCloud send, so this must follow a login and precede cloud
        // sync.
        String response = janus.request_for(Janus.REQUEST_GAIA_KEY, _userName ,SDLActivity.getSessionKey(), appId);

        SDLActivity.setGaiaKey(response);
        
        return response;
    }

    public String getUserID(String _deviceID, String _sessionID)
	{
		String response = Gaia.getInstance().get_service("Janus").request_for(Janus.REQUEST_USER_ID ,_deviceID ,_sessionID);
		if(response.equalsIgnoreCase("-1"))
			return "-1";
		
		return response;
	}
	public String saveToCloud(String _savedata)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		
		// The save data goes up together with the session key and Gaia key held in SDLActivity.
		String response = hesperia.request_for(Hesperia.REQUEST_SYNC_UP ,Gaia.getInstance().deviceUDID(g_activity), SDLActivity.getSessionKey(), appId, _savedata ,SDLActivity.getGaiaKey());

		return response;
	}
    
    public String downloadFromCloud()
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		// "0" fills the argument slot that carries the save data in saveToCloud.
		String response = hesperia.request_for(Hesperia.REQUEST_SYNC_DOWN ,Gaia.getInstance().deviceUDID(g_activity),SDLActivity.getSessionKey() , appId, "0" ,SDLActivity.getGaiaKey());
		
		if(response.equals("a"))
			return "a";

		return response;
	}
    
    
    public String checkNewsUpdate()
    {
    	String appId = ((SDLActivity) g_activity).appID();
    	ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
    	
    	String response = hesperia.request_for(Hesperia.REQUEST_NEWS_CHECK, Gaia.getInstance().deviceUDID(g_activity) , sessionKey , appId);
    	
    	return response;
    }
    
    public String checkDLCUpdate(String p_ver)
    {
    	String appId = ((SDLActivity) g_activity).appID();
    	ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
    	
    	// The DLC check, URL and description requests differ only in request type and all pass the
    	// version string p_ver.
    	String response = hesperia.request_for(Hesperia.REQUEST_UPDATE_CHECK, Gaia.getInstance().deviceUDID(g_activity) , SDLActivity.getSessionKey() , appId, p_ver);
    	
    	return response;
    }
    
    public String getDLCUrl(String p_ver)
    {
    	String appId = ((SDLActivity) g_activity).appID();
    	ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
    	String response = hesperia.request_for(Hesperia.REQUEST_UPDATE_DOWNLOAD, Gaia.getInstance().deviceUDID(g_activity) , SDLActivity.getSessionKey() , appId, p_ver);
    	
    	return response;
    }
    
    public String getUpdateDescription(String p_ver)
    {
    	String appId = ((SDLActivity) g_activity).appID();
    	ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
	    String response = hesperia.request_for(Hesperia.REQUEST_UPDATE_DESCRIPTION, Gaia.getInstance().deviceUDID(g_activity) , SDLActivity.getSessionKey() , appId, p_ver);

    	return response;
    }
    
    public void downloadProfileImage(final String p_url, final String p_filename, final String p_id)
    {
    	// Runs on a new thread so the network read stays off the caller's thread; the method
    	// returns at once and reports back only through the native callback below.
    	new Thread(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    				// Download image
    				URL url = new URL(p_url);
    	        	InputStream in = new BufferedInputStream( url.openStream() );
    	        	// decodeStream returns null when the data is not an image; that ends the
    	        	// download through the IOException catch, before any file is written.
    	        	Bitmap bm = BitmapFactory.decodeStream(in);
    	        	if (bm == null) throw new IOException("Not an image: " + p_url);

    	        	// Write to file
					File f = new File(g_activity.getFilesDir() , p_filename);
					FileOutputStream outFile = new FileOutputStream(f);
					// Re-encodes the image as PNG whatever its source format; PNG is lossless, so
					// the quality value has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 100, outFile);
					outFile.close();

					in.close();

					// Call back to native code
					SDLActivity.nativeCall(p_id, p_filename);
    			}
    			catch (IOException e) {}
    		}
    	}).start();
    }
    
    public String sendEmail(String p_email, String p_subject, String p_body)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");	        
        
        intent.putExtra (android.content.Intent.EXTRA_EMAIL, new String []{p_email});
        intent.putExtra (android.content.Intent.EXTRA_SUBJECT,p_subject);
 
 		intent.putExtra(android.content.Intent.EXTRA_TEXT, p_body);
		
 		try
 		{
 			// Any exception from starting the chooser is ignored, and the method returns "" either
 			// way.
 			g_activity.startActivity(Intent.createChooser(intent, "Send Email"));
 		}
		
 		catch (Exception e)
 		{}

    	return "";
    }
    
    public String launchRating()
    {
        // The market: URI targets this app's own store page by package name; if no app can open
        // it, the ActivityNotFoundException is caught and nothing happens.
        Uri uri = Uri.parse("market://details?id=" + g_activity.getPackageName());
        
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        
        try
        {
        	g_activity.startActivity(goToMarket);
        }
        
        catch (ActivityNotFoundException e)
        {}
        
    	return "";
    }
    
    public String setAchievement(String p_achievementId)
    {
    	String appId = ((SDLActivity) g_activity).appID();
    	ServiceProvider agon = Gaia.getInstance().get_service("Agon");
    	
    	// trim removes surrounding whitespace but not U+FEFF byte-order marks, so those are
    	// stripped separately from both the device UDID and the achievement ID.
    	String response = agon.request_for(Agon.REQUEST_ACHIEVEMENT_SET, Gaia.getInstance().deviceUDID(g_activity).trim().replace("\uFEFF", "") , sessionKey , appId, p_achievementId.trim().replace("\uFEFF", ""));
    	
    	return response;
    }
    
    public String getAchievement(String p_achievementId)
    {
    	String appId = ((SDLActivity) g_activity).appID();
    	ServiceProvider agon = Gaia.getInstance().get_service("Agon");
    	String response = agon.request_for(Agon.REQUEST_ACHIEVEMENTLIST_GET, Gaia.getInstance().deviceUDID(g_activity).trim().replace("\uFEFF", "") , sessionKey , appId, p_achievementId.trim().replace("\uFEFF", ""));

    	return response;
    }
    
    
    public void createNotification(String p_ticker, String p_title, String p_msg)
    {
		Intent intent = new Intent(g_activity, MainActivity.class);
		// Tapping the notification opens MainActivity; request code and flags are both 0.
		PendingIntent pIntent = PendingIntent.getActivity(g_activity, 0, intent, 0);
		 
		// build notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(g_activity)
		.setDefaults(Notification.DEFAULT_ALL)
		.setAutoCancel(true)
		.setTicker(p_ticker)
		.setSmallIcon(R.drawable.push_notification_icon)
		.setContentTitle(p_title)
		.setContentIntent(pIntent)
		.setWhen(System.currentTimeMillis())
		.setContentText(p_msg);
		
		// Get an instance of the NotificationManager service
		NotificationManager mNotificationMngr = (NotificationManager) g_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		 
		// Issue notification
		mNotificationMngr.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

	public String iapGetItemList(String p_providerId)
	{
		String appId = ((SDLActivity) g_activity).appID();
		// The purchase calls look up the provider under the lowercase name "ricah".
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");
    	String response = ricah.request_for(Ricah.REQUEST_ITEMLIST_GET , Gaia.getInstance().deviceUDID(g_activity) , sessionKey , appId,p_providerId);
		return response;
	}

	public String iapBuyItem(String p_itemId, String p_providerName, String p_providerId)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");
		
		// Registers this singleton before buying, so the provider's status messages reach
		// sendMessage.
		ricah.setListener(g_instance);
		
    	String response = ricah.request_for(Ricah.REQUEST_ITEM_BUY , Gaia.getInstance().deviceUDID(g_activity) , sessionKey , appId,p_itemId, p_providerName, p_providerId);

		return response;
	}

	public String iapSellItem(String p_itemId)
	{
		String appId = ((SDLActivity) g_activity).appID();
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");

    	String response = ricah.request_for(Ricah.REQUEST_ITEM_SELL , Gaia.getInstance().deviceUDID(g_activity) , sessionKey , appId,p_itemId);

		return response;
	}

	@Override
	public void cloudMessage(String p_msg)
	{
	}


}
