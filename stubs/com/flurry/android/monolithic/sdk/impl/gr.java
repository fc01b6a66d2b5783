// Stand-in for an internal type of the Flurry SDK (not served by any registry): the request
// handler that gu hands on to. It records the request's parts in the values it is given.
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gr {
	private gr() {
	}

	static void a(fq request, fr response, gx data, HashMap<String, Object> values) throws Exception {
		values.put("request", request);
		values.put("response", response);
		values.put("data", data);
	}
}
