package com.pelnera.gaia.provider;

import android.app.Activity;

import com.pelnera.gaia.internals.WrapperUtils;

/**
 * Stand-in for the AIS carrier billing provider: no AIS billing SDK can be had, so every purchase
 * answers unpaid (failed), and the game is told so through Ricah's status poll.
 */
public class AisProvider extends SimpleBillingProvider {
	private String m_gameItemId = null;
	private String m_message = "";

	@Override
	public void init(Activity p_activity, String p_gameItemId) {
		super.init(p_activity, p_gameItemId);
		m_gameItemId = p_gameItemId;
		m_state = STATE_INIT;
	}

	@Override
	public String buy(String p_gaiaData) {
		// Every buy fails at once, so the state never reaches STATE_SUCCEEDED.
		m_state = STATE_FAILED;
		m_message = "AIS billing is not available";
		// This id has no time part, so the same item and data always give the same id.
		return WrapperUtils.md5(m_gameItemId + "-" + p_gaiaData);
	}

	@Override
	public void interruptPurchase() {
		// This also overwrites STATE_FAILED, so an interrupt after buy reports cancelled.
		m_state = STATE_CANCELLED;
	}

	@Override
	public int getStatus() {
		return m_state;
	}

	@Override
	public String getMessage() {
		return m_message;
	}

	@Override
	public String getSignature() {
		return "ais";
	}
}
