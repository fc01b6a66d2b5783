/*
 * Base billing provider with no-op defaults: status 0, null message, null signature and null
 * transaction id. init switches debug logging on when the app is debuggable.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.pelnera.gaia.internals.IBillingProvider;
import com.pelnera.gaia.internals.WrapperUtils;

public class SimpleBillingProvider implements IBillingProvider{
	
	/**
	 * Shared purchase state for subclasses; this base class itself never reads it.
	 */
	protected int m_state = STATE_WAITING;
	
	@Override
	public void init(Activity p_activity, String p_gameItemId) {
		// DEBUG_MODE is true only when the app's manifest marks it debuggable.
		WrapperUtils.DEBUG_MODE = (p_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		WrapperUtils.logD("*moji SimpleBillingProvider init", "Debuggable true");
	}

	@Override
	public void interruptPurchase() {
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String buy(String p_carrierItemId) {
		return null;
	}

	@Override
	public String getSignature() {
		return null;
	}

}
