/*
 * Builds a table of two Tapjoy app setups from string resources and connects to Tapjoy with the
 * one that a resource flag selects. The constructor reads the managed switch and stores, under
 * each resource app id, a map of its secret, managed flag and currency id list. It then picks the
 * app id and secret and starts the connect with this object as notifier. The connect callbacks set
 * isConnected, which callers can poll. The flag stays false until connectSuccess is called.
 */
package com.tapjoy.components;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import jp.telrolix.snoopy.Detective.android.R;

//イベントからコネクション状態を取得してDictionary変数に格納
//この際に管理対象の通貨項目をIDで渡す
public class TapjoyConnectionHandler implements TapjoyConnectNotifier
{
	public static final String ACTIVE_CURRENCY_ID = "ACTIVE_CURRENCY_ID";
	
	//Tapjoy管理の通貨の一覧
	public static final String[] CURRENCY_IDS_MANAGED =
	{
		"YOUR_TAPJOY_MANAGED_APP_ID"
	};
	
	//アプリ管理の通貨の一覧
	public static final String[] CURRENCY_IDS_NONMANAGED =
	{
		"YOUR_TAPJOY_NONMANAGED_APP_ID",
		"YOUR_TAPJOY_NONMANAGED_CURRENCY_ID"
	};
	
	public static final String TAPJOY_PREFS_KEY = "tapjoyPrefsKey";
	public static final String CURRENCY_IDS = "CURRENCY_IDS";
	public static final String MANAGED = "MANAGED";
	public static final String TAPJOY_SAMPLE_PREFS = "tapjoySamplePrefs";
	public static final String SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	public static final String APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String SECRET_KEY_NONMANAGED = "YOUR_TAPJOY_NONMANAGED_SECRET_KEY";
	public static final String APP_ID_NONMANAGED = "YOUR_TAPJOY_NONMANAGED_APP_ID";
	public static final String SECRET_KEY_MANAGED = "YOUR_TAPJOY_MANAGED_SECRET_KEY";
	public static final String APP_ID_MANAGED = "YOUR_TAPJOY_MANAGED_APP_ID";
	private String m_app_id;
	private String m_app_secret;
	private ArrayList<String> appIdList;
	private ArrayList<String> currencyIdList;
	private HashMap<String, HashMap<String, Object>> appInfoMap;
	/**
	 * Set only by the two notifier callbacks below, so it is false while the connect request is
	 * still pending.
	 */
	public boolean isConnected = false;
	private Activity m_activity;
	public boolean isTapjoyManaged = true;

	public TapjoyConnectionHandler(Activity p_activity) {
		this.m_activity = p_activity;	
		this.appInfoMap = new HashMap<String, HashMap<String,Object>>();
		
		// Value check
		if (m_activity.getString(R.string.ads_tapjoy_use_managed_app).equalsIgnoreCase("YES")) {
			isTapjoyManaged = true;
		} else {
			isTapjoyManaged = false;
		}
		
		// Each entry map has the same three keys: the secret under SECRET_KEY, a Boolean under
		// MANAGED and a fresh mutable copy of the currency ids under CURRENCY_IDS.
		HashMap<String, Object> managedAppMap = new HashMap<String, Object>();
		managedAppMap.put(SECRET_KEY, m_activity.getString(R.string.ads_tapjoy_app_secret_managed));
		managedAppMap.put(MANAGED, true);
		managedAppMap.put(CURRENCY_IDS, new ArrayList<String>(Arrays.asList(CURRENCY_IDS_MANAGED)));
		HashMap<String, Object> nonmanagedAppMap = new HashMap<String, Object>();
		nonmanagedAppMap.put(SECRET_KEY, m_activity.getString(R.string.ads_tapjoy_app_secret_non_managed));
		nonmanagedAppMap.put(MANAGED, false);
		nonmanagedAppMap.put(CURRENCY_IDS, new ArrayList<String>(Arrays.asList(CURRENCY_IDS_NONMANAGED)));

		// If both resources hold the same app id, the managed map, put second, replaces the
		// non-managed one.
		appInfoMap.put(m_activity.getString(R.string.ads_tapjoy_app_id_non_managed), nonmanagedAppMap);
		appInfoMap.put(m_activity.getString(R.string.ads_tapjoy_app_id_managed), managedAppMap);
		
		
		// This copy takes HashMap key order, so the list order need not match the order in which
		// the ids were inserted.
		this.appIdList = new ArrayList<String>(appInfoMap.keySet());
		// The isTapjoyManaged flag read above picks which app id is connected.
		this.m_app_id = m_activity.getString(isTapjoyManaged ? R.string.ads_tapjoy_app_id_managed : R.string.ads_tapjoy_app_id_non_managed);
		// The chosen id is always a key here, since both resource ids were inserted above, so the
		// lookup finds the matching secret.
		this.m_app_secret = (String)this.appInfoMap.get(this.m_app_id).get(SECRET_KEY);
		
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("enable_logging", "true");
		// Passes this object as notifier, so the SDK reports the outcome through connectSuccess or
		// connectFail.
		TapjoyConnect.requestTapjoyConnect(m_activity.getApplicationContext(), m_app_id, m_app_secret, connectFlags, this);
	}

	public void connectFail()
	{
		this.isConnected = false;
	}
	public void connectSuccess()
	{
		this.isConnected = true;
	}
}
