/*
 * Gives the Twitter flow the inherited SDL layout as its root view and the current context as the
 * activity, so it can attach its WebView and dialogs.
 */
package com.valtavik.eve;

import android.app.Activity;
import android.view.ViewGroup;

import com.valtavik.commonfeatures.TwitterWrapper;

import org.libsdl.app.SDLActivity;

public class EVEActivity extends SDLActivity implements TwitterWrapper.ITwitterBase  {

	@Override
	public ViewGroup getRootView() {
		return mLayout;
	}

	@Override
	public Activity getActivity() {
		return (EVEActivity)EVEActivity.getContext();
	}
}
