// Stand-in for the Tapjoy SDK (not served by any registry): the connect callback.
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();
	void connectFail();
}
