/*
 * Wraps Tapjoy ad components behind a singleton. initInstance stores the activity and builds a
 * connection handler, and every show or close call does nothing unless that handler reports a
 * connection. The banner exists only while shown and is dropped on close; video and offer-wall
 * objects are made on first use and reused.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;

import com.tapjoy.components.TapjoyConnectionHandler;
import com.tapjoy.components.TapjoyDisplayAd;
import com.tapjoy.components.TapjoyOfferWall;
import com.tapjoy.components.TapjoyVideoAd;

public class TapjoyAdsWrapper
{

	private static TapjoyAdsWrapper g_instance = null;

	private static Activity g_activity = null;

	private TapjoyConnectionHandler m_connHandler = null;

	// Ad components
	private TapjoyDisplayAd m_dispAd = null;
	private TapjoyVideoAd m_vidAd = null;
	private TapjoyOfferWall m_offerWall = null;

	public static void initInstance(Activity p_activity)
	{
		g_activity = p_activity;

		// Set singleton instance
		g_instance = new TapjoyAdsWrapper();
		g_instance.initialize();
	}

	public static TapjoyAdsWrapper getInstance()
	{
		return g_instance;
	}

	private void initialize()
	{
		m_connHandler = new TapjoyConnectionHandler(g_activity);
	}

	public void showBannerAds()
	{
		// A non-null m_dispAd marks a banner already on screen, so a second call does nothing.
		if(m_connHandler.isConnected && m_dispAd == null)
		{
			m_dispAd = new TapjoyDisplayAd(g_activity);
			m_dispAd.display();
		}
	}

	public void closeBannerAds()
	{
		if(m_connHandler.isConnected && m_dispAd != null)
		{
			m_dispAd.close();
			m_dispAd = null;
		}
	}

	public void showVideoAds()
	{
		if(m_connHandler.isConnected)
		{
			if(m_vidAd == null)
			{
				m_vidAd = new TapjoyVideoAd(g_activity);
			}

			m_vidAd.show();
		}
	}

	public void showOfferWall()
	{
		if(m_connHandler.isConnected)
		{
			if(m_offerWall == null)
			{
				m_offerWall = new TapjoyOfferWall(g_activity);
			}

			// The handler's isTapjoyManaged flag is passed through to the offer wall.
			m_offerWall.show(m_connHandler.isTapjoyManaged);
		}

	}

}
