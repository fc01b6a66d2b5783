/*
 * Bridges purchases to the PlayPhone PSGN SDK. init reads the secret key and test flag from
 * manifest meta-data, configures PSGN, registers this object as its billing callback and starts
 * the SDK's asynchronous init. SDK readiness (m_playphoneState) is kept apart from purchase state
 * (m_state). buy starts the purchase at once if the SDK is ready, fails it if init failed, or
 * leaves it pending for onComplete. The PSGN callbacks post the outcome onto the UI thread, and
 * the caller polls getStatus and getMessage.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.pelnera.gaia.internals.WrapperUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PlayphoneProvider extends SimpleBillingProvider implements PSGNBillingInterface{
	private static final String TAG = "*moji PlayphoneProvider ";
	private static final String META_KEY = "PlayphoneSecretKey";
	private static final String META_TEST_MODE = "PlayphoneTestMode";
	
	/**
	 * Purchase state for this class, returned by getStatus.
	 */
	private int m_state = STATE_WAITING;
	
	/**
	 * Tracks the PSGN init result separately from the purchase state.
	 */
	private int m_playphoneState = STATE_WAITING;
	private String m_packageName = null;
	private String m_imei = null;
	private String m_msisdn = null;
	private String m_gameItemId = null;
	private String m_secretKey = null;
	private String m_message = "";
	
	/**
	 * Item id from the last buy, read by doPurchase's UI-thread runnable.
	 */
	private String tempItemId = null;
	
	private WeakReference<Activity> m_actRef = null;
	
	@Override
	public void init(Activity p_activity, String p_gameItemId) {
		super.init(p_activity, p_gameItemId);				
		
		try{
			ApplicationInfo ai = p_activity.getPackageManager().getApplicationInfo(p_activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaBundle = ai.metaData;
			m_secretKey = metaBundle.getString(META_KEY);
			// A missing flag defaults to 0, so testMode is "0" or the configured integer as text.
			String testMode = Integer.toString(metaBundle.getInt(META_TEST_MODE, 0));
			
			TelephonyManager tm = (TelephonyManager) p_activity.getSystemService(Context.TELEPHONY_SERVICE);
			m_imei = tm.getDeviceId();
			m_msisdn = tm.getLine1Number();
			m_packageName = p_activity.getPackageName();
			
			PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, m_secretKey, p_activity);
			PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, testMode, p_activity);
			if(Integer.valueOf(testMode)==1){
				// This extra property is set only when the test flag is exactly 1.
				PSGN.setProperty("GXDEBUG", testMode, p_activity);
			}
			PSGN.setBilling(this);
			
			PSGN.init(p_activity, new PSGNHandler(){
				@Override
				public void onComplete(HashMap<String, Object> response) {
					m_message = "init complete! response: "+response.toString();
					m_playphoneState = STATE_SUCCEEDED;
					WrapperUtils.logD(TAG+"onComplete", m_message);
					
					// Starts a purchase that buy left pending. After init alone, m_state is
					// STATE_INIT, so no purchase starts.
					if(m_state == STATE_WAITING){						
						doPurchase();
					}
				}
				
				@Override
				public void onFail(HashMap<String, Object> response) {
					m_message = "initialization failed";
					m_playphoneState = STATE_FAILED;
					WrapperUtils.logD(TAG+"onFail", m_message);
				}
			});
			
			m_playphoneState = STATE_WAITING;
		}catch(Exception exc){		
		}finally{			
			// The activity reference is kept even if setup threw, because doPurchase and
			// updateState need it.
			m_actRef = new WeakReference<Activity>(p_activity);
		}
		
		m_gameItemId = p_gameItemId;
		
		// STATE_INIT marks that no purchase has been requested yet, as distinct from a pending
		// WAITING buy.
		m_state = STATE_INIT;
	}
	
	@Override
	public String buy(String p_gaiaData) {
		String[] gaiaData = p_gaiaData.split("\\|");
		String cid;
		
		if (gaiaData[0].endsWith("|")) {
			cid = gaiaData[0].substring(0, gaiaData[0].length() - 1);
		} else {
			cid = gaiaData[0];
		}
		
		tempItemId = cid;
		m_state = STATE_WAITING;
		// Decides from SDK readiness: start now, fail now, or wait for onComplete while init is
		// still running.
		switch(m_playphoneState){
		case STATE_SUCCEEDED : doPurchase(); break;
		case STATE_FAILED : m_state = STATE_FAILED; break;
		default: break;
		}	

		// The transaction id is an MD5 of package, secret key, game item id, elapsed time and
		// phone number, or the device id when there is no number. It is only returned; PSGN
		// receives just the item id.
		StringBuilder sb = new StringBuilder(m_packageName);
		sb.append("-").append(m_secretKey);
		sb.append("-").append(m_gameItemId);
		sb.append("-").append(SystemClock.elapsedRealtime());
		sb.append("-");
		if(m_msisdn != null && !m_msisdn.isEmpty()){
			sb.append(m_msisdn);
		}
		else{
			sb.append(m_imei);
		}
		String transactionId = WrapperUtils.md5(sb.toString());
		return transactionId;
	}

	@Override
	public String getSignature() {
		return "playphone";
	}

	@Override
	public String getMessage() {
		return m_message;
	}

	@Override
	public int getStatus() {
		return m_state;
	}

	@Override
	public void interruptPurchase() {		
		m_state = STATE_CANCELLED;
	}
	
	private void doPurchase(){
		// A purchase cancelled through interruptPurchase is not started.
		if( m_state != STATE_CANCELLED ){
			// PSGN purchase actions are issued on the activity's UI thread.
			m_actRef.get().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					HashMap<String, Object> values = new HashMap<String, Object>();
					values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, tempItemId);
					PSGN.doAction(PSGNConst.PSGN_PURCHASE, values);
				}				
			});
		}
	}
	
	/**
	 * Posts the state and message update to the UI thread rather than writing them on the
	 * callback's thread.
	 */
	private void updateState(final int p_state, final String p_message){
		m_actRef.get().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				m_state = p_state;
				m_message = p_message;
			}			
		});
	}
	
	@Override
	public void onSuccess(HashMap values) {
		String message = "onSuccess: ";
		if(values != null){
			message += values.toString();
		}
		
		WrapperUtils.logD(TAG+"onSuccess", message);
		updateState(STATE_SUCCEEDED, message);
	}

	@Override
	public void onFail(HashMap values) {
		String message = "onFail: ";
		if(values != null){
			message += values.toString();
		}
		
		WrapperUtils.logD(TAG+"onFail", message);
		updateState(STATE_FAILED, message);
	}

	@Override
	public void onCancel(HashMap values) {
		String message = "onCancel: ";
		if(values != null){
			message += values.toString();
		}
		
		WrapperUtils.logD(TAG+"onCancel", message);
		updateState(STATE_CANCELLED, message);
	}

	/**
	 * Restored purchases are only logged; the state and message stay unchanged.
	 */
	@Override
	public void onRestore(HashMap values) {
		String message = "onRestore: ";
		if(values != null){
			message += values.toString();
		}
		
		WrapperUtils.logD(TAG+"onRestore", message);		
	}

}
