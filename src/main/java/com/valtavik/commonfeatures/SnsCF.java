/*
 * Gives native code string-returning Facebook operations on top of SNSManager and the running
 * SDLActivity. initInstance stores the activity, which must be both an SDLActivity and an
 * SNSInterface, and initialises SNSManager with it. The action methods return "" at once and leave
 * their outcome to the activity, while the getters read login state and profile data straight from
 * SDLActivity.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;

import com.pelnera.facebook.SNSInterface;
import com.pelnera.facebook.SNSManager;

import org.libsdl.app.SDLActivity;

public class SnsCF
{
	private static SnsCF g_instance;
	public static Activity g_activity = null;

	public SnsCF() {

	}

		// ---------------------------------------------------------
		// Name			: initInstance
		// Description	: Initialises facebook singleton instance.
		// ---------------------------------------------------------
	public static void initInstance(Activity p_activity)
	{
		if(p_activity == null)
		{
			throw new IllegalArgumentException("SNS Common Features: No activity defined for initialization.");
		}

		g_activity = p_activity;

		g_instance = new SnsCF();

		// The cast throws ClassCastException unless the activity implements SNSInterface.
		SNSManager.getInstance().snsManagerInit((SNSInterface)g_activity);
	}

		// ---------------------------------------------------------
		// Name			: getInstance
		// Description	: To access singleton instance.
		// ---------------------------------------------------------
	public static SnsCF getInstance() {
		return g_instance;
	}

	/* LOGIN */
	public String loginFacebook()
	{
		// A session is opened only when not yet logged in, so repeated calls while logged in do
		// nothing.
		if (((SDLActivity)g_activity).isLoggedInFacebook() == false) {
			SNSManager.getInstance().openSession(SNSManager.SessionType.SNS_FACEBOOK, (SNSInterface)g_activity);
		}
		return "";
	}

	/* LOGOUT */
	public String logoutFacebook()
	{
		if (((SDLActivity)g_activity).isLoggedInFacebook() == true) {
			SNSManager.getInstance().FacebookLogOut();
		}
		return "";
	}
	
	/* POST */
	public String postFacebook(String _shareName, String _caption, String _description, String _url, String _thumbnailUrl)
	{
		SNSManager.getInstance().postFB(_shareName, _caption, _description, _url, _thumbnailUrl);
		return "";
	}

	/* GET INVITABLE FRIENDLIST */
	public String getInvitableList()
	{
		return ((SDLActivity)g_activity).invitableFriendsList();
	}

	/* GET USER DETAILS */
	public String getFbUserDetails()
	{
		SNSManager.getInstance().getUserDetails(((SDLActivity)g_activity).facebookID());
		return "";
	}

	/* GET FACEBOOK LOGIN STATUS */
	public String getFacebookLoginStatus()
	{
		// Codes: "-1007" offline, "1" logged in, "2" login failed, "0" otherwise; the network
		// check comes first, so an offline user reads "-1007" even when logged in.
		if(!((SDLActivity)g_activity).isNetworkAvailable())
		{
			return "-1007";
		}

		if (((SDLActivity)g_activity).isLoggedInFacebook())
			return "1";
		else
			if (((SDLActivity)g_activity).isLoggingInFailed())
				return "2";
		return "0";
	}

	/*GET FB_ID, FB_NAME AND FB_TOKEN*/
	public String getFacebookID() {
		return (((SDLActivity)g_activity).facebookID());
	}

	public String getFacebookName() {
		return (((SDLActivity)g_activity).facebookName());
	}

	public String getFacebookToken() {
		return (((SDLActivity)g_activity).facebookToken());
	}

	public String inviteToFB(String p_friendList, String p_msg)
	{
		SNSManager.getInstance().sendRequestDialog(p_friendList, p_msg);
		return "";
	}
}
