/*
 * Callback that receives a finished task's request type and its result string.
 */
package com.valtavik.extensions.core;

public interface AsyncTaskListener {
	public void onRequestTaskFinished(GameStringIDs.Request key, String result);
}
