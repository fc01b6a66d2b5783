// Stand-in for the Tapjoy SDK (not served by any registry): the offer-wall callback.
package com.tapjoy;

public interface TapjoyOffersNotifier {
	void getOffersResponse();
	void getOffersResponseFailed(String error);
}
