/*
 * Hosts the game. onCreate builds a FrameLayout root, sets up the feature singletons and the
 * NativeHandler, then starts nativeInit on its own thread, and the lifecycle methods forward to
 * TrackerInstance and SNSManager. The activity stores itself in a static field so getContext works
 * from anywhere. It keeps static Gaia keys, and per-instance Facebook login state that the
 * SNSInterface callbacks write and the getters read. Dialog results go back to native code through
 * nativeCall as a string id plus the status enum's ordinal.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pelnera.facebook.SNSInterface;
import com.pelnera.facebook.SNSManager;
import com.pelnera.gaia.internals.WrapperUtils;
import com.valtavik.TrackerInstance;
import com.valtavik.commonfeatures.DownloadableContentCF;
import com.valtavik.commonfeatures.GaiaCF;
import com.valtavik.commonfeatures.SnsCF;
import com.valtavik.commonfeatures.TapjoyAdsWrapper;
import com.valtavik.eve.NativeHandler;

import jp.telrolix.snoopy.Detective.android.R;

/**
 * The game's SDL activity: it loads the game's native library, starts the SDL thread that runs
 * the game, sets up the common features the game calls through NativeHandler, and keeps the
 * Facebook and Gaia state that they read.
 */
public class SDLActivity extends Activity implements SNSInterface
{
	// Entry points of the game's native library
	public static native void nativeInit();
	public static native void nativeCall(String p_id, String p_data);

	static
	{
		// Runs when the class loads, so the library is in place before any native method above can
		// be called; without it those calls fail with UnsatisfiedLinkError.
		System.loadLibrary("main");
	}

	protected static SDLActivity mSingleton;
	protected static ViewGroup mLayout;
	protected static Thread mSDLThread;
	/** The handler whose onCallFromNative the game's native code calls. */
	public static NativeHandler mNativeHandler;

	private static String s_sessionKey = "";
	private static String s_gaiaKey = "";

	private String m_fbId = "";
	private String m_fbName = "";
	private String m_fbToken = "";
	private boolean m_fbLoggedIn = false;
	private boolean m_fbLoginFailed = false;
	private String m_fbInvitables = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stored before anything else so getContext returns this activity; getContext returns null
		// until onCreate has run.
		mSingleton = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mLayout = new FrameLayout(this);
		setContentView(mLayout);

		GaiaCF.initInstance(this);
		SnsCF.initInstance(this);
		DownloadableContentCF.initInstance(this);
		TapjoyAdsWrapper.initInstance(this);
		TrackerInstance.instantiate(getString(R.string.flurry_key), getString(R.string.playphone_app_key), this, Gravity.TOP | Gravity.LEFT);
		SNSManager.getInstance().checkLoginStatus(savedInstanceState);

		// Created before the SDL thread starts, so the native code begun by nativeInit can already
		// reach it.
		mNativeHandler = new NativeHandler();

		// nativeInit runs on its own named thread, which keeps the game's run off the UI thread
		// that the lifecycle callbacks use.
		mSDLThread = new Thread(new Runnable()
		{
			public void run()
			{
				nativeInit();
			}
		}, "SDLThread");
		mSDLThread.start();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		TrackerInstance.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TrackerInstance.onResume();
		SNSManager.getInstance().logActivateApp();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		TrackerInstance.onPause();
		SNSManager.getInstance().deactivateApp();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		TrackerInstance.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		TrackerInstance.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		SNSManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public static Context getContext()
	{
		return mSingleton;
	}

	public String appID()
	{
		return getString(R.string.gaia_app_id);
	}

	public boolean isNetworkAvailable()
	{
		return WrapperUtils.isNetworkConnected(this);
	}

	// --- Gaia keys ---

	public static void setSessionKey(String p_key)  { s_sessionKey = p_key; }
	public static String getSessionKey()            { return s_sessionKey; }
	public static void setGaiaKey(String p_key)     { s_gaiaKey = p_key; }
	public static String getGaiaKey()               { return s_gaiaKey; }

	// --- Facebook state ---

	public String facebookID()              { return m_fbId; }
	public String facebookName()            { return m_fbName; }
	public String facebookToken()           { return m_fbToken; }
	public boolean isLoggedInFacebook()     { return m_fbLoggedIn; }
	public boolean isLoggingInFailed()      { return m_fbLoginFailed; }
	/**
	 * Clears only the failure flag; the identity and the logged-in flag are left as they are.
	 */
	public void resetLoginStatus()          { m_fbLoginFailed = false; }
	public String invitableFriendsList()    { return m_fbInvitables; }

	@Override
	public void loginSuccess(String userId, String userName, String accessToken)
	{
		m_fbId = userId;
		m_fbName = userName;
		m_fbToken = accessToken;
		m_fbLoggedIn = true;
		// A success clears any earlier failure, so isLoggingInFailed goes back to false.
		m_fbLoginFailed = false;
	}

	@Override
	public void loginFailed()
	{
		// The last user's id, name and token are kept; only the two flags change.
		m_fbLoggedIn = false;
		m_fbLoginFailed = true;
	}

	@Override
	public void fbLoginCancelled()
	{
		// A cancelled login counts the same as a failed one.
		loginFailed();
	}

	@Override
	public void logoutSuccess()
	{
		// Clears the identity but leaves the failure flag unchanged.
		m_fbId = "";
		m_fbName = "";
		m_fbToken = "";
		m_fbLoggedIn = false;
	}

	@Override
	public void postStatus(SNSManager.FbDialogStatus status)
	{
		// The status travels as its ordinal, so reordering FbDialogStatus changes the numbers the
		// native code receives; inviteStatus uses the same scheme.
		nativeCall("41", String.valueOf(status.ordinal()));
	}

	@Override
	public void inviteStatus(SNSManager.FbDialogStatus status)
	{
		nativeCall(String.valueOf(NativeHandler.FACEBOOK_INVITE), String.valueOf(status.ordinal()));
	}

	@Override
	public void listInvitedSuccess(String invitedUsers)
	{
		nativeCall(String.valueOf(NativeHandler.FACEBOOK_GET_INVITED_LIST), invitedUsers);
	}

	@Override
	public void listInvitesSuccess(String invites)
	{
		// Only stored here; native code reads it later through invitableFriendsList.
		m_fbInvitables = invites;
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}
}
