// Stand-in for the PlayPhone PSGN SDK (not served by any registry). It keeps the properties it is
// given, counts running activities and the actions asked of it, and answers a purchase unpaid:
// a cancellation, or a failure when no secret key was set. Only a test's own call to setPaying
// makes it report a purchase as paid.
package com.playphone.psgn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PSGN {
	private static final HashMap<String, String> s_properties = new HashMap<String, String>();
	private static final List<String> s_actions = new ArrayList<String>();
	private static PSGNBillingInterface s_billing;
	private static boolean s_paying = false;
	private static int s_activityCount = 0;

	private PSGN() {
	}

	public static void setPaying(boolean p_paying)            { s_paying = p_paying; }
	public static String getProperty(String p_key)            { return s_properties.get(p_key); }
	public static List<String> getActions()                   { return s_actions; }
	public static int getActivityCount()                      { return s_activityCount; }

	public static void setProperty(String p_key, String p_value, Context p_context) {
		s_properties.put(p_key, p_value);
	}

	public static void setBilling(PSGNBillingInterface p_billing) {
		s_billing = p_billing;
	}

	/** Answers later on the main thread, as the SDK answers once its server has. */
	public static void init(Activity p_activity, final PSGNHandler p_handler) {
		final HashMap<String, Object> response = new HashMap<String, Object>();
		response.put(PSGNConst.PROPERTY_SECRET_KEY, s_properties.get(PSGNConst.PROPERTY_SECRET_KEY));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (response.get(PSGNConst.PROPERTY_SECRET_KEY) == null) {
					p_handler.onFail(response);
				} else {
					p_handler.onComplete(response);
				}
			}
		});
	}

	public static void doAction(String p_action) {
		doAction(p_action, new HashMap<String, Object>());
	}

	public static void doAction(String p_action, HashMap<String, Object> p_values) {
		s_actions.add(p_action);
		if (PSGNConst.PSGN_PURCHASE.equals(p_action) && s_billing != null) {
			HashMap<String, Object> result = new HashMap<String, Object>(p_values);
			if (s_properties.get(PSGNConst.PROPERTY_SECRET_KEY) == null) {
				s_billing.onFail(result);
			} else if (s_paying) {
				s_billing.onSuccess(result);
			} else {
				s_billing.onCancel(result);
			}
		}
	}

	public static void incrementActivity(Activity p_activity) {
		s_activityCount++;
	}

	public static void decrementActivity(Activity p_activity) {
		s_activityCount--;
	}
}
