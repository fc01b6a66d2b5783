// Stand-in for the Tapjoy SDK (not served by any registry). It connects at once, serves a plain
// coloured view as the banner and opens no offer wall of its own; it records what it was asked.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TapjoyConnect {
	private static TapjoyConnect s_instance;

	public boolean displayAdAutoRefresh = true;
	public int offersShown = 0;
	public String appId;
	public final List<String> contentShown = new ArrayList<String>();

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
		if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
			notifier.connectFail();
			return;
		}
		s_instance = new TapjoyConnect();
		s_instance.appId = appId;
		notifier.connectSuccess();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return s_instance;
	}

	public void getDisplayAd(Activity activity, TapjoyDisplayAdNotifier notifier) {
		View banner = new View(activity);
		banner.setBackgroundColor(Color.rgb(255, 193, 7));
		notifier.getDisplayAdResponse(banner);
	}

	public void enableDisplayAdAutoRefresh(boolean p_enable) {
		displayAdAutoRefresh = p_enable;
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		offersShown++;
		notifier.getOffersResponse();
	}
}
