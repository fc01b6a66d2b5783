// Stand-in for the PlayPhone PSGN SDK (not served by any registry): the purchase callbacks.
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface {
	void onSuccess(HashMap values);
	void onFail(HashMap values);
	void onCancel(HashMap values);
	void onRestore(HashMap values);
}
