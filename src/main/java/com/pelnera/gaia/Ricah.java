/*
 * Lists, buys and sells in-game items through a remote server, with request_for sending each
 * request id to one private method that makes a synchronous WebQuery call. A purchase has two
 * phases. buy_item gets a paypoint from the server, passes it to an IBillingProvider, stores the
 * credentials and a partly built receipt in fields, and returns "w" at once. getCarrierStatus then
 * polls the provider every 500 ms on the main looper through handleMessage. When the provider
 * reaches a final state, confirm_purchase reports the outcome with an MD5-signed receipt and the
 * listener receives the result. The fields hold one purchase at a time, and each buy_item
 * overwrites them.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnera.gaia.internals.IBillingProvider;
import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.WebQuery;
import com.pelnera.gaia.provider.ProviderFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Ricah extends ServiceProvider implements Handler.Callback
{
	private static final String RICAH_URL = Gaia.SERVER_URL + "ricah";
	private static final String PRICE_FILENAME = "item_prices.ricah";
	/**
	 * Package prefix shared by the provider names below; a name of this form is what buy_item
	 * passes to ProviderFactory.getProvider.
	 */
	private static final String PROVIDER = "com.pelnera.gaia.provider.";

	public static final String PROVIDER_GOOGLEPLAY = PROVIDER + "GooglePlayProvider";
	public static final String PROVIDER_PLAYPHONE = PROVIDER + "PlayphoneProvider";
	public static final String PROVIDER_AIS = PROVIDER + "AisProvider";
	public static final String PROVIDER_DUNIA = PROVIDER + "DuniaProvider";
	
	/**
	 * Request ids accepted by request_for; any other id returns ERROR_REQUEST_INVALID.
	 */
	public static final int 	REQUEST_ITEMLIST_GET	= 0;
	public static final int 	REQUEST_ITEM_BUY		= 1;
	public static final int		REQUEST_ITEM_SELL		= 2;

	public static final String	ERROR_REQUEST_INVALID	= "-101";
	public static final String	ERROR_NONE				= "0";


	// constructor
	public Ricah(Activity p_activity, Gaia p_gaia)
	{
		super(p_activity, p_gaia);
		// Binding the handler to the main looper with this object as callback makes every poll
		// message run on the main thread, whatever thread called buy_item.
		m_handler = new Handler(Looper.getMainLooper(), this);
	}


	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of text, always 32 characters for the
	 * 16-byte digest.
	 */
	public static String md5(String text) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads single-digit bytes so every byte takes two characters: 0x0A gives "0a" rather
            // than "a". A negative byte such as -1 becomes 255 through the mask and gives "ff".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        
        return hex.toString();
    }


	// private data
	private String m_username = null;
	private String m_sessionkey = null;
	private String m_appid = null;
	/**
	 * Holds the receipt JSON fragment from buy_item with its object brace still open;
	 * confirm_purchase appends the result and closes it.
	 */
	private String m_receipt = null;
	private String m_item_id = null;
	private IBillingProvider m_billingProvider = null;
	private Handler m_handler = null;


	private void storeCredentials(String p_username, String p_sessionkey, String p_appid, String p_receipt)	
	{
		m_username = p_username;
		m_sessionkey = p_sessionkey;
		m_appid = p_appid;
		m_receipt = p_receipt;
	}

	private static final int MSG_GET_CARRIER_STATUS = 151;
	private static final long POLL_DELAY = 500;

	@Override
	public boolean handleMessage(Message p_msg)
	{
		switch (p_msg.what)
		{
			case MSG_GET_CARRIER_STATUS:
			{
				getCarrierStatus();
				break;
			}

			default:
			{
				break;
			}
		}

		// Returning false lets the Handler's own handleMessage run after this callback, as the
		// Handler.Callback contract defines.
		return false;
	}


	/**
	 * Sends the sell request and returns the server's raw response; the item id goes in the "f"
	 * parameter.
	 */
	private String sell_item(String p_uname, String p_session_key, String p_app_id, String p_item_id)
	{
		WebQuery query = new WebQuery(RICAH_URL);

		query.getQueryParameters().put("r", "2");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_item_id);

		query.runSynchronous();
		
		return query.getResponse();
	}


	private String buy_item(String p_uname, String p_session_key, String p_app_id, String p_item_id, String provider_name, String company)
	{
		String data = "";
		m_billingProvider = null;
		m_item_id = p_item_id;
		// Starts the receipt fragment, for example "receipt": {"item":"sword", left unclosed so
		// fields can be appended later.
		data += "\"receipt\": {";
		data += "\"item\":\"" + p_item_id + "\"";

		// get receipt using platform provider
		{
			// get provider by its name
			if (provider_name != null) {
				try
				{
					// Provider setup happens before the server call, so any failure in lookup,
					// init or getSignature returns "-999" and no query is made.
					m_billingProvider = ProviderFactory.getProvider( provider_name );
					m_billingProvider.init( getActivity(), p_item_id );
					data += ",\"provider_signature\":\"" + m_billingProvider.getSignature() + "\"";
				}
				catch (Exception exc)
				{
					Log.e("*Ricah buy_item", "Error", exc);
					return "-999";
				}
			
			}
		}
		// get paypoint for the item
		WebQuery query = new WebQuery(RICAH_URL);
		query.getQueryParameters().put("r", "5");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		
		// Builds the JSON {"item_id":"<id>","provider_id":"<company>"}, which is sent in "f".
		String payload = "{\"item_id\":\"" + p_item_id + "\",\"provider_id\":\"" + company + "\"";
		payload += "}";
		query.getQueryParameters().put("f", payload);

		query.runSynchronous();
		String response = query.getResponse();
		// if response is an error
		if (response.startsWith("-"))
		{
			// A response that begins with "-" counts as a server error. The provider's purchase is
			// interrupted and the error string goes back to the caller unchanged.
			m_billingProvider.interruptPurchase();

			return response;
		}
		// else do purchase
		
		String tid = m_billingProvider.buy(response);
		{
			// save the receipt data and signature
			data += ",\"transaction_id\":\"" + tid + "\"";
			
			this.storeCredentials(p_uname, p_session_key, p_app_id, data);
			m_handler.sendMessageDelayed(Message.obtain(m_handler, MSG_GET_CARRIER_STATUS), POLL_DELAY);
			
			// "w" only means the purchase has started; the final result reaches the listener later
			// from getCarrierStatus.
			return "w";
		}
	}
	
	/**
	 * Maps the provider state to a listener message of the form "<status>:<item>:<provider
	 * message>". If the confirmation call returns a string starting with "-", the message becomes
	 * "2:<item>:<server response>" instead. Any state other than succeeded, cancelled or failed
	 * posts the next poll 500 ms later.
	 */
	private int getCarrierStatus() 
	{
		// check the provider's purchase status; keep polling until it is final
		int status = m_billingProvider.getStatus();
		String response = m_billingProvider.getMessage();
		String data;
		switch (status)
		{
			case IBillingProvider.STATE_SUCCEEDED:
			{
				// Success confirms with "1"; cancel and failure below confirm with "0".
				data = confirm_purchase("1");
				if (data.startsWith("-"))
					m_listener.sendMessage("2:" + m_item_id + ":" + data);
				else
					m_listener.sendMessage( status + ":" + m_item_id + ":" + response );
				break;
			}
			case IBillingProvider.STATE_CANCELLED:
			case IBillingProvider.STATE_FAILED:
			{
				data = confirm_purchase("0");
				if (data.startsWith("-"))
					m_listener.sendMessage("2:" + m_item_id + ":" + data);
				else
					m_listener.sendMessage( status + ":" + m_item_id + ":" +response );
				break;
			}

			default:
			{
				m_handler.sendMessageDelayed(Message.obtain(m_handler, MSG_GET_CARRIER_STATUS), POLL_DELAY);
				
				break;
			}
		}
		return status;
	}
	
	/**
	 * Closes the stored receipt with the result, so "f" becomes {"receipt":
	 * {...,"transaction_result":"1"},"signature":"<md5 of the receipt part>"}. The hash covers
	 * only the text before the signature.
	 */
	private String confirm_purchase(String p_purchase_result)
	{
		String data = m_receipt;
		data += ",\"transaction_result\":\"" + p_purchase_result + "\"";
		data += "}";
		
		String signature = "\"signature\":\"" + md5(data) + "\"";
		
		WebQuery query = new WebQuery(RICAH_URL);
		
		query.getQueryParameters().put("r", "4");
		query.getQueryParameters().put("u", m_username);
		query.getQueryParameters().put("a", m_appid);
		query.getQueryParameters().put("i", m_sessionkey);
		query.getQueryParameters().put("f", "{" + data + "," + signature + "}");
		
		query.runSynchronous();
		return query.getResponse();
	}
	
	private String get_items(String p_uname, String p_session_key, String p_app_id, String provider)
	{
		// A "-1" in any argument skips the server and reads the locally stored price list instead.
		if (p_uname.compareTo("-1") == 0 || p_session_key.compareTo("-1") == 0 ||
			p_app_id.compareTo("-1") == 0 || provider.compareTo("-1") == 0)
		{
			return getDefaultPrices();
		}

		WebQuery query = new WebQuery(RICAH_URL);

		query.getQueryParameters().put("r", "3");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", provider);
		
		query.runSynchronous();
		return query.getResponse();
	}
	
	
	@Override
	public String request_for (int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10)
	{
		String 	data;

		switch (p_request_id)
		{
			case REQUEST_ITEMLIST_GET:
			{
				data = get_items(p_arg1, p_arg2, p_arg3, p_arg4);
				break;
			}
			
			case REQUEST_ITEM_BUY:
			{
				data = buy_item(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
				break;
			}
			
			case REQUEST_ITEM_SELL:
			{
				data = sell_item(p_arg1, p_arg2, p_arg3, p_arg4);
				break;
			}
			
			default:
			{
				data = ERROR_REQUEST_INVALID;
				break;
			}
		}
		
		return data;
	}

	
	
	/**
	 * Reads PRICE_FILENAME from app-private storage and joins its lines with no separator, so line
	 * breaks are dropped. Any exception returns "-1", because data is assigned only after the
	 * whole file has been read.
	 */
	private String getDefaultPrices()
	{
		String data = "-1";

		try
		{
			FileInputStream fis = getActivity().openFileInput(PRICE_FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			StringBuilder sb = new StringBuilder();
			String s;

			while ((s = br.readLine()) != null)
			{
				sb.append(s);
			}
			data = sb.toString();
		}
		catch (Exception e)
		{
		}
		return data;
	}

}
