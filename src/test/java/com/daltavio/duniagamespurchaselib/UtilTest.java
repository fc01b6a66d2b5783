/*
 * Robolectric tests that call the Dunia purchase Util directly and pin its string rules, its
 * carrier lookup and its message dialog, with no provider in between.
 */
package com.daltavio.duniagamespurchaselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Dunia purchase library's rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void urlEncodeKeepsLettersDigitsAndColon() {
		assertEquals("ab09:Z", Util.urlEncode("ab09:Z"));
		// Space and tab become %20 and %09, hex is lowercase, and é becomes the single byte %e9
		// rather than a two-byte UTF-8 sequence.
		assertEquals("a%20b%09c%2f%e9", Util.urlEncode("a b\tc/\u00e9"));
		assertNull(Util.urlEncode(null));
	}

	@Test
	public void keywordFollowsThePriceTable() {
		assertEquals("DGIAP0", Util.getKeywordFromPrice("0"));
		assertEquals("DGIAP2", Util.getKeywordFromPrice("1000"));
		assertEquals("DGIAP8", Util.getKeywordFromPrice("15000"));
		// A price missing from the table, such as 1234, gets the bare prefix with no digit.
		assertEquals("DGIAP", Util.getKeywordFromPrice("1234"));
	}

	@Test
	public void priceAddsTenPercentInRupiah() {
		assertEquals("Rp 1,100", Util.getStringPrice("1000"));
		// 15 plus ten percent is 16.5, and only the whole 16 is shown; thousands take a comma, as
		// in 16,500.
		assertEquals("Rp 16", Util.getStringPrice("15"));
		assertEquals("Rp 16,500", Util.getStringPrice("15000"));
	}

	@Test(expected = NumberFormatException.class)
	public void priceMustBeAWholeNumber() {
		Util.getStringPrice("ten");
	}

	@Test
	public void mncIsTheOperatorOnGsmAndCdmaOtherwise() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setNetworkOperator("51010");
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// On GSM the MNC is the full operator string the phone reports; a CDMA phone yields the
		// word CDMA instead.
		assertEquals("51010", Util.getMNC(context));
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("CDMA", Util.getMNC(context));
	}

	@Test
	public void messageDialogHasOneYesButton() {
		Util.showMessageDialog(RuntimeEnvironment.getApplication(), "Bought!");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bought!", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// No negative button is set, so its text is empty.
		assertEquals(0, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
	}
}
