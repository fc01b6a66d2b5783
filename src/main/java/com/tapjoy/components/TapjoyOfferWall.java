/*
 * Opens the Tapjoy offer wall only when the caller passes true for the Tapjoy-managed setup. For a
 * non-managed setup, show does nothing. Both offer callbacks are empty.
 */
package com.tapjoy.components;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyOffersNotifier;

public class TapjoyOfferWall implements TapjoyOffersNotifier {
private Activity m_activity;
public TapjoyOfferWall(Activity p_activity) {
	this.m_activity = p_activity;	
}

public void show(boolean p_isTapjoyManaged)
{
	if (p_isTapjoyManaged == true)
	{
		 TapjoyConnect.getTapjoyConnectInstance().showOffers(this);
	} else {
		//未対応
	}

}


@Override
public void getOffersResponse()
{
}

@Override
public void getOffersResponseFailed(String error)
{
}
}
