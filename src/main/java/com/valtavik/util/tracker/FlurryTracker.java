/*
 * Adapts Flurry analytics to TrackerInterface: only onStart and onStop do anything, opening and
 * closing a Flurry session, while onResume and onPause are empty. setKey and initialize must both
 * run before onStart, because it passes the stored key and activity to FlurryAgent.
 */
package com.valtavik.util.tracker;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class FlurryTracker implements TrackerInterface
{

    private String appKey;
    private Activity baseActivity;

    public FlurryTracker(){}

    public void      setKey(String _appKey)              {   appKey = _appKey;           }
    public void      onResume()                          {                               }
    public void      onPause()                           {                               }
    public void      onStart()                           {   FlurryAgent.onStartSession(baseActivity, appKey);   }
    public void      onStop()                            {   FlurryAgent.onEndSession(baseActivity);             }
	/**
	 * The second argument is ignored; only the activity is kept.
	 */
	public void		 initialize(Activity _baseActivity, Object _data)	{ baseActivity = _baseActivity; }
}
