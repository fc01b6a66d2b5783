// Stand-in for the Play Store's billing service (not to be had here), bound through the
// IInAppBillingService interface. It answers unpaid: getBuyIntent reports the user cancelled,
// unless a test's own call to setPaying(true) lets it hand out a buy intent. That intent carries
// the purchase the store's screen would return (code, purchase data and signature), and a
// purchase token it issued can be consumed once.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Set<String> m_tokens = new HashSet<String>();
	private boolean m_paying = false;

	public BillingStandIn(Context p_context) {
		m_context = p_context;
	}

	public void setPaying(boolean p_paying) {
		m_paying = p_paying;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!m_paying) {
			answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return answer;
		}
		String token = UUID.randomUUID().toString();
		m_tokens.add(token);
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
		purchase.putExtra("RESPONSE_CODE", RESULT_OK);
		purchase.putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
				+ "\",\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"" + token + "\"}");
		// The signature here is the hex of a String hash, not the store's Base64 RSA signature, so
		// key verification would fail.
		purchase.putExtra("INAPP_DATA_SIGNATURE", Integer.toHexString((sku + token).hashCode()));
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return m_tokens.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
