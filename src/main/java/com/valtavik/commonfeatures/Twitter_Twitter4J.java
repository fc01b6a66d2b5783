/*
 * Runs a Twitter OAuth sign-in and a single tweet as a chain of steps passed through one static
 * Handler. Publish creates the Twitter4J client and queues the authorize step, and Authorize
 * fetches a request token on a worker thread. GetAccessToken then shows the authorization page in
 * a WebView, and processUrl catches the callback and exchanges the verifier for an access token.
 * Post asks the user to confirm, and startPostThread sends the status. Authorization failure,
 * cancel, success and post failure are reported to the TwitterListener as TwitterWrapper event
 * codes, and Logout resets tokens, message and dialog state at the end of a run.
 */
package com.valtavik.commonfeatures;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valtavik.commonfeatures.TwitterWrapper.ITwitterBase;
import com.valtavik.commonfeatures.TwitterWrapper.ITwitterImpl;
import com.valtavik.commonfeatures.TwitterWrapper.TwitterListener;

import jp.telrolix.snoopy.Detective.android.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Twitter_Twitter4J implements ITwitterImpl {
	/**
	 * Message codes for m_handler; each one names the method the handler runs for that step.
	 */
	public static final int MESSAGE_EXCHANGETOKEN = 0;
	public static final int MESSAGE_AUTHORIZE = 1;
	public static final int MESSAGE_POST = 2;
	public static final int MESSAGE_LOGOUT = 3;

	/**
	 * Registers the instance the static handler dispatches to; the constructor sends it.
	 */
	public static final int MESSAGE_SET_IMPLEMENTATION = 4;

	private String m_key;
	private String m_secret;
	private String m_messageToPost;
	private ITwitterBase m_activity;
	private TwitterListener m_listener;
	private Twitter m_twitter;
	/**
	 * Request token from Authorize; GetAccessToken loads its authorization URL, so Authorize must
	 * succeed before MESSAGE_EXCHANGETOKEN runs.
	 */
	private RequestToken m_authToken = null;
	private AccessToken m_accessToken = null;

	private WebView m_wv;
	/**
	 * Returned by isAuthorizationOpen; Publish sets it, and the post dialog, a cancel, a back
	 * press or Logout clears it.
	 */
	private boolean m_isWebviewOpen = false;
	/**
	 * Guards processUrl so that repeated callback page starts begin only one token exchange.
	 */
	private boolean m_isProcessingUrl = false;
	private ProgressDialog m_progressDialog = null;

	/**
	 * Created at class load with the no-argument constructor, so it runs messages on the looper of
	 * the thread that first loads this class; all instances share it and its m_impl.
	 */
	private static Handler m_handler = new Handler() {
		ITwitterImpl m_impl = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_AUTHORIZE: {
				m_impl.Authorize();
				break;
			}

			case MESSAGE_EXCHANGETOKEN: {
				m_impl.GetAccessToken();
				break;
			}

			case MESSAGE_POST: {
				m_impl.Post();
				break;
			}

			case MESSAGE_LOGOUT: {
				m_impl.Logout();
				break;
			}
			case MESSAGE_SET_IMPLEMENTATION: {
				// Only the first implementation received is stored; later set messages leave
				// m_impl unchanged.
				if(m_impl == null)
					m_impl = (ITwitterImpl) msg.obj;
				break;
			}
			}
		}
	};

	public Twitter_Twitter4J(String p_key, String p_secret,
			ITwitterBase p_mainActivity, TwitterListener p_listener) {
		m_key = p_key;
		m_secret = p_secret;
		m_activity = p_mainActivity;
		m_listener = p_listener;
		m_isWebviewOpen = false;
		// Registration goes through the queue, so it is handled before any step message sent later
		// from the same thread.
		Message msg = Message.obtain();
		msg.what = MESSAGE_SET_IMPLEMENTATION;
		msg.obj = this;
		m_handler.sendMessage(msg);
	}

	public void Publish(String p_tweetMsg) {
		m_isWebviewOpen = true;
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
		// Shown while the request token is fetched; GetAccessToken or Logout dismisses it.
		m_progressDialog = new ProgressDialog(m_activity.getActivity());
		m_progressDialog.setMessage(m_activity.getActivity().getString(
				R.string.sys_cont_twt));
		m_progressDialog.setCancelable(true);
		m_progressDialog.show();

		m_messageToPost = p_tweetMsg;
		// Each publish gets a fresh client with this instance's consumer key and secret, and every
		// later step uses this m_twitter.
		m_twitter = new TwitterFactory().getInstance();
		m_twitter.setOAuthConsumer(m_key, m_secret);
		Message msg = Message.obtain();
		msg.what = MESSAGE_AUTHORIZE;
		m_handler.sendMessage(msg);
	}

	public void Authorize() {
		Thread thread = new Thread(new Runnable() {
			int what = -1;

			public void run() {
				try {
					// processUrl watches the WebView for the callback URL given here.
					m_authToken = m_twitter
							.getOAuthRequestToken("http://localhost/index.html");
					what = MESSAGE_EXCHANGETOKEN;
				} catch (Exception e) {
					if (m_wv != null) {
						if (m_wv.getVisibility() == View.VISIBLE) {
							m_wv.setVisibility(View.INVISIBLE);
						}
					}
					// On failure the next step is Logout, which clears state and dismisses the
					// progress dialog.
					what = MESSAGE_LOGOUT;
					// Reported from the worker thread, not the handler thread.
					m_listener.OnTwitterEvent(TwitterWrapper.TWITTER_AUTHORIZE_FAIL);
				}
				Message msg = Message.obtain();
				msg.what = what;
				m_handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	public void GetAccessToken() {
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
		m_progressDialog = null;
		// show webview here
		m_wv = new WebView(m_activity.getActivity());
		m_wv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		m_wv.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on touch lets the page's fields take keyboard input; returning false
		// leaves normal WebView touch handling in place.
		m_wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		ViewGroup rootLayout = m_activity.getRootView();
		rootLayout.addView(m_wv);
		m_wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The check runs when a page starts, so the callback is caught as soon as the
				// redirect begins.
				processUrl(url);
			}
		});
		m_isWebviewOpen = true;
		m_wv.loadUrl(m_authToken.getAuthorizationURL());
	}

	private void processUrl(final String p_url) {
		// Matches the callback URL from Authorize; every other page in the sign-in flow passes
		// through untouched.
		if (p_url.contains("localhost/index.html")) {
			if (!m_isProcessingUrl) {
				m_isProcessingUrl = true;
				m_wv.setVisibility(View.INVISIBLE);
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Example: a callback ending in ?oauth_token=a&oauth_verifier=b yields
						// verifier b; a missing or empty verifier takes the cancel branch.
						Uri uri = Uri.parse(p_url);
						String oauth_verifyString = uri
								.getQueryParameter("oauth_verifier");
						if (oauth_verifyString != null
								&& !oauth_verifyString.isEmpty()) {
							try {
								m_accessToken = m_twitter
										.getOAuthAccessToken(oauth_verifyString);
							} catch (Exception e) {
								// A failed exchange ends the flow as cancelled, with no post dialog.
								cancelAuthorization();
								m_isProcessingUrl = false;
								return;
							}

							// The handler message moves the confirmation dialog back onto the
							// handler thread.
							Message msg = Message.obtain();
							msg.what = MESSAGE_POST;
							m_handler.sendMessage(msg);
							m_isWebviewOpen = false;
							m_isProcessingUrl = false;
						} else {
							cancelAuthorization();
							m_isProcessingUrl = false;
						}
					}
				});
				thread.start();
			}
		}
	}

	public void Post() {
		// processUrl hid the WebView; it stays in the layout until it is removed here.
		m_activity.getRootView().removeView(m_wv);
		m_isWebviewOpen = false;
		AlertDialog.Builder dlg = new AlertDialog.Builder(
				m_activity.getActivity());
		dlg.setMessage(m_messageToPost);
		dlg.setTitle(R.string.sys_tweet);
		dlg.setPositiveButton(R.string.sys_send,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPostThread();
					}
				});
		dlg.setNegativeButton(R.string.sys_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int arg1) {
						cancelAuthorization();
					}
				});
		// Dismissing the dialog with back reports the same cancel event as the Cancel button.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				cancelAuthorization();
			}
		});
		dlg.setCancelable(true);
		dlg.create();
		dlg.show();
	}

	private void startPostThread() {
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
		m_progressDialog = new ProgressDialog(m_activity.getActivity());
		m_progressDialog.setMessage(m_activity.getActivity().getString(
				R.string.sys_tweet));
		// It cannot be cancelled, so it stays until Logout dismisses it after the post completes.
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();

		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {
					m_twitter.updateStatus(m_messageToPost);
					m_listener.OnTwitterEvent(TwitterWrapper.TWITTER_SUCCESS);
				} catch (Exception e) {
					m_listener.OnTwitterEvent(TwitterWrapper.TWITTER_POST_FAIL);
				} finally {
					// Runs after success or failure, so Logout dismisses the progress dialog and
					// clears the tokens either way.
					Message msg = Message.obtain();
					msg.what = MESSAGE_LOGOUT;
					m_handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	public void Logout() {
		// The next Publish builds a new client, so nothing from this run is reused.
		m_authToken = null;
		m_accessToken = null;
		m_messageToPost = null;
		m_isProcessingUrl = false;
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
		m_progressDialog = null;
		m_isWebviewOpen = false;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) m_activity
				.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True only when an active network exists and reports connected; with no active network it
		// returns false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The user or the flow cancelled; tokens are not cleared here.
	 */
	public void cancelAuthorization() {
		m_listener.OnTwitterEvent(TwitterWrapper.TWITTER_POST_CANCELLED);
		m_isWebviewOpen = false;
	}

	@Override
	public void onBackPressed() {
		// Removes the WebView if one was ever created; removing a view that is no longer in the
		// root has no effect.
		if (m_wv != null) {
			m_activity.getRootView().removeView(m_wv);
			m_isWebviewOpen = false;
		}
	}

	public boolean isAuthorizationOpen() {
		return m_isWebviewOpen;
	}
}
