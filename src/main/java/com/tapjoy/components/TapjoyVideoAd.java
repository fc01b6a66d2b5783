/*
 * Sends a Tapjoy event named video_unit and shows its content only after the SDK reports that
 * content exists. Because show turns auto-present off, nothing is displayed until
 * sendEventCompleted gets contentAvailable true and calls showContent. The other callbacks take no
 * action.
 */
package com.tapjoy.components;

import android.app.Activity;
import android.os.Handler;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;

public class TapjoyVideoAd implements TJEventCallback {
	private Activity m_activity;
	private boolean m_isContentAvailable = false;
	private Handler m_handler;
	
	public TapjoyVideoAd(Activity p_activity) {
		this.m_activity = p_activity;
		m_handler = new Handler();
	}

	public void show()
	{
		final TJEvent directPlayEvent = new TJEvent(m_activity, "video_unit", this);
		// Turning auto-present off leaves the decision to show content to sendEventCompleted.
		directPlayEvent.enableAutoPresent(false);
		directPlayEvent.send();
	}
	

	@Override
	public void contentDidDisappear(TJEvent arg0) {
		
	}

	@Override
	public void contentDidShow(TJEvent arg0) {
		
	}

	@Override
	public void contentIsReady(TJEvent arg0, int arg1) {
		
	}

	@Override
	public void didRequestAction(TJEvent arg0, TJEventRequest arg1) {
		
	}

	@Override
	public void sendEventCompleted(TJEvent p_event, boolean contentAvailable) {
		// When no content is available the event is dropped with no retry or report.
		if (contentAvailable) {
			p_event.showContent();
		}
	}

	@Override
	public void sendEventFail(TJEvent p_event, TJError error) {
		
	}
}
