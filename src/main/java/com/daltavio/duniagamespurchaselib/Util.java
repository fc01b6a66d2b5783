/*
 * Static helpers for an in-app purchase flow on Android: percent-encoding of strings, modal
 * message, confirmation and progress dialogs, reads of SIM and network operator data, and sending
 * a purchase request by SMS. sendPurchaseSMS builds its text and hands it to sendSMS, while
 * getKeywordFromPrice and getStringPrice turn the same kind of price string into a keyword and a
 * display text. The class holds no state beyond the TAG constant, so calls can come in any order;
 * the dialog helpers need an Activity context and the UI thread.
 */
package com.daltavio.duniagamespurchaselib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Util {
	/**
	 * Log tag used by getMNC only; the SMS and price helpers log under "PurchaseUtil" instead.
	 */
	public static final String TAG = "Util";

	/**
	 * Returns null for null input. Digits, ':' and ASCII letters pass through; every other char
	 * becomes '%' plus the lowercase hex of its char value, padded to two digits only below 16.
	 * Example: "a b" gives "a%20b", and a newline gives "%0a". If anything throws mid-loop, the
	 * text built so far is returned.
	 */
	static public String urlEncode(String str) {
		int c;
		if (str != null) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < str.length();) {

				try {
					c = str.charAt(i++);

					if ((c >= '0' && c <= ':') || (c >= 'A' && c <= 'Z')
							|| (c >= 'a' && c <= 'z')) {
						sb.append((char) c);
					} else {
						sb.append("%");

						if (c <= 15) {
							sb.append("0");
						}
						sb.append(Integer.toHexString(c));
					}
				} catch (Exception ex) {
					return sb.toString();
				}

			}
			return sb.toString();

		}
		return null;
	}

	/**
	 * The empty listener means the button only closes the dialog, which an AlertDialog button does
	 * by default.
	 */
	public static void showMessageDialog(Context oContext, String message) {
		Util.showMessageDialog(oContext, message, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	/**
	 * Not cancelable, so Back and outside taps do nothing; the single button, labeled with
	 * R.string.yes, is the only way out and runs listener.
	 */
	public static void showMessageDialog(Context oContext, String message,
			OnClickListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(oContext);
		dialog.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(oContext.getString(R.string.yes), listener);

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Buttons use fixed "OK" and "Cancel" labels rather than string resources; neither Back nor an
	 * outside tap dismisses it.
	 */
	public static void showConfirmationDialog(Context oContext, String message,
			OnClickListener positiveClicked, OnClickListener negativeClicked) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(oContext);
		dialog.setMessage(message).setCancelable(false)
				.setPositiveButton("OK", positiveClicked)
				.setNegativeButton("Cancel", negativeClicked);
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Cancel only closes the dialog.
	 */
	public static void showConfirmationDialog(Context oContext, String message,
			OnClickListener positiveClicked) {
		Util.showConfirmationDialog(oContext, message, positiveClicked,
				new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});
	}
	
	/**
	 * Spinner-style dialog shown at once; the caller owns the returned dialog and must dismiss it.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message){
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * Horizontal bar from 0 to maxValue; the caller advances it with setProgress on the returned
	 * dialog and dismisses it.
	 */
	public static ProgressDialog showProgressBarDialog(Context context,
			String msg, int maxValue) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(msg);
		progressDialog.setMax(maxValue);
		progressDialog.setProgress(0);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * Returns whatever TelephonyManager reports, which is null when no SIM serial is available.
	 */
	public static String getSIMSerialNumber(Context ctx) {
		TelephonyManager telemamanger = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String getSimSerialNumber = telemamanger.getSimSerialNumber();
		return getSimSerialNumber;
	}
	
	/**
	 * For a GSM phone the operator string comes back unchanged; the MCC/MNC split is parsed only
	 * for the log. Example: "12345" logs MCC 123 and MNC 45 and returns "12345". Every other phone
	 * type, including none, returns the literal "CDMA".
	 */
	public static String getMNC(Context ctx)
	{
		TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			// the operator string is empty while no network is registered
			if (networkOperator != null && networkOperator.length() > 3) {
		        // Integer.parseInt throws NumberFormatException if the operator string holds
		        // non-digits.
		        int mcc = Integer.parseInt(networkOperator.substring(0, 3));
		        int mnc = Integer.parseInt(networkOperator.substring(3));
		        Log.d(TAG,"MCC: " + mcc + " MNC: " + mnc);
		    }
		}else {
			networkOperator="CDMA";
		}
		return networkOperator;
	}
	
	/**
	 * A null service-centre address makes the platform use its default; sentIntent and
	 * deliveryIntent are fired by the platform when sending and delivery finish.
	 */
	public static void sendSMS(Context ctx, String phoneNumber, String message, PendingIntent sentIntent, PendingIntent deliveryIntent){
		SmsManager sms = SmsManager.getDefault();
		Log.d("PurchaseUtil","sending sms to "+phoneNumber+" "+message);
		sms.sendTextMessage(phoneNumber, null,message, sentIntent, deliveryIntent);
	}
	
	/**
	 * Sends "username programID IAP#price#sms#time" to a fixed number. Example: "u", "p", "1000",
	 * "X" at 1700 ms gives "u p IAP#1000#X#1700"; the millisecond timestamp makes repeated
	 * requests from the same user differ.
	 */
	public static void sendPurchaseSMS(Context ctx, String username, String programID, String gamePrice,  String sms, PendingIntent sentIntent,PendingIntent deliveryIntent ){
		String number="98000";
		String trxID="IAP#"+gamePrice+"#"+sms+"#"+ System.currentTimeMillis();
		String message = username+" "+programID+" "+trxID;
		Util.sendSMS(ctx,number, message, sentIntent,deliveryIntent);
	}

	/**
	 * Matches the exact string, so "1000" gives "DGIAP2" but "1.000" or " 1000" fall through and
	 * leave the bare "DGIAP". A null price throws NullPointerException.
	 */
	public static String getKeywordFromPrice(String price){
		String keyword="DGIAP";
		if(price.equals("0")){
			keyword+="0";
		}else if(price.equals("500")){
			keyword+="1";
		}else if(price.equals("1000")){
			keyword+="2";
		}else if(price.equals("2000")){
			keyword+="3";
		}else if(price.equals("3000")){
			keyword+="4";
		}else if(price.equals("5000")){
			keyword+="5";
		}else if(price.equals("8000")){
			keyword+="6";
		}else if(price.equals("10000")){
			keyword+="7";
		}else if(price.equals("15000")){
			keyword+="8";
		}
		Log.d("PurchaseUtil", "keyword from Price: "+keyword);
		return keyword;
	}
	
	/**
	 * Adds 10% with integer division, which rounds down: "1000" becomes 1100, "15" becomes 16. The
	 * US currency pattern is reused with its currency sign removed, keeping grouping and two
	 * decimals: 1100 formats as "1,100.00", gets the "Rp " prefix, and the ".00" is cut to give
	 * "Rp 1,100". Non-numeric input throws NumberFormatException.
	 */
	public static String getStringPrice(String balance) {
		int temp = Integer.parseInt(balance);
		// price plus 10%
		int harga = temp + ((temp * 10) / 100);

		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		String pattern = ((DecimalFormat) nf).toPattern();
		String newPattern = pattern.replace("¤", "").trim();
		NumberFormat idrFormat = new DecimalFormat(newPattern);
		String ID = "" + idrFormat.format(harga);
		System.out.println("ID: " + ID);
		ID = "Rp " + ID;
		System.out.println("ID after curr: " + ID);
		// The ",00" test covers a pattern whose decimal separator is a comma.
		if (ID.endsWith(".00") || ID.endsWith(",00")) {
			ID = ID.substring(0, ID.length() - 3);
		}
		return ID;
	}

}
