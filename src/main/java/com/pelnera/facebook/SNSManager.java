/*
 * Wraps the Facebook Android SDK session model in one shared manager that a host SNSInterface
 * drives: it opens or restores the active Session, asks for read and publish permissions, and
 * shows share, feed and app-request dialogs. Outcomes go back through the SNSInterface kept in
 * _base, so snsManagerInit, openSession, postMessage or checkLoginStatus must set it before any
 * call that uses getActivity() or a callback. Session status changes arrive through SNSCallback in
 * onSessionStateChange, which reports login, logout or failure and replays a post saved in
 * pendingAction and pendingMessage once the session opens. The static user_ID, profileName and
 * token hold the last user fetched by loginSuccess or gaiaConnect.
 */
package com.pelnera.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.internals.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSManager
{
	/**
	 * Static and shared with every caller; set only in the /me callbacks of loginSuccess and
	 * gaiaConnect, so they stay empty until one of those requests completes, and FacebookLogOut
	 * does not reset them.
	 */
	public static String user_ID = "";
	public static String profileName = "";
	public static String token = "";
	/**
	 * Result codes handed to the interface's inviteStatus and postStatus.
	 */
	public enum FbDialogStatus { SUCCESS, FAILED, CANCELLED}
	public enum SessionType { SNS_FACEBOOK, SNS_TWITTER }
	/**
	 * The action waiting for a session or publish permission; publishFBAction and
	 * onSessionStateChange act only on FB_POST_STATUS_UPDATE, and every other value takes their
	 * default branch.
	 */
	public enum SNSAction
	{
	    NONE,
	    FB_POST_STATUS_UPDATE,
	    FB_POST_PHOTO,
	    FB_LOGOUT
	}
	/**
	 * Created lazily by getInstance; the constructor also assigns it.
	 */
	private static SNSManager _instance = null;
	/**
	 * The host interface; every method that calls getActivity() or reports a result dereferences
	 * it, so it must be set first.
	 */
	private SNSInterface _base = null;

	// FB IMPLEMENTATION
	private SessionDefaultAudience fbDefaultAudience = SessionDefaultAudience.FRIENDS;
	/**
	 * Read permissions for the open request; starts empty and gains "user_friends" each time
	 * openFacebookSession opens a session, and publishFBAction copies it when asking for publish
	 * rights.
	 */
	private List<String> fbPermissions;
	/**
	 * Read permissions that listFriends checks against the session, seeded here with two entries.
	 */
	private List<String> fbPermissionsR;
	/**
	 * NONE means onSessionStateChange has nothing to replay after the session opens.
	 */
	private SNSAction pendingAction;
	private String pendingMessage;

	private SNSManager()
	{
		_instance = this;
		fbPermissionsR = new ArrayList<String>();
		fbPermissionsR.add("read_friendlists");
		fbPermissionsR.add("user_friends");
		fbPermissions = new ArrayList<String>();
		this.pendingAction = SNSAction.NONE;
	}
	
	/**
	 * Returns the same instance on every call after the first.
	 */
	public static SNSManager getInstance()
	{
		Log.d("evesocial", "returning instance of sns handler");
		if(_instance == null)
		{
			_instance = new SNSManager();
		}
		return _instance;
	}
	
	/**
	 * Stores the interface first because openFacebookSession needs its activity; for SNS_TWITTER
	 * only the interface is stored.
	 */
	public void openSession(SessionType sessionType, SNSInterface base)
	{
		Log.d("SNSManager", "Opening SNS Session");
		_base = base;
		switch(sessionType)
		{
			case SNS_FACEBOOK:
			{
				openFacebookSession();
			}
				break;

			default:
				break;
		}
	}
	
	/**
	 * Sets the interface without touching any session, for callers that only need dialogs or
	 * status checks.
	 */
	public void snsManagerInit(SNSInterface base)
	{
		_base = base;
	}
	
	public void logout()
	{
		FacebookLogOut();
	}
	
	public void postMessage(SessionType sessionType, String message, SNSInterface base)
	{
		Log.d("SNSManager", "posting message " + message);
		_base = base;
		switch(sessionType)
    	{
    		case SNS_FACEBOOK:
    		{
    			publishFBAction(SNSAction.FB_POST_STATUS_UPDATE, message);
    		}
    			break;
    		default:
    			break;
    	}
	}
	
	////////////////////////////// FB IMPLEMENTATION //////////////////////////////

	private boolean hasFBPublishPermission()
	{
	    Session session = Session.getActiveSession();
	    // True only when an active session exists and its granted permissions include publishing.
	    return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Three paths: with publish rights the share dialog shows at once; with a session but no
	 * rights the action is saved and publish rights are requested; with no session the action is
	 * saved and a session is opened. In the last two, onSessionStateChange replays the saved post
	 * when the session reports OPENED or OPENED_TOKEN_UPDATED.
	 */
	private void publishFBAction(SNSAction action, String message)
	{
		Log.d("evesocial", "publishing fb action");
    	Session session = Session.getActiveSession();
    	Log.d("evesocial", "fetched active session " + session);
    	if (session != null)
    	{
    		Log.d("evesocial", "using active session");
    		this.pendingAction = action;
    		this.pendingMessage = message;
    		if (hasFBPublishPermission())
    		{
    			Log.d("evesocial", "we have publish permissions, continue posting");
	            // We can do the action right away.
	            switch(pendingAction)
	            {
	            	case FB_POST_STATUS_UPDATE:
	            		// The share dialog is shown only when the device can present it; otherwise
	            		// nothing is posted and no status reaches the interface.
	            		if (FacebookDialog.canPresentShareDialog(_base.getActivity(),
	                            FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
	            		{
	            		     FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(_base.getActivity());
	            		     builder.setName("Post Status");
	            		     builder.setDescription(message);
	            		     builder.setLink("https://www.facebook.com/games/?app_id=" + Settings.getApplicationId());
	            		     FacebookDialog shareDialog = builder.build();
	            		     shareDialog.present();
	            		 }
	            		break;
	    			default:
                		break;
	    		}
	            // The action is done, so a later session event does not post it again.
	            pendingAction = SNSAction.NONE;
	        } 
    		else
    		{
    			Log.d("evesocial", "no posting permissions. request one first");
	            // fbPermissions is shared with openFacebookSession, whose read requests must not
	            // hold "publish_actions", so the publish request gets its own copy.
	            List<String> publishPermissions = new ArrayList<String>(fbPermissions);
	            if(!publishPermissions.contains("publish_actions"))
	            {
	            	publishPermissions.add("publish_actions");
	            }
	            // The grant or refusal arrives through the session's status callback, which is
	            // SNSCallback for sessions opened in this class.
	            session.requestNewPublishPermissions(
	                    new Session.NewPermissionsRequest(_base.getActivity(), publishPermissions));
	        }
	    } 
    	else
    	{
    		Log.d("evesocial", "session is null");
        	// Opening a session will store the pending action, which will be completed in the callback
        	this.pendingAction = action;
        	this.pendingMessage = message;
    		openFacebookSession();
    	}
	}
	//Launching facebook request dialog box
    public void sendRequestDialog(String friendList, String message)
	{
		// Create the request dialog builder. Set up a callback that will capture results.
		Bundle params = new Bundle();
		// The dialog uses whatever session is active when it is built; friendList goes into "to"
		// exactly as given.
		params.putString("method", "apprequests");
		params.putString("message", message);
		params.putString("to", friendList);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(_base.getActivity(), Session.getActiveSession(), params))
		.setOnCompleteListener(new WebDialog.OnCompleteListener()
		{
		    @Override
		    public void onComplete(Bundle values, FacebookException error)
		    {
		        //handle response
		        if (error != null)
		        {
		            // A user cancel maps to CANCELLED and any other SDK error to FAILED.
		            if (error instanceof FacebookOperationCanceledException)
					{
		            	Log.d("evesocial", "facebook error");
		            	_base.inviteStatus(FbDialogStatus.CANCELLED);
		            }
		            else
					{
		            	Log.d("evesocial", "not facebook error");
		            	_base.inviteStatus(FbDialogStatus.FAILED);
		            }
		        } 
		        else
		        {
		            // A returned "request" id marks the request as sent; without it the result is
		            // FAILED even though no error was raised.
		            final String requestId = values.getString("request");
		            Log.d("SNSManager","SNSManager::sendRequestDialog(), values="+values.toString());
		            if (requestId != null)
		            {
		            	Log.d("evesocial", "success");
		            	_base.inviteStatus(FbDialogStatus.SUCCESS);
		            	String x, xs = "";
		            	int i = 0;
		            	// Reads to[0], to[1], … until a key is missing and joins the ids with
		            	// commas; with to[0]="11" and to[1]="22" the list is "11,22", and with no
		            	// such keys it is "". SUCCESS is reported before the list.
		            	while(true)
		            	{
		            		String s = "to["+i+"]";
		            		x = values.getString(s);
		            		if (x == null) break;
		            		if (i>0) xs += ",";
		            		xs += x;
		            		i++;
		            		Log.d("SNSManager","SNSManager::sendRequestDialog(), x="+xs);
		            	}
		            	_base.listInvitedSuccess(xs);
		            }
		            else
		            {
		            	Log.d("evesocial", "failed");
		            	_base.inviteStatus(FbDialogStatus.FAILED);
		            }
		            
		        }   
		    }
		})
		.build();
		requestsDialog.setCanceledOnTouchOutside(false);
		requestsDialog.show();
	}
    /**
     * Starts a read-permission request when any listed permission is missing, then in the same
     * call sends the invitable_friends request without waiting for that grant; when the session is
     * not open nothing is reported to the interface.
     */
    public void listFriends()
    {
    	Session session = Session.getActiveSession();
    	// These three adds run on every call and fbPermissionsR is never cleared, so the list
    	// collects repeats; they are asked for only while the session lacks one of them.
    	fbPermissionsR.add("read_friendlists");
        fbPermissionsR.add("user_friends");
		fbPermissionsR.add("friends_games_activity");

        if (session != null && session.isOpened() && !session.getPermissions().containsAll(fbPermissionsR))
        	session.requestNewReadPermissions(new Session.NewPermissionsRequest(_base.getActivity(), fbPermissionsR));
    	if (session != null && session.isOpened()) 
		{
			new Request(session, "me/invitable_friends", null, HttpMethod.GET,
					new Request.Callback() {
						public void onCompleted(Response response) 
						{
							StringBuilder dataXML = new StringBuilder();
							dataXML.append("<invitables>");
							try
							{
								// Any JSON error stops the loop, but the markup built so far is
								// still closed and sent; if the second friend has no "picture",
								// the output holds only the first user.
								JSONObject response1 = new JSONObject(response.getRawResponse());
								JSONArray jarray = response1.getJSONArray("data");
								Log.d("evesocial", "size:" + jarray.length());
								for (int i=0; i < jarray.length(); i++)
								{
									JSONObject friend = jarray.getJSONObject(i);
									// A missing picture object throws to the outer catch and ends
									// the list, whereas a missing url only leaves pictureURL
									// empty.
									JSONObject pictureData = friend.getJSONObject("picture").getJSONObject("data");
									String name = friend.getString("name");
									String id = friend.getString("id");

									String pictureURL = "";
									try
									{
										pictureURL = pictureData.getString("url");
									} catch (JSONException e)
									{
										Log.e("gaia", "JSON parsing exception");
									}
									// The name is escaped, so a quote or '<' in it leaves the
									// markup the interface receives intact.
									dataXML.append("<user name=\""+TextUtils.htmlEncode(name)+"\">");
									dataXML.append("<invitetoken>"+id+"</invitetoken>");
									dataXML.append("<imageurl>"+pictureURL+"</imageurl>");
									dataXML.append("</user>");
								}
							} catch (JSONException e)
							{
								Log.d("evesocial", e.getMessage());
							} catch (Exception e)
							{
								Log.d("evesocial", "-> " + e.toString());
							}
							dataXML.append("</invitables>");
							// Runs even after an exception, so the interface always gets at least
							// "<invitables></invitables>" once a response arrives.
							testFBFriendsSuccess(dataXML.toString());

						}
					}
					).executeAsync();
		}
	}
	
	/**
	 * Passes the user's invitable friends list to the interface.
	 */
	private void testFBFriendsSuccess(String invitables){
		_base.listInvitesSuccess(invitables);
	}
	
    ////////////////////////////////////// GET USER DETAILS ///////////////////////////////////////////
	public void getUserDetails(String userid)
	{
		// Sends the picture request with redirect off so the reply is JSON rather than the image;
		// the result is only logged and never reaches the interface.
		Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) 
		{
        	Bundle params = new Bundle();
        	params.putBoolean("redirect", false);
        	params.putString("height", "200");
        	params.putString("type", "normal");
        	params.putString("width", "200");
            new Request(session, "/"+ userid+"/picture",
				params, HttpMethod.GET,
				new Request.Callback() {
					public void onCompleted(Response response)
					{
						String message = response.toString();
						Log.d("evesocial", message);
					}
				}).executeAsync();
		}
	}
    /////////////////////// POST FEED STATUS /////////////////////
    public void postFB(String name, String caption, String description, String link, String picturelink)
    {
    	// Only the picture is optional; the other values are put into the Bundle as given, null
    	// included.
    	Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("link", link);
        if (picturelink != null)
        	params.putString("picture", picturelink);
        
        WebDialog feedDialog = (
            new WebDialog.FeedDialogBuilder(_base.getActivity(),
                Session.getActiveSession(),
                params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                public void onComplete(Bundle values,
                    FacebookException error) 
                {
                    if (error == null) 
                    {
                        // When the story is posted, report success
                        final String postId = values.getString("post_id");
                        // A post_id marks a published story; a reply without one is treated as
                        // FAILED.
                        if (postId != null)
                        {
                        	Log.d("evesocial", "success");
                        	_base.postStatus(FbDialogStatus.SUCCESS);
                        } 
                        else 
                        {
                        	Log.d("evesocial", "failed");
                        	_base.postStatus(FbDialogStatus.FAILED);
                        }
                    } 
                    else if (error instanceof FacebookOperationCanceledException) 
                    {
                    	Log.d("evesocial", "cancelled");
                    	_base.postStatus(FbDialogStatus.CANCELLED);
                    }
                    else 
                    {
                    	Log.d("evesocial", "exception");
                    	_base.postStatus(FbDialogStatus.FAILED);
                    }
                }

            })
            .build();
        feedDialog.show();
    }
    ///////////////////////// CHECKS IF THE USER IS ALREADY LOGGED IN //////////////////////////

	public void checkLoginStatus(Bundle savedInstanceState)
	{
	    // Now check for an active session.

	    Session session = Session.getActiveSession();
	    // Restores the session from saved state if possible, else creates one, makes it active,
	    // and opens it without UI when a cached token was loaded. The open check below runs
	    // straight after openForRead starts, while SNSCallback reports later state changes.
	    if (session == null)
	    {
	    	if (savedInstanceState != null)
	    	{
	            session = Session.restoreSession(_base.getActivity(), null, new SNSCallback(), savedInstanceState);
	        }
	        if (session == null) 
	        {
	            session = new Session(_base.getActivity());
	        }
	        Session.setActiveSession(session);
	        // CREATED_TOKEN_LOADED means a cached token exists, so the session can be opened
	        // without showing a login screen.
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
	        {
	            session.openForRead(new Session.OpenRequest(_base.getActivity()).setCallback(new SNSCallback()));
	        }
	    }
    	// An open session leads to a /me fetch and loginSuccess on the interface; anything else is
    	// reported as logged out.
    	if (session !=null && session.isOpened()) 
    	{
    		Log.d("evesocial", "EXISTING");
			loginSuccess();
		}
    	else
    	{
    		Log.d("evesocial", "LOGGED OUT");
    		logoutSuccess();
    	}
	}
	
	/**
	 * Routes every status change of the sessions it is attached to into onSessionStateChange.
	 */
	private class SNSCallback implements Session.StatusCallback
	{    
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			onSessionStateChange(session, state, exception);
		}
	}
	
    /**
     * An existing session that is neither open nor closed is opened for reading with web login,
     * FRIENDS audience and fbPermissions; an open or closed one is replaced through
     * openActiveSession, which may show login UI; with no session a new one is built for the
     * configured app id, made active and opened the same way as the first case.
     */
    private void openFacebookSession()
    {
    	Session session = Session.getActiveSession();
	    if (session != null)
	    {	
	    	if (!session.isOpened() && !session.isClosed()) 
	    	{
	    		Session.OpenRequest openRequest = new Session.OpenRequest(_base.getActivity());
	    		// SUPPRESS_SSO makes the login use the web dialog rather than the installed
	    		// Facebook app.
	    		openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
	    		openRequest.setDefaultAudience(fbDefaultAudience);
	    		openRequest.setCallback(new SNSCallback());
	    		fbPermissions.add("user_friends");
	    		openRequest.setPermissions(fbPermissions);
	            session.openForRead(openRequest);
	        }
	    	else
	    	{
	    		Log.d("evesocial", "openActiveSession");
	    		Session.openActiveSession(_base.getActivity(), true, new SNSCallback());
	    	}
	    } 
	    else 
	    {
	    	Session ss = new Session.Builder(_base.getActivity()).setApplicationId(Settings.getApplicationId()).build();
	    	Session.setActiveSession(ss); 
	    	if (!ss.isOpened() && !ss.isClosed())
	    	{	
	    		Session.OpenRequest openRequest = new Session.OpenRequest(_base.getActivity());
	    		openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
	    		openRequest.setDefaultAudience(fbDefaultAudience);
	    		openRequest.setCallback(new SNSCallback());
	    		fbPermissions.add("user_friends");
	    		openRequest.setPermissions(fbPermissions);
	            ss.openForRead(openRequest);
	    	}
	    }
    }
    
	/**
	 * Fetches the current user and reports id, name and token to the interface; the callback drops
	 * the reply if the active session changed meanwhile, and a null user reports nothing.
	 */
	public void loginSuccess()
	{
		Log.d("evesocial", "loginSuccess");
		final Session ss = Session.getActiveSession();
		if(ss != null && ss.isOpened())
		{
			Log.d("evesocial", "session open");
			Request request = Request.newMeRequest(ss, new Request.GraphUserCallback() 
			{
				public void onCompleted(GraphUser user, Response response) 
				{
					if (ss == Session.getActiveSession()) 
					{
						Log.d("evesocial", "1");
						if (user != null) 
						{
							user_ID = user.getId();
							profileName = user.getName();
							token = ss.getAccessToken();
							_base.loginSuccess(user_ID, profileName, token);
						}
					}
				}		
			});
			request.executeAsync();
		}
	}
    
    /**
     * By Java precedence the && binds first, so a FacebookAuthorizationException always leads to
     * loginFailed, while a cancel does only when an action is pending.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) 
    {
    	Log.d("evesocial", "session state changed " + state + " pending action " + this.pendingAction);
		if(this.pendingAction != SNSAction.NONE && exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)
		{
			Log.d("evesocial", "Permission not granted");
			loginFailed();
		}
		else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED)
		{
            Log.d("evesocial", "opened token updated " + pendingAction);
            SNSAction previousAction = pendingAction;
            loginSuccess();
            // After a publish grant, postMessage runs publishFBAction again, which now finds the
            // permission and shows the share dialog.
            switch(previousAction)
            {
            	case FB_POST_STATUS_UPDATE:
            	{
                    Log.d("evesocial", "resubmittig post");
            		// The post is retried with the message that started the action. Once it is
            		// posted, publishFBAction sets pendingAction back to NONE.
            		postMessage(SessionType.SNS_FACEBOOK, pendingMessage, _base);
            	}
            		break;
        		default:
            		break;
            }
		} 
		else if (state == SessionState.CLOSED) 
		{
			Log.d("evesocial", "logged out");
			logoutSuccess();
		}
		else if (state == SessionState.CLOSED_LOGIN_FAILED)
		{
			Log.d("evesocial", "login failed");
			loginCancelled();
		}
	}

    /**
     * Forwards the result of the login or permission activity to the session, which then fires
     * SNSCallback; gaiaConnect runs right after and fetches the user only if the session is
     * already open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        Session session = Session.getActiveSession();
		if (session != null) 
		{
			session.onActivityResult(_base.getActivity(), requestCode, resultCode, data);	
			
			//logic for Gaia login/user creation
            Gaia.initInstance(_base.getActivity());
            gaiaConnect();
		}
    }
	
    private void logoutSuccess()
    {
    	Log.d("evesocial", "logging out");
    	_base.logoutSuccess();
    }
    
    /**
     * An unclosed session has its token cleared, is closed and stops being active; for a closed
     * one a new session is made active only to clear the cached token, and it stays active. With
     * no session nothing happens.
     */
    public void FacebookLogOut()
    {
		Session session = Session.getActiveSession();
	    if (session != null)
	    {	
	    	Log.d("evesocial", "session is not null");
	    	if (!session.isClosed())
	    	{
	    		session.closeAndClearTokenInformation();
	    		session.close();
	    		Session.setActiveSession(null);
	    	}
	    	else
	    	{
	    		session = new Session(_base.getActivity());
	    		Session.setActiveSession(session);
	    		session.closeAndClearTokenInformation();
	    	}
	    }
    }
	
	/**
	 * Clears the token of an open session but leaves it as the active session.
	 */
	public void ResetCachedLogin()
	{
		Session session = Session.getActiveSession();
	    if (session != null) 
	    {	
	    	Log.d("evesocial", "session is not null");
	    	if (session.isOpened()) 
	    	{
	    		session.closeAndClearTokenInformation();
	    	}
	    }
	}
    
	private void loginFailed()
	{
    	Log.d("evesocial", "login failed");
		_base.loginFailed();
	}

	/**
	 * Clearing the active session makes later calls such as publishFBAction open a new session
	 * instead of reusing the failed one.
	 */
	private void loginCancelled()
	{
    	Log.d("evesocial", "login cancelled");
    	_base.fbLoginCancelled();
    	Session.setActiveSession(null);
	}

	public boolean isLoggedIn()
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
    	{
			return true;
		}
		return false;
	}

	/**
	 * Does the same /me fetch as loginSuccess and fills the static fields, but only logs them,
	 * with the token reduced to its length, and reports nothing to the interface.
	 */
	public void gaiaConnect()
	{
		final Session ss = Session.getActiveSession();
		if(ss != null && ss.isOpened())
		{
			Log.d("evesocial", "session open");
			Request request = Request.newMeRequest(ss, new Request.GraphUserCallback() 
			{
				public void onCompleted(GraphUser user, Response response) 
				{
					if (ss == Session.getActiveSession()) 
					{
						Log.d("evesocial", "1");
						if (user != null) 
						{
							user_ID = user.getId();
							profileName = user.getName();
							token = ss.getAccessToken();
							Log.d("evesocial", "\n USER_ID = " + user_ID);
							Log.d("evesocial", "\n PROFILENAME = " + profileName);
							Log.d("evesocial", "\n TOKEN = " + token.length());
						}
					}
				}		
			});
			request.executeAsync();
		}
		else 
		{
			Log.d("evesocial", "session is null");
		}
	}
	
	/**
	 * Both app-event calls need _base set, since they pass its activity.
	 */
	public void logActivateApp()
	{
		AppEventsLogger.activateApp(_base.getActivity());
	}

	public void deactivateApp()
	{
		AppEventsLogger.deactivateApp(_base.getActivity());
	}

	public static int postFBStatus(String message)
	{
		// The interface set before is handed on, so getActivity() and the callbacks keep working.
		// The return value is always 1.
		SNSManager.getInstance().postMessage(SessionType.SNS_FACEBOOK, message, SNSManager.getInstance()._base);
		return 1;
	}
}
