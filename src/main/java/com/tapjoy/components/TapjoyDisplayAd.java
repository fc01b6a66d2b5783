/*
 * Requests a Tapjoy display ad, adds it to the root view of the EVEActivity and removes it again
 * on close. Both adding and removing are posted to a Handler made in the constructor, so view
 * changes run on the looper of the thread that built this object. For that reason it should be
 * built on the UI thread. The activity passed in must be an EVEActivity, or the casts below throw
 * ClassCastException.
 */
package com.tapjoy.components;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyUtil;
import com.valtavik.eve.EVEActivity;

public class TapjoyDisplayAd {
	private View m_adView;
	private Handler m_handler;
	private Activity m_activity;
	public TapjoyDisplayAd(Activity p_activity) {
		this.m_activity = p_activity;
		m_handler = new Handler();
	}

	public void display()
	{
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(m_activity, new TapjoyDisplayAdNotifier()
			{
  
				@Override
				public void getDisplayAdResponse(View view)
				{					
					// Only do display when view successfully obtained
					final View v = view;
					m_handler.post(new Runnable() { 
                        public void run() { 
        					// The null check keeps at most one ad attached; later responses are
        					// ignored until close clears m_adView.
        					if (m_adView == null)
        					{
        						int desired_width = ((EVEActivity)m_activity).getRootView().getMeasuredWidth();
        						int desired_height = ((EVEActivity)m_activity).getRootView().getMeasuredHeight();
        						// The ad is scaled to the root view's measured height, which is
        						// zero if the view has not been laid out yet.
        						m_adView = TapjoyUtil.scaleDisplayAd(v, desired_height);
        						((EVEActivity)m_activity).getRootView().addView(m_adView);
        						// Auto refresh is turned off once the first ad is placed, so the
        						// attached view is not swapped out.
        						TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
        		 			}
                        } 
                    });
				}
				
				@Override
				public void getDisplayAdResponseFailed(String error)
				{
					/* Note this call is optional.
					 * You call this only if you want to be notified when Tapjoy finds
					 * there is no ad to return
					 */ 
				}
			});
	}
	
	public void close() {
		m_handler.post(new Runnable() { 
            public void run() { 
            	if (m_adView != null)
				{
					((EVEActivity)m_activity).getRootView().removeView(m_adView);
					// Clearing the reference lets a later display call attach a new ad.
					m_adView = null;
    			}
            } 
        });		
	}
}
