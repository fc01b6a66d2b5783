// Stand-in for an internal type of the Flurry SDK (not served by any registry): a request step.
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

interface fs {
	void a(fq request, fr response, gx data, HashMap<String, Object> values) throws Exception;
}
