// Stand-in for the Tapjoy SDK (not served by any registry): sizes a banner to the given height.
package com.tapjoy;

import android.view.View;
import android.view.ViewGroup;

public class TapjoyUtil {
	public static View scaleDisplayAd(View adView, int targetHeight) {
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight / 8));
		return adView;
	}
}
