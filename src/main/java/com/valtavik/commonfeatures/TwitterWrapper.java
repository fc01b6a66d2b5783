/*
 * Declares the contracts and event codes for a Twitter integration and holds one shared
 * implementation. CreateInstance builds a Twitter_Twitter4J from the consumer key, secret, host
 * activity and listener only while instance is null, so later calls keep the first keys.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;
import android.view.ViewGroup;

public class TwitterWrapper
{
	// Error / callback types
	public static final int TWITTER_SUCCESS = 0;
	public static final int TWITTER_AUTHORIZE_FAIL = 1;
	public static final int TWITTER_POST_FAIL = 2;
	public static final int TWITTER_POST_CANCELLED = 4;

	// interface for base class reference
	public interface ITwitterBase
	{
		Activity getActivity();
		ViewGroup getRootView();
	}

	// authorization methods required
	public interface ITwitterImpl
	{
		public abstract void Authorize();
		public abstract void Post();
		public abstract void Logout();
		public abstract void Publish(String str);
		public abstract void cancelAuthorization();
		public abstract void GetAccessToken();
		public abstract boolean isNetworkAvailable();
		public abstract boolean isAuthorizationOpen();
		public abstract void onBackPressed();
	}

	/**
	 * Receives the integer event codes declared above.
	 */
	public interface TwitterListener
	{
		void OnTwitterEvent( int eventID);
	}

	/**
	 * Stays null until CreateInstance runs.
	 */
	public static ITwitterImpl instance = null;

	public static void CreateInstance(String consumerKey, String secret, ITwitterBase mainActivity, TwitterListener callbackListener)
	{
		if (instance == null)
		{
			instance = new Twitter_Twitter4J(consumerKey, secret, mainActivity, callbackListener);
		}
	}
}
