/*
 * Runs one carrier purchase at a time through a state field that getStatus reports. buy splits the
 * paypoint, marks the purchase waiting, shows a price dialog on the UI thread and returns an id at
 * once. Confirming sends the purchase SMS through sendSMS, whose broadcast receiver turns the SMS
 * sent result into success or failure. Declining, interruptPurchase or a send error end the
 * purchase as cancelled or failed.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.daltavio.duniagamespurchaselib.Util;
import com.pelnera.gaia.internals.WrapperUtils;

/**
 * Dunia carrier billing: the price is confirmed by the user, then paid by a purchase SMS whose
 * sent result decides the purchase state. The paypoint from Gaia is "programID|price".
 */
public class DuniaProvider extends SimpleBillingProvider {
	private static final String TAG = "*moji DuniaProvider ";
	/**
	 * Broadcast action of the PendingIntent handed to the SMS send; the receiver registered in
	 * sendSMS listens for exactly this action.
	 */
	public static final String ACTION_SMS_SENT = "com.pelnera.gaia.provider.DuniaProvider.SMS_SENT";

	private Activity m_activity = null;
	private String m_gameItemId = null;
	private String m_message = "";

	@Override
	public void init(Activity p_activity, String p_gameItemId) {
		super.init(p_activity, p_gameItemId);
		m_activity = p_activity;
		m_gameItemId = p_gameItemId;
		m_state = STATE_INIT;
	}

	@Override
	public String buy(String p_gaiaData) {
		// split takes a regex, so the pipe is escaped. "X|1000" gives programId "X" and price
		// "1000", while "X" alone falls back to price "0".
		String[] gaiaData = p_gaiaData.split("\\|");
		final String programId = gaiaData[0];
		final String price = gaiaData.length > 1 ? gaiaData[1] : "0";
		// Set before the dialog is posted, so a status poll made right after buy sees waiting
		// rather than init.
		m_state = STATE_WAITING;

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.showConfirmationDialog(m_activity, m_gameItemId + " " + Util.getStringPrice(price),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendSMS(price, programId);
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_message = "cancelled";
							m_state = STATE_CANCELLED;
						}
					});
			}
		});

		return WrapperUtils.md5(m_activity.getPackageName() + "-" + m_gameItemId + "-" + SystemClock.elapsedRealtime());
	}

	private void sendSMS(String p_price, String p_programId) {
		m_activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters first, so each receiver handles one sent result; a result that
				// arrives after a cancel leaves the state alone.
				context.unregisterReceiver(this);
				if (m_state != STATE_WAITING) {
					return;
				}
				m_message = "sms result: " + getResultCode();
				m_state = getResultCode() == Activity.RESULT_OK ? STATE_SUCCEEDED : STATE_FAILED;
				WrapperUtils.logD(TAG + "onReceive", m_message);
			}
		}, new IntentFilter(ACTION_SMS_SENT));

		PendingIntent sentIntent = PendingIntent.getBroadcast(m_activity, 0, new Intent(ACTION_SMS_SENT), 0);
		try {
			Util.sendPurchaseSMS(m_activity, Util.getSIMSerialNumber(m_activity), p_programId, p_price,
				Util.getKeywordFromPrice(p_price), sentIntent, null);
		} catch (Exception exc) {
			WrapperUtils.logW(TAG + "sendSMS", "Could not send the purchase SMS", exc);
			m_message = "sms not sent";
			m_state = STATE_FAILED;
		}
	}

	@Override
	public void interruptPurchase() {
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
		return "dunia";
	}
}
