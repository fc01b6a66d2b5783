/*
 * Buys items through native call 152 with each provider and waits for the result, which native
 * code receives as a 1501 call carrying status, item and message separated by colons. Google Play
 * billing is bound to a BillingStandIn, PlayPhone answers through PSGN's paying switch, Dunia's
 * SMS is completed by firing its sent intent, and AIS always fails. A Ricah listener is also
 * checked to deliver the same result to a Unity game.
 */
package com.pelnera.gaia.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.SmsManager;

import com.android.vending.billing.BillingStandIn;
import com.pelnera.eveX.MainActivity;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.UnityMessageHandler;
import com.pelnera.gaia.ServiceProvider;
import com.playphone.psgn.PSGN;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.play.NativeSide;
import org.libsdl.play.ShadowSDLActivity;
import org.libsdl.play.StandIns;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Buying (152) through each billing provider, to the 1501 callback. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private MainActivity activity;
	private BillingStandIn playStore;

	@Before
	public void start() throws Exception {
		// Each test starts logged in by device with no recorded native calls, and binding to the
		// Play billing intent reaches playStore rather than a real store.
		activity = StandIns.launch();
		StandIns.loginByDevice();
		ShadowSDLActivity.nativeCalls.clear();
		playStore = new BillingStandIn(activity);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), playStore);
	}

	@After
	public void unpaid() {
		// The paying switch is set through a static call, so it is reset after every test.
		PSGN.setPaying(false);
	}

	private String buy(String p_item, String p_provider) {
		// The fourth field is the provider constant after its last dot, or the whole constant if
		// it has none, since lastIndexOf then returns -1.
		return NativeSide.send("152|" + p_item + "|" + p_provider + "|" + p_provider.substring(p_provider.lastIndexOf('.') + 1));
	}

	private String purchaseResult() {
		// Waits for any 1501 call and returns the latest recorded call, so tests clear the record
		// between purchases.
		NativeSide.idleUntil(() -> ShadowSDLActivity.nativeCalls.toString().contains("1501|"));
		return ShadowSDLActivity.nativeCalls.get(ShadowSDLActivity.nativeCalls.size() - 1);
	}

	private GooglePlayProvider.GPlayActivity openPlayScreen() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GooglePlayProvider.GPlayActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(GooglePlayProvider.GPlayActivity.class, started).setup().get();
	}

	@Test
	public void googlePlayAnswersUnpaidByDefault() {
		assertEquals("w", buy("magnifier", ProviderFactory.PROVIDER_GOOGLEPLAY));
		openPlayScreen();
		assertEquals("1501|2:magnifier:", purchaseResult());
		assertEquals("-1", NativeSide.send("153|magnifier"));
	}

	@Test
	public void googlePlayPaidPurchaseIsConsumedAndOwned() {
		playStore.setPaying(true);
		assertEquals("w", buy("magnifier", ProviderFactory.PROVIDER_GOOGLEPLAY));
		GooglePlayProvider.GPlayActivity screen = openPlayScreen();
		NativeSide.idleUntil(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
		Intent storeAnswer = shadowOf(screen).getNextStartedActivity();
		// onActivityResult is protected, so reflection delivers the store's answer with request
		// code 10001 and RESULT_OK.
		ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, 10001),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, storeAnswer));
		assertEquals("1501|0:magnifier:", purchaseResult());
		assertEquals("0", NativeSide.send("153|magnifier"));
	}

	@Test
	public void playphoneAnswersUnpaidUnlessPaying() {
		buy("hint_pack", ProviderFactory.PROVIDER_PLAYPHONE);
		assertTrue(purchaseResult().startsWith("1501|1:hint_pack:onCancel"));
		ShadowSDLActivity.nativeCalls.clear();
		PSGN.setPaying(true);
		buy("hint_pack", ProviderFactory.PROVIDER_PLAYPHONE);
		assertTrue(purchaseResult().startsWith("1501|0:hint_pack:onSuccess"));
	}

	/** The purchase SMS sent after the previous one, once the user confirmed the price. */
	private ShadowSmsManager.TextSmsParams sentSms(ShadowSmsManager.TextSmsParams p_previous) {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Compares by identity, so the next SMS is recognised even if its fields match the
		// previous one.
		NativeSide.idleUntil(() -> sms.getLastSentTextMessageParams() != p_previous);
		return sms.getLastSentTextMessageParams();
	}

	@Test
	public void duniaPaysBySmsAndTheSentResultDecides() throws Exception {
		assertEquals("w", buy("magnifier", ProviderFactory.PROVIDER_DUNIA));
		ShadowSmsManager.TextSmsParams first = sentSms(null);
		assertEquals("98000", first.getDestinationAddress());
		// magnifier is sent at price 1000, which the keyword table turns into DGIAP2.
		assertTrue(first.getText(), first.getText().contains(" DuniaProvider_magnifier IAP#1000#DGIAP2#"));
		// The result code given when firing the sent intent is what DuniaProvider's receiver
		// reads; RESULT_OK, which is -1, makes the purchase succeed.
		first.getSentIntent().send(activity, Activity.RESULT_OK, null);
		assertEquals("1501|0:magnifier:sms result: -1", purchaseResult());

		ShadowSDLActivity.nativeCalls.clear();
		buy("hint_pack", ProviderFactory.PROVIDER_DUNIA);
		sentSms(first).getSentIntent().send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		// An SMS error code fails the purchase, and the code itself, 4 for no service, appears in
		// the message.
		assertEquals("1501|2:hint_pack:sms result: 4", purchaseResult());
	}

	@Test
	public void aisAnswersUnpaid() {
		assertEquals("w", buy("magnifier", ProviderFactory.PROVIDER_AIS));
		assertEquals("1501|2:magnifier:AIS billing is not available", purchaseResult());
	}

	@Test
	public void unknownItemInterruptsThePurchase() {
		// An unknown item answers -1, and no result follows within 1.5 seconds of wall time.
		assertEquals("-1", buy("time_machine", ProviderFactory.PROVIDER_AIS));
		long later = System.currentTimeMillis() + 1500;
		NativeSide.idleUntil(() -> System.currentTimeMillis() > later);
		assertEquals("[]", ShadowSDLActivity.nativeCalls.toString());
	}

	@Test
	public void unityGameHearsThePurchaseResult() {
		UnityPlayer.sentMessages.clear();
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");
		// With this listener the same status:item:message text reaches the Unity game as
		// Store.OnPurchase.
		ricah.setListener(new UnityMessageHandler("Store", "OnPurchase"));
		assertEquals("w", ricah.request_for(1, Gaia.getInstance().deviceUDID(activity), SDLActivity.getSessionKey(),
				activity.appID(), "magnifier", ProviderFactory.PROVIDER_AIS, "ais"));
		NativeSide.idleUntil(() -> !UnityPlayer.sentMessages.isEmpty());
		assertEquals("[Store.OnPurchase(2:magnifier:AIS billing is not available)]", UnityPlayer.sentMessages.toString());
	}
}
