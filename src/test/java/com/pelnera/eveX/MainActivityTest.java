/*
 * Launches MainActivity through StandIns.launch and checks its startup. The activity must be the
 * EVEActivity context and GaiaCF's activity, and its root view must sit in the content frame. The
 * keep-screen-on flag must end up clear, and appID must return the Gaia app id resource.
 */
package com.pelnera.eveX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.WindowManager;

import com.valtavik.commonfeatures.GaiaCF;
import com.valtavik.eve.EVEActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.StandIns;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsTheGameAndItsFeatures() throws Exception {
		MainActivity activity = StandIns.launch();
		assertSame(activity, EVEActivity.getContext());
		assertSame(activity, GaiaCF.g_activity);
		assertSame(activity.getRootView().getParent(), activity.findViewById(android.R.id.content));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("snoopy_detective", ((SDLActivity) activity).appID());
	}
}
