/*
 * Lifecycle contract shared by the trackers. What initialize's second argument means depends on
 * the implementation, for example an icon gravity.
 */
package com.valtavik.util.tracker;

import android.app.Activity;

public interface TrackerInterface
{
    public void      setKey(String _appKey);
    public void      onResume();
    public void      onPause();
    public void      onStart();
    public void      onStop();
    public void      initialize(Activity _baseActivity, Object _miscData);
}
