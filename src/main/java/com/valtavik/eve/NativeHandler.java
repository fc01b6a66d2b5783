/*
 * Bridges text messages from the native game side to Android features. onCallFromNative parses
 * "type|payload" and handles a forced-shutdown flag directly. Every other type is posted to the UI
 * thread, where a switch shows a dialog, starts an intent, sets a window flag or calls into
 * GaiaCF, SnsCF, DownloadableContentCF or the ad and tweet wrappers. The calling thread then polls
 * m_callResult until it leaves the "-99" pending value and returns it. Some types finish on a
 * background thread and report back through SDLActivity.nativeCall, using a callback string
 * registered earlier in the static callbacksMap.
 */
package com.valtavik.eve;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnera.facebook.SNSManager;
import com.valtavik.commonfeatures.DownloadableContentCF;
import com.valtavik.commonfeatures.GaiaCF;
import com.valtavik.commonfeatures.SnsCF;
import com.valtavik.commonfeatures.TapjoyAdsWrapper;
import com.valtavik.commonfeatures.TwitterWrapper;
import com.valtavik.loc.LocaleTool;

import java.util.HashMap;
import java.util.Map;

import jp.telrolix.snoopy.Detective.android.R;

import org.libsdl.app.SDLActivity;

public class NativeHandler
{
	/**
	 * Message type codes: the integer before the first pipe of a native message is matched against
	 * these in the switch. The values must stay unique, because a switch rejects duplicate case
	 * labels at compile time. The numbering is not strictly ascending; 61 is declared before 60.
	 * Types with no case below, such as SYSPROMPT_EXIT, fall to the default branch and return "0".
	 */
	private final int SYSPROMPT_MSGBOX_OK                    = 0;
	private final int SYSPROMPT_MSGBOX_YESNO                 = 1;
	private final int SYSPROMPT_EXIT                         = 2;
	private final int SYSPROMPT_FB_POST                      = 3;
	private final int SYSPROMPT_TWITTER_POST                 = 4;
	private final int SYSPROMPT_GC_SHOWSCORE                 = 5;
	private final int SYSPROMPT_GC_SHOWACHIEVEMENT           = 6;
	private final int SYSPROMPT_GC_POSTSCORE                 = 7;
	private final int SYSPROMPT_GC_POSTACHIEVEMENT           = 8;
	private final int SYSPROMPT_WEBBOX                       = 9;
	private final int ANDROID_CALLBACK_HANDLER               = 10;
	private final int SYSPROMPT_MSGBOX_DIFF                  = 11;
	private final int SYSPROMPT_MSGBOX_SOUND                 = 12;
	private final int SYSPROMPT_GET_LOCALE                   = 13;

	private final int GAIA_LOGIN                   			 = 14;
	private final int GAIA_GET_SCORES                        = 15;
	private final int GAIA_SUBMIT_SCORES                     = 16;
	private final int SYSPROMPT_GAIA_GET_FRIENDS             = 17;
	private final int SYSPROMPT_GAIA_REMOVE_FRIEND           = 18;
	private final int SYSPROMPT_GAIA_ADD_FRIEND              = 19;
	private final int SYSPROMPT_GAIA_SEND_GIFT               = 20;
	private final int SYSPROMPT_GAIA_GET_GIFTS               = 21;
	private final int GAIA_CREATE_ACCOUNT                    = 22;
	private final int SYSPROMPT_GAIA_GET_DEVICE_ID           = 23;
	
	private final int GAIA_LOGIN_ACCOUNT                     = 24;
	private final int SYSPROMPT_GAIA_LINK_EMAIL              = 25;
	private final int SYSPROMPT_GAIA_UPDATE_EMAIL            = 26;
	private final int GAIA_GET_KEY                           = 27;
	private final int GAIA_GET_USER_STANDING                 = 35;
	private final int GAIA_GET_SCORE                         = 36;
	
	private final int FACEBOOK_LOGIN                         = 40;
	private final int FACEBOOK_POST                          = 41;
	private final int FACEBOOK_GET_FRIENDS					 = 42;
	private final int FACEBOOK_LOGIN_STATUS					 = 43;
	private final int FACEBOOK_RANK							 = 44;
	private final int FACEBOOK_GET_INVITABLES				 = 45;
	public static final int FACEBOOK_INVITE					 = 46;
	private final int LINK_GAIA_TO_FB						 = 47;
	private final int GET_FACEBOOK_NAME						 = 48;
	private final int GET_FB_FRIENDS_SCORES					 = 49;
	private final int GET_FACEBOOK_ID						 = 50;
	private final int FACEBOOK_GET_USER_PIC					 = 51;
	private final int FACEBOOK_LOGOUT						 = 52;
	private final int FACEBOOK_GLOBAL_SCORES				 = 53;
	private final int DOWNLOAD_PROFILE_PICTURE_FACEBOOK_USER = 54;
	private final int DOWNLOAD_PROFILE_PICTURE_FB_FRIENDS    = 55;
	private final int DOWNLOAD_PROFILE_PICTURE_SOCIAL_LEADERBOARDS = 56;
	private final int DOWNLOAD_PROFILE_PICTURE_GLOBAL_LEADERBOARDS = 57;
	public static final int FACEBOOK_GET_INVITED_LIST		 = 58;
	private final int FACEBOOK_CHECK_LINK                    = 59;
	private final int FACEBOOK_SILENT_LOGIN                  = 61;
	private final int GAIA_GET_ACHIEVEMENTS                  = 60;
	
	private final int SYSPROMPT_CONTACT_US                   = 70;
	
	private final int SYSPROMPT_RATE_US                      = 80;
	private final int SYSPROMPT_OPEN_TO_BROWSER              = 81;
	private final int SYSPROMPT_OPEN_EMAIL                   = 82;
	
	
	private final int SYSPROMPT_GAIA_GET_LOGIN_DAYS          = 90;
	private final int SYSPROMPT_GAIA_GET_LAST_LOGIN          = 91;
	private final int SYSPROMPT_GAIA_GET_DAILY_REWARD_LIST   = 92;
	
	private final int SAVE_DATA_TO_CLOUD                     = 100;
	private final int DOWNLOAD_DATA_FROM_CLOUD               = 101;
	
	/**
	 * One of the few public codes, so it can be referenced outside this class.
	 */
	public static final int UPDATE_DOWNLOAD                  = 102;
	private final int UPDATE_GET_XML                         = 103;
	private final int UPDATE_CHECK                           = 104;
	private final int UPDATE_GET_URL                         = 105;
	private final int UPDATE_GET_DESCRIPTION                 = 106;
	public static final int UPDATE_CHECK_STATUS              = 107;
	private final int CHECK_INTERNET_STATUS                  = 108;
	private final int SYSPROMPT_NOTIFICATION_PUSH 			 = 110;
	private final int NEWS_CHECK 							 = 111;
	
	private  final int SYSPROMPT_TAPJOY_BANNER_ADS_SHOW      = 120;
	private  final int SYSPROMPT_TAPJOY_BANNER_ADS_CLOSE     = 121;
	private  final int SYSPROMPT_TAPJOY_VIDEO_ADS_SHOW       = 122;
	private  final int SYSPROMPT_TAPJOY_OFFER_WALL_SHOW      = 123;
	
	private final int SYSPROMPT_FORCE_SHUTDOWN               = 777;
	private final int PROGRESS_DIALOG_SHOW                   = 200;
	private final int PROGRESS_DIALOG_DISMISS				 = 201;
	
	
	//IAP 1.5
	private static final int GAIA_IAP_UPDATE_ITEMLIST              = 151;
	private static final int GAIA_IAP_BUY_ITEM                     = 152;
	private static final int GAIA_IAP_SELL_ITEM                    = 153;
	public static final int GAIA_IAP_RESPONSE                      = 1501;

	private final int VIBRATE_FUNCTION 						 = 300;
	
	
	//Flag to turn on off sleep
	private final static int SLEEP_FUNCTION_ON						= 350;
	private final static int SLEEP_FUNCTION_OFF						= 351;

	/**
	 * Owning activity, taken from EVEActivity.getContext() in the constructor; dialogs, intents,
	 * window flags and UI-thread posts all go through it.
	 */
	private EVEActivity m_activity = null;
    /**
     * Type code of the call in progress, parsed by onCallFromNative and read by the UI-thread
     * runnable.
     */
    private int m_msgType = -1;
	/**
	 * Payload after the first pipe; each case splits it in its own way.
	 */
	private String m_msg = "";
	/**
	 * Result handed back to native code. "-99" means still pending, so every case must eventually
	 * store some other value, or the caller keeps waiting.
	 */
	private String m_callResult = "-1";
	/**
	 * Maps a type code, as a decimal string, to the callback string given to
	 * SDLActivity.nativeCall for asynchronous results. It is static but replaced with an empty map
	 * by every constructor call, so building a new handler drops earlier registrations.
	 */
	public static Map<String, String> callbacksMap;
	/**
	 * Shared busy indicator for the long-running friend, invite and cloud cases.
	 * PROGRESS_DIALOG_SHOW replaces it with a new instance.
	 */
	private ProgressDialog progressDialog;
	Vibrator m_vibrator;		//Define vibrator






	/**
	 * The context returned by EVEActivity.getContext() must be an EVEActivity, or the cast fails.
	 * The dialog is made non-cancelable so the user cannot dismiss it while a background request
	 * is running.
	 */
	public NativeHandler()
	{
		callbacksMap = new HashMap<String, String>();
		m_activity = ((EVEActivity)EVEActivity.getContext());
		progressDialog = new ProgressDialog(m_activity);
		progressDialog.setCancelable(false);
	}

	/**
	 * Resolves a string-resource name in the app package to its localized text. An unknown name
	 * makes getIdentifier return 0, and getString then throws; that exception, or any other, is
	 * swallowed and null is returned. Callers use the null to keep the raw token instead.
	 */
	public String getJavaString(String p_stringId)
	{
		String actualString = null;
		try
		{
			String PACKAGE_NAME;

			PACKAGE_NAME = m_activity.getPackageName();
			int p_text = m_activity.getResources().getIdentifier(p_stringId, "string", PACKAGE_NAME);
			actualString = m_activity.getResources().getString(p_text);
		}
		catch (Exception e)
		{
		}
		return actualString;
	}

	/**
	 * Entry point for native calls. The message is "type|payload"; splitting with limit 2 keeps
	 * later pipes in the payload, so "16|a|b|c" gives type 16 and payload "a|b|c". A message with
	 * no pipe has an empty payload. Being synchronized, only one native call is handled at a time,
	 * so m_msgType, m_msg and m_callResult belong to that one call.
	 */
	public synchronized String onCallFromNative(String p_msg)
	{
		String[] msgParts = p_msg.split("\\|", 2);
		// A non-numeric type makes Integer.parseInt throw NumberFormatException out of this method
		// before anything is posted.
		m_msgType = Integer.parseInt(msgParts[0]);
		m_msg = msgParts.length > 1 ? msgParts[1] : "";

		// Sets the pending value before any work is posted, so the wait loop below cannot see the
		// previous call's result.
		m_callResult = "-99";

		// Handled on the calling thread with no UI work. The flag is written with commit(), which
		// is synchronous, and the method returns "0" immediately without entering the wait loop.
		if (m_msgType == SYSPROMPT_FORCE_SHUTDOWN)
		{
            m_callResult = "-99";
            SharedPreferences settings = m_activity.getSharedPreferences("ForceCache",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("forceShutdown", true);
            editor.commit();
            m_callResult = "1";
            return "0";
		}
		else
		{
			// From here on, the work runs on the UI thread while this thread waits below. The
			// runnable reads the fields, not copies of them.
			m_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					switch (m_msgType)
					{
						case SYSPROMPT_MSGBOX_OK:
						{
							// The result stays "-99" until the OK button is pressed. The dialog is
							// non-cancelable, so the native caller is blocked until the user
							// confirms.
							m_callResult = "-99";
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(m_activity);
							dlgAlert.setMessage(m_msg);
							dlgAlert.setTitle(R.string.app_name);
							dlgAlert.setPositiveButton(R.string.sys_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface arg0, int arg1)
								{
									m_callResult = "1";
								}
							});

							dlgAlert.setCancelable(false);
							dlgAlert.create().show();
						} break;



						case SYSPROMPT_MSGBOX_YESNO:
						{
							// Yes stores "1"; No or cancelling with back stores "0". Until one of
							// these happens, the native caller stays blocked.
							m_callResult = "-99";
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(m_activity);
							dlgAlert.setMessage(m_msg);
							dlgAlert.setTitle(R.string.app_name);
							dlgAlert.setCancelable(true);
							dlgAlert.setPositiveButton(R.string.sys_yes,
									new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface arg0, int arg1)
								{
									m_callResult = "1";
								}
							});

							dlgAlert.setNegativeButton(R.string.sys_no,
									new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface arg0, int arg1)
								{
									m_callResult = "0";
								}
							});

							dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface arg0)
								{
									m_callResult = "0";
								}
							});

							dlgAlert.create().show();
						} break;

						case DOWNLOAD_PROFILE_PICTURE_FACEBOOK_USER:
						{
							// Payload "a|b" gives the first two arguments. The type code itself,
							// as a string, is the third argument, so the downloader can tell which
							// screen asked for the picture. The next three cases differ only in
							// that code.
							String[] params = m_msg.split("\\|");
							
							GaiaCF.getInstance().downloadProfileImage(params[0], params[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_FACEBOOK_USER));
							
							m_callResult = "0";
						} break;
						
						case DOWNLOAD_PROFILE_PICTURE_FB_FRIENDS:
						{
							String[] params = m_msg.split("\\|");
							
							GaiaCF.getInstance().downloadProfileImage(params[0], params[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_FB_FRIENDS));
							
							m_callResult = "0";
						} break;
						
						case DOWNLOAD_PROFILE_PICTURE_SOCIAL_LEADERBOARDS:
						{
							String[] params = m_msg.split("\\|");
							
							GaiaCF.getInstance().downloadProfileImage(params[0], params[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_SOCIAL_LEADERBOARDS));
							
							m_callResult = "0";
						} break;
						
						case DOWNLOAD_PROFILE_PICTURE_GLOBAL_LEADERBOARDS:
						{
							String[] params = m_msg.split("\\|");
							
							GaiaCF.getInstance().downloadProfileImage(params[0], params[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_GLOBAL_LEADERBOARDS));
							
							m_callResult = "0";
						} break;
							
							
						case SYSPROMPT_GET_LOCALE:
						{
							// The language code is returned as its decimal string.
							int langType = LocaleTool.LangType();
							
							m_callResult = ""+langType;
						}
						break;
						

						case SYSPROMPT_NOTIFICATION_PUSH:
						{
							// Needs three pipe-separated parts. The empty-string result is not
							// "-99", so the caller returns at once.
							String[] params = m_msg.split("\\|");
							GaiaCF.getInstance().createNotification(params[0],params[1],params[2]);

							
							m_callResult = "";
							
						} break;
							
						case GAIA_LOGIN:
						{
							// Splits only at the first colon. "user:pa:ss" gives "user" and
							// "pa:ss".
							String[] loginParts = m_msg.split(":", 2);
							m_callResult = GaiaCF.getInstance().loginToJanus(loginParts[0],loginParts[1]);
						} break;
						case GAIA_CREATE_ACCOUNT:
						{
							m_callResult = GaiaCF.getInstance().createTempAccountUsingDeviceID(m_msg);
						} break;
						case GAIA_LOGIN_ACCOUNT:
						{
							m_callResult = GaiaCF.getInstance().loginToJanusUsingDeviceID(m_msg);
						} break;
						case SYSPROMPT_GAIA_GET_DEVICE_ID:
						{
							m_callResult = GaiaCF.getInstance().getDeviceUID();
						} break;
						case GAIA_GET_USER_STANDING:
						{
							// The limit of 3 keeps later pipes in the third part, but only the
							// first part is used.
							String postParts[] = m_msg.split("\\|", 3);
							
							m_callResult = GaiaCF.getInstance().getWorldRank(postParts[0]);
						} break;
						case GAIA_GET_SCORE:
						{
							String postParts[] = m_msg.split("\\|", 3);
							
							m_callResult = GaiaCF.getInstance().getScore(postParts[0]);
						} break;
						case GAIA_GET_SCORES:
						{
							m_callResult = GaiaCF.getInstance().getScores();
						} break;
						case GAIA_SUBMIT_SCORES:
						{
							// "id|100|x|y" gives "id", "100" and "x|y", because the third part
							// keeps any further pipes.
							String[] postParts = m_msg.split("\\|", 3);
							m_callResult = GaiaCF.getInstance().submitScore(postParts[0], postParts[1], postParts[2]);
						} break ;
						case SYSPROMPT_GAIA_GET_FRIENDS:
						{
							m_callResult = GaiaCF.getInstance().getFriends();
						} break;
						case SYSPROMPT_GAIA_ADD_FRIEND:
						{
							m_callResult = GaiaCF.getInstance().addFriend(m_msg);
						} break;
						case SYSPROMPT_GAIA_REMOVE_FRIEND:
						{
							m_callResult = GaiaCF.getInstance().removeFriend(m_msg);
						} break;
						case SYSPROMPT_GAIA_SEND_GIFT:
						{
							// Splits only at the first colon; everything after it is the second
							// argument.
							String[] giftParts = m_msg.split(":", 2);
							m_callResult = GaiaCF.getInstance().sendGift(giftParts[0],giftParts[1]);
						} break;
						case SYSPROMPT_GAIA_GET_GIFTS:
						{
							m_callResult = GaiaCF.getInstance().getGifts();
						} break;
						case SYSPROMPT_TWITTER_POST:
						{
							// Payload layout is key|secret|message resource name|format
							// arguments.... Missing leading fields become empty strings.
							String[] params = m_msg.split("\\|");
							
							String setKey = "";
				            if (params.length < 1) setKey = "";
				            else setKey = params[0].trim();
				            String setSecret = "";
				            if (params.length < 2) setSecret = "";
				            else setSecret = params[1].trim();
				            
				            String messageId = "";
				            if (params.length < 3) messageId = "";
				            else messageId = params[2].trim();
				            
				            // Each format argument that names a string resource is replaced by its
				            // text; any other argument is passed as written. For "k|s|tw_msg|42",
				            // with no resource named 42, the arguments are ["42"].
				            String[] twitterArgs = null;
				            if (params.length > 3) {
				            	twitterArgs = new String[params.length - 3];
				            	
				            	for (int j = 0; j < twitterArgs.length; j++) {
				            		
				            		twitterArgs[j] = params[j + 3];
				            		
				            		if (getJavaString(twitterArgs[j]) != null) {
				            			twitterArgs[j] = getJavaString(twitterArgs[j]);
				            		}
	
				            	}
				            }
				            
				            String twitterMsg = "";
				            
				            // The tweet text is the resource for messageId, formatted with the
				            // arguments. Any exception while formatting leaves twitterMsg as the
				            // empty string.
				            try {
				            	String twitterString = getJavaString(messageId);
				            	
				            	if (twitterArgs != null) {
				            		twitterMsg = String.format(twitterString, (Object[])  twitterArgs);
				            	}
				            	else {
				            		twitterMsg = twitterString;
				            	}
				            }
				            catch (Exception e) {
				            }
				            
				            // A new wrapper is created on every post with this call's key and
				            // secret. The outcome is reported asynchronously to m_twitterlistener,
				            // while the result "1" is returned immediately.
				            TwitterWrapper.CreateInstance(setKey, setSecret, m_activity, m_twitterlistener);
				            TwitterWrapper.instance.Publish(twitterMsg);
				            
				            m_callResult = "1";
						} break;
						case SYSPROMPT_OPEN_TO_BROWSER:
						{
							
				         	 if( !m_msg.startsWith("http://") &&  !m_msg.startsWith("https://"))
				         	 {
				         	 m_msg = "http://" + m_msg;
				         	 }

				         	 Uri uri = Uri.parse(m_msg);
				         	 Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
					         // If no app can open the address, the exception is ignored and "0" is
					         // still returned.
					         try{		                    
					        		m_activity.startActivity(openBrowser);
					                           
				            } catch (ActivityNotFoundException exception) {
				            }
					         m_callResult = "0";
						} break;
						case SYSPROMPT_OPEN_EMAIL:
						{
							// Payload is address|subject suffix. The subject is the localized
							// inquiry text, a space, and the suffix, and it is encoded with
							// Uri.encode so it can sit in the mailto query.
							String[] params = m_msg.split("\\|");
							String emailAdd = params[0];
							
							String subject = m_activity.getString(R.string.email_inquiry) + " " + params[1] ;

						    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" +emailAdd+ "?subject=" + Uri.encode(subject)));

							try {
							       m_activity.startActivity(Intent.createChooser(sendIntent, "Choose an email client from..."));
							}
							catch(ActivityNotFoundException e)
							{
							}
							 m_callResult = "0";
						} break;
						
						case FACEBOOK_RANK:
						{
							String postParts[] = m_msg.split("\\|", 3);
							
							m_callResult = GaiaCF.getInstance().getFBScoresRank(postParts[0]);
						} break;
							
						case FACEBOOK_POST:
						{
							// Field layout: 0 and 3 and 4 are passed straight to postFacebook; 1
							// is the caption resource name and 2 its single argument; 5 is the
							// message resource name; 6 onward are message format arguments. At
							// least six parts are required.
							String[] postParts = m_msg.split("\\|");
							
	            		
							String messageId = postParts[5].trim();
							String captionId = postParts[1].trim();
		        		
		            		String[] messageArgs = null;

		            		// For "a|cap|Bob|x|y|msg|3|5" the message arguments are ["3","5"].
		            		// Each one that names a string resource is first replaced by that
		            		// resource's text.
		            		if (postParts.length > 6) {
		            			messageArgs = new String[postParts.length - 6];
		            	
		            			for (int i=0; i < messageArgs.length; i++) {
		            		
		            				messageArgs[i] = postParts[i+6];
		            		
		            				if (getJavaString(messageArgs[i]) != null) {
		            					messageArgs[i] = getJavaString(messageArgs[i]);
		            				}
		            			}
		            		}

		            		// The caption argument is localized the same way when it names a
		            		// resource.
		            		String captionArg = postParts[2];
		            		if( getJavaString(captionArg) != null ) {
		            			captionArg = getJavaString(captionArg);
		            		}

		            		String message = "";
		            		String caption = "";

		            		// A failed message format leaves message empty; the caption is built
		            		// independently in the next block.
		            		try {
		            			String format = getJavaString(messageId);
		            			
							 
		            			if (messageArgs != null) {
		            				message = String.format(format, (Object[]) messageArgs);
		            			}
		            			else {
		            				message = format;
		            			}
		            		}

		                	catch (Exception e) {
		                	}
		                	
		                	try {
		            			String format = getJavaString(captionId);
		            			
						 
		            			if (captionArg != null) {
		            				caption = String.format(format, captionArg);
		            			}
		            			else {
		            				caption = format;
		            			}
		            		}

		                	catch (Exception e) {
		                	}
		                	
		                	m_callResult = SnsCF.getInstance().postFacebook(postParts[0], caption, message, postParts[3], postParts[4]);
						} break;
						
						case FACEBOOK_LOGIN_STATUS:
						{
							//Login/out checking
							m_callResult = SnsCF.getInstance().getFacebookLoginStatus();
						} break;
						case FACEBOOK_SILENT_LOGIN:
						{					
							//Login/out checking
							m_callResult = SnsCF.getInstance().getFacebookLoginStatus();
						} break;
						case FACEBOOK_LOGIN:
						{
							// Clears the stored login status first, so the poll below waits for
							// this attempt's outcome rather than an older one.
							m_activity.resetLoginStatus();
							m_callResult = SnsCF.getInstance().loginFacebook();
							if(callbacksMap.containsKey(String.valueOf(FACEBOOK_LOGIN)))
							{
								// Only started when a callback is registered for this type. The
								// thread polls the status until it is non-zero. On 1 it passes the
								// registered callback to nativeCall; on 2 it passes "-40". Each
								// delivery waits 100 ms first. The synchronous result from
								// loginFacebook is returned meanwhile.
								Thread postThread = new Thread(new Runnable() {
									public void run() {
										int status = 0;
										// Poll the login status until it leaves 0
										while(status == 0){
											status = Integer.parseInt(SnsCF.getInstance().getFacebookLoginStatus());
											if(status == 1){ //1 = success, 2 = fail
												try{
													Thread.sleep(100);
													SDLActivity.nativeCall(String.valueOf(FACEBOOK_LOGIN), callbacksMap.get(String.valueOf(FACEBOOK_LOGIN)));
												}catch(InterruptedException e){}
											}else if(status == 2){
												try{
													Thread.sleep(100);
													String FACEBOOK_LOGIN_FAILED = "-40";
													SDLActivity.nativeCall(String.valueOf(FACEBOOK_LOGIN), FACEBOOK_LOGIN_FAILED);
												}catch(InterruptedException e){}
											}
										}
									}
								});postThread.start();
							}
							
						} break;
						
						case GET_FACEBOOK_ID:
						{
							m_callResult = m_activity.facebookID();
						} break;
						
						case GET_FACEBOOK_NAME:
						{
							m_callResult = m_activity.facebookName();
						} break;
						
						case SYSPROMPT_GAIA_GET_LOGIN_DAYS:
						// Both codes return the same value, getLoginInfo() converted to a string.
						case SYSPROMPT_GAIA_GET_LAST_LOGIN:
						{
							m_callResult = String.valueOf(GaiaCF.getInstance().getLoginInfo());
						} break;
						
						case SYSPROMPT_GAIA_GET_DAILY_REWARD_LIST:
						{
							m_callResult = GaiaCF.getInstance().getRewardsList(m_msg);
						} break;
						
						case GAIA_GET_ACHIEVEMENTS:
						{
							m_callResult = GaiaCF.getInstance().getAchievement(m_msg);
						}break;
						
						case SYSPROMPT_GC_POSTACHIEVEMENT:
						{
							m_callResult = GaiaCF.getInstance().setAchievement(m_msg);
						}break;
						
						case GAIA_GET_KEY:
						{
							m_callResult = GaiaCF.getInstance().getGaiakey(m_msg);
						} break;
						
						case FACEBOOK_LOGOUT:
						{
							// Logs out of the session manager before SnsCF, and SnsCF's return
							// value becomes the result.
							SNSManager.getInstance().logout();
							m_callResult = SnsCF.getInstance().logoutFacebook();
						} break;
							
						case FACEBOOK_GET_INVITABLES:
						{
							// This case stores no result on the UI thread. m_callResult stays
							// "-99" until the background thread sets it, so the native caller
							// waits for the fetch. The dialog hide is posted after the result is
							// stored.
							progressDialog.show();
							
							Thread postThread = new Thread(new Runnable() {
								public void run() {
									m_callResult = GaiaCF.getInstance().getInvitableList(m_msg);
									
									((Activity)EVEActivity.getContext()).runOnUiThread(new Runnable() {
										public void run() {
											progressDialog.hide();
										}
									});
								}
							});
							
							postThread.start();
						} break;
						
						case FACEBOOK_INVITE:
						{
							// Splits at the first pipe only, so the second argument may contain
							// pipes. The empty result returns at once.
							String[] postParts = m_msg.split("\\|", 2);
							SnsCF.getInstance().inviteToFB(postParts[0], postParts[1]);
							
							m_callResult = "";
						} break;
							
						case SAVE_DATA_TO_CLOUD:
						{							
							// Until saveToCloud returns, the caller sees "-99" and keeps waiting.
							// Afterwards the callback registered for this code, or null if none,
							// is passed to nativeCall from the background thread.
							Thread postThread = new Thread(new Runnable() {
								public void run() {
									m_callResult = GaiaCF.getInstance().saveToCloud(m_msg);
									
									SDLActivity.nativeCall(String.valueOf(SAVE_DATA_TO_CLOUD), callbacksMap.get(String.valueOf(SAVE_DATA_TO_CLOUD)));
									
								}
							});
							postThread.start();
						
							
						} break;
						
						case DOWNLOAD_DATA_FROM_CLOUD:
						{
							progressDialog.show();
							
							// Stores the download result, posts the dialog hide, then notifies
							// native code through the callback registered for this code.
							Thread postThread = new Thread(new Runnable() {
								public void run() {
									m_callResult = GaiaCF.getInstance().downloadFromCloud();
									
									((Activity)EVEActivity.getContext()).runOnUiThread(new Runnable() {
										public void run() {
											progressDialog.hide();
									    
										}
									});
									
									SDLActivity.nativeCall(String.valueOf(DOWNLOAD_DATA_FROM_CLOUD), callbacksMap.get(String.valueOf(DOWNLOAD_DATA_FROM_CLOUD)));
									
								}
							});
							
							postThread.start();
							
						} break;
						
						case NEWS_CHECK:
						{
							m_callResult = GaiaCF.getInstance().checkNewsUpdate();
						} break;
						
						case UPDATE_DOWNLOAD:
						{
							String[] params = m_msg.split("\\|");

							boolean clear = false;
							// Only "1", compared without regard to case, requests clearing; any
							// other second field means false. A payload without a pipe has no
							// params[1].
							if (params[1].equalsIgnoreCase("1")){
								clear = true;
							}
							DownloadableContentCF.getInstance().download_DLC_Pack(params[0], clear);
							m_callResult = "1";
						} break;
						
						case UPDATE_CHECK:
						{
							// The result is stored first; then the callback registered for
							// UPDATE_CHECK is passed to nativeCall on the UI thread.
							m_callResult = GaiaCF.getInstance().checkDLCUpdate(m_msg);
							SDLActivity.nativeCall(String.valueOf(UPDATE_CHECK), callbacksMap.get(String.valueOf(UPDATE_CHECK)));
						} break;
						
						case UPDATE_GET_URL:
						{
							m_callResult = GaiaCF.getInstance().getDLCUrl(m_msg);
							SDLActivity.nativeCall(String.valueOf(UPDATE_GET_URL), callbacksMap.get(String.valueOf(UPDATE_GET_URL)));
						} break;
						
						case UPDATE_GET_DESCRIPTION:
						{
							m_callResult = GaiaCF.getInstance().getUpdateDescription(m_msg);
						} break;
						
						case UPDATE_GET_XML:
						{
							m_callResult = DownloadableContentCF.getInstance().get_DLC_xml();
						} break;
						
						case CHECK_INTERNET_STATUS:
						{
							// Returned as the string "true" or "false".
							m_callResult = String.valueOf(m_activity.isNetworkAvailable()); 
						} break;
						
						
						//IAP Cloud features 1.5
						case GAIA_IAP_UPDATE_ITEMLIST:
						{
							m_callResult = GaiaCF.getInstance().iapGetItemList(m_msg);
						} 
						break;
						
						case GAIA_IAP_BUY_ITEM:
						{
							// Needs three pipe-separated parts; any parts after the third are
							// ignored.
							String[] param = m_msg.split("\\|");							
							m_callResult = GaiaCF.getInstance().iapBuyItem(param[0], param[1], param[2]);
						} 
						break;
						case GAIA_IAP_SELL_ITEM:
						{
							m_callResult = GaiaCF.getInstance().iapSellItem(m_msg);
						} 
						break;

						case ANDROID_CALLBACK_HANDLER:
						{
							// m_msg = callback handle | callback function.
							// a later registration for the same handle replaces the earlier one.
							String[] params = m_msg.split("\\|", 2);
							String handle = null;
							String callbackFunc = null;
							if (params.length > 1) {
								handle = params[0];
								callbackFunc = params[1];
							}
							callbacksMap.put(handle, callbackFunc);
							m_callResult = "";
						} break;
						
						case SYSPROMPT_GAIA_LINK_EMAIL:
						{
							// Splits at the first two colons into three arguments; the third keeps
							// any further colons.
							String[] params = m_msg.split(":", 3);
							m_callResult = GaiaCF.getInstance().linkEmailToGaiaAccount(params[0], params[1], params[2]);
						} break;
						
						case SYSPROMPT_GAIA_UPDATE_EMAIL:
						{
							String[] params = m_msg.split(":", 3);
							m_callResult = GaiaCF.getInstance().updateEmailFromGaiaAccount(params[0], params[1], params[2]);
						} break;
						
						case FACEBOOK_CHECK_LINK:
						{
							// Needs a pipe; the second part keeps any later pipes.
							String[] postParts = m_msg.split("\\|", 2);
							m_callResult = GaiaCF.getInstance().checkFacebookLink(postParts[0], postParts[1]);
						} break;
						
						case LINK_GAIA_TO_FB:
						{
							// Only the text before the first colon comes from the payload. The id,
							// token and name come from the current SnsCF session.
							String[] loginParts = m_msg.split(":", 2);
							
							m_callResult = GaiaCF.getInstance().linkGaiaToFacebook(loginParts[0], SnsCF.getInstance().getFacebookID(), SnsCF.getInstance().getFacebookToken(), SnsCF.getInstance().getFacebookName());
						} break;
						
						
						case FACEBOOK_GET_FRIENDS:
						{
							m_callResult = GaiaCF.getInstance().getFBFriendList(m_msg);
						} break;
							
						case GET_FB_FRIENDS_SCORES:
						{
							progressDialog.show();
							
							// Same pattern as the invitables case: the native caller stays blocked
							// until the background thread stores the score list. Only the first
							// pipe-separated part is used.
							Thread postThread = new Thread(new Runnable() {
								public void run() {
									
									String[] postParts = m_msg.split("\\|", 3);
									
									m_callResult = GaiaCF.getInstance().getFBFriendsScoreList(postParts[0]);
									
									((Activity)EVEActivity.getContext()).runOnUiThread(new Runnable() {
										public void run() {
											progressDialog.hide();
									    
										}
									});
									
								}
							});
							
							postThread.start();
						} break;
						
						case FACEBOOK_GLOBAL_SCORES:
						{
							m_callResult = GaiaCF.getInstance().getGlobalScores(m_msg);
						} break;
							
						case SYSPROMPT_CONTACT_US:
						{
							String[] postParts = m_msg.split("\\|", 3);
							m_callResult = GaiaCF.getInstance().sendEmail(postParts[0], postParts[1], postParts[2]);
						} break;
							
						case SYSPROMPT_RATE_US:
						{
							m_callResult = GaiaCF.getInstance().launchRating(); 
						} break;
						
						case FACEBOOK_GET_USER_PIC:
						{
							String userID = SnsCF.getInstance().getFacebookID();
							// Builds the profile-picture address from the current Facebook id; no
							// network request is made here.
							m_callResult = "https://graph.facebook.com/"+userID+"/picture";
						} break;
						
						case PROGRESS_DIALOG_SHOW:
						{
							
							// Replaces the shared dialog. The other cases show and hide whichever
							// instance the field holds afterwards. This new one keeps the default
							// cancelable setting, unlike the one built in the constructor.
							progressDialog = new ProgressDialog(EVEActivity.getContext());
							
							progressDialog.show();
							
							m_callResult = "0";
						} break;
						
						case PROGRESS_DIALOG_DISMISS:
						{
							
							// Dismisses whichever dialog the field currently holds.
							progressDialog.dismiss();
							
							m_callResult = "0";
						} break;

						case SYSPROMPT_TAPJOY_BANNER_ADS_SHOW:
						{
							// The four ad cases only forward to the wrapper and return "0" without
							// waiting for the ad to finish.
							TapjoyAdsWrapper.getInstance().showBannerAds();
							m_callResult = "0";
						} break;
						case SYSPROMPT_TAPJOY_BANNER_ADS_CLOSE:
						{
							TapjoyAdsWrapper.getInstance().closeBannerAds();
							m_callResult = "0";
						} break;
						case SYSPROMPT_TAPJOY_VIDEO_ADS_SHOW:
						{
							TapjoyAdsWrapper.getInstance().showVideoAds();
							m_callResult = "0";
						} break;
						case SYSPROMPT_TAPJOY_OFFER_WALL_SHOW:
						{
							TapjoyAdsWrapper.getInstance().showOfferWall();
							m_callResult = "0";
						} break;

						case VIBRATE_FUNCTION:
						{
							m_callResult = "0";
							// The vibrator service is looked up again on each call and vibrates
							// for 500 ms.
							m_vibrator =
									(Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
									m_vibrator.vibrate(500);
							
						} break;
						case SLEEP_FUNCTION_ON:
						{
							// Clearing keep-screen-on lets the device sleep. SLEEP_FUNCTION_OFF
							// sets the flag and keeps the screen awake.
							m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							
							m_callResult = "0";
						} break;
						case SLEEP_FUNCTION_OFF:
						{
							m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							
							m_callResult = "0";
						} break;
						default:
						{
							// Unknown or unhandled types still need a non-pending value, or the
							// wait loop below would never end.
							m_callResult = "0";
						} break;
					}
				}
			});

			// Block until the UI-thread handler has produced a result
			do
			{
				// Polls every 100 ms, so even an immediate result is returned after at least one
				// sleep. An interrupt is ignored and polling continues.
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}
			while (m_callResult.contentEquals("-99"));

			// Returns whatever the UI-thread case, background thread or button handler stored
			// last.
			return m_callResult;

		}
	}


	/**
	 * A sent or cancelled tweet has its own toast; every other event shows the error toast.
	 */
	private TwitterWrapper.TwitterListener m_twitterlistener = new TwitterWrapper.TwitterListener()
	{
		// The event is posted to the UI thread because toasts must be created on a looper thread,
		// and this listener may be called from any thread.
		public void OnTwitterEvent(final int p_eventId)
		{
			m_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					switch (p_eventId)
					{
						case TwitterWrapper.TWITTER_SUCCESS:
						{
							Toast.makeText(m_activity, R.string.sys_twt_sent, Toast.LENGTH_LONG).show();
						} break;

						case TwitterWrapper.TWITTER_POST_CANCELLED:
						{
							Toast.makeText(m_activity, R.string.sys_twt_cancel, Toast.LENGTH_LONG).show();
						} break;

						default:
						{
							Toast.makeText(m_activity, R.string.sys_twt_err, Toast.LENGTH_LONG).show();
						} break;
					}
				}
			});
		}
	};


}
