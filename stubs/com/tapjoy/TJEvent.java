// Stand-in for the Tapjoy SDK (not served by any registry): an event placement. Sending it
// reports content as available once connected; showing it reports the content shown.
package com.tapjoy;

import android.content.Context;

public class TJEvent {
	private final String m_name;
	private final TJEventCallback m_callback;
	private boolean m_autoPresent = true;

	public TJEvent(Context context, String name, TJEventCallback callback) {
		m_name = name;
		m_callback = callback;
	}

	public void enableAutoPresent(boolean p_auto)  { m_autoPresent = p_auto; }

	public void send() {
		if (TapjoyConnect.getTapjoyConnectInstance() == null) {
			m_callback.sendEventFail(this, new TJError("not connected"));
			return;
		}
		m_callback.sendEventCompleted(this, true);
		if (m_autoPresent) {
			showContent();
		}
	}

	public void showContent() {
		TapjoyConnect.getTapjoyConnectInstance().contentShown.add(m_name);
		m_callback.contentDidShow(this);
	}
}
