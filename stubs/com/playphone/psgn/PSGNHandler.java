// Stand-in for the PlayPhone PSGN SDK (not served by any registry): the init callback.
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNHandler {
	void onComplete(HashMap<String, Object> response);
	void onFail(HashMap<String, Object> response);
}
