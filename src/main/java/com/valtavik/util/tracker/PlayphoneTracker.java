/*
 * Adapts the PlayPhone PSGN SDK to TrackerInterface, so onResume and onPause raise and lower
 * PSGN's activity count while onStart and onStop are empty. setKey must be called before either
 * initialize overload, because both pass the stored key to PSGN as its secret key property,
 * together with an icon gravity, and then start PSGN. The two-argument overload shows the PSGN
 * icon once init completes. The three-argument overload lets the caller supply its own completion
 * handler instead.
 */
package com.valtavik.util.tracker;

import android.app.Activity;
import android.view.Gravity;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;

import java.util.HashMap;

public class PlayphoneTracker implements TrackerInterface
{

    private String      appKey;
    private Activity    baseActivity;
    

    public PlayphoneTracker(){}
    
    public void      setKey(String _appKey)             {   appKey = _appKey;           }
    public void      onStart()                          {                               }
    public void      onStop()                           {                               }
    public void      onResume()                         {   PSGN.incrementActivity(baseActivity);   }
    public void      onPause()                          {   PSGN.decrementActivity(baseActivity);   }
    
    public void      initialize(Activity _baseActivity, Object _iconGravity)
    {
        baseActivity = _baseActivity;
        
        int iconGravity;
        // _iconGravity must be a non-null Integer, or the cast or unboxing throws. Any value below
        // 1, for example 0, becomes top-left gravity; any other value is used as given.
        iconGravity = ((Integer)_iconGravity).intValue() < 1 ? Gravity.TOP | Gravity.LEFT : ((Integer)_iconGravity).intValue();
        PSGN.setProperty( PSGNConst.PROPERTY_SECRET_KEY, appKey, baseActivity );
        PSGN.setProperty( PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(iconGravity), baseActivity );
        PSGN.init(baseActivity, new PSGNHandler() { public void onComplete( HashMap response )
                                                    {  PSGN.doAction( PSGNConst.PSGN_SHOW_ICON );  }
                                                    public void onFail( HashMap response ) {} });

    }
    
    public void initialize(Activity _baseActivity, Object _iconGravity, PSGNHandler _initHandler)
    {
    	baseActivity = _baseActivity;
        
        int iconGravity;
        iconGravity = ((Integer)_iconGravity).intValue() < 1 ? Gravity.TOP | Gravity.LEFT : ((Integer)_iconGravity).intValue();
        PSGN.setProperty( PSGNConst.PROPERTY_SECRET_KEY, appKey, baseActivity );
        PSGN.setProperty( PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(iconGravity), baseActivity );
        PSGN.init(baseActivity, _initHandler);
    }
}
