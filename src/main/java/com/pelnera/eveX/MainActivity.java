/*
 * Runs the normal EVEActivity start-up, then clears the keep-screen-on window flag so the display
 * can turn off as usual.
 */
package com.pelnera.eveX;

import android.os.Bundle;
import android.view.WindowManager;

import com.valtavik.eve.EVEActivity;

public class MainActivity extends EVEActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
