/*
 * Handles account and session requests against the server's "janus" endpoint: password accounts,
 * session keys, Facebook-linked and device-based temporary accounts, email, login days, daily
 * rewards and key lookups. request_for selects a private helper by request id. Each helper fills a
 * WebQuery with "r" set to that id plus user, session, app and extra fields, runs it with
 * runSynchronous and returns the response. create_user, log_in and log_in_reward send the md5 hex
 * of the password under "p" rather than the password itself. Two helpers rewrite a server "-1"
 * into a request-specific error code, and several take the app id from the static Gaia.m_app_id
 * rather than from an argument.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.os.Environment;

import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.WebQuery;

import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;

public class Janus extends ServiceProvider {
	/**
	 * These codes replace the raw server reply: "-300" replaces a "-1" from a key-status query,
	 * "-3" replaces a "-1" from account creation, and "-101" marks an id request_for does not
	 * handle.
	 */
	public final static String ERROR_KEY_INVALID 		= "-300";
	public static final String ERROR_REQUEST_INVALID 	= "-101";
	public final static String ERROR_CREATE_EXISTING 	= "-3";
	public final static String ERROR_NONE 				= "0";
	
	private final static String JANUS_URL	= Gaia.SERVER_URL + "janus";
	
	/**
	 * Same activity given to the superclass constructor; it may be null, and log_in checks for
	 * that.
	 */
	private final Activity m_janus_activity;
	
	/**
	 * Each id is also the "r" value sent, so the numbering must match the server's; request_for
	 * dispatches every id from 0 to 15.
	 */
	public final static int REQUEST_CREATE_USER 		= 0;
	public final static int REQUEST_SESSION_KEY_NEW 	= 1;
	public final static int REQUEST_SESSION_KEY_STATUS 	= 2;
	public final static int REQUEST_SESSION_KEY_NEW_WITH_DR 	= 3;
	public final static int REQUEST_CREATE_FACEBOOK_USER = 4;
	public final static int REQUEST_LINK_FACEBOOK 		= 5;
	public final static int REQUEST_FACEBOOK_LOGIN		= 6;
	public final static int REQUEST_CREATE_TMP_ACCOUNT	= 7;
	public final static int REQUEST_LOGIN_TMP_ACCOUNT	= 8;
	public final static int REQUEST_ADD_EMAIL			= 9;
	public final static int REQUEST_UPDATE_EMAIL		= 10;
	public final static int REQUEST_LOGIN_DAYS_GET		= 11;
	public final static int REQUEST_USER_ID				= 12;
	public final static int REQUEST_DAILY_REWARD		= 13;
	public final static int REQUEST_FACEBOOK_CHECK_LINK	= 14;
	public final static int REQUEST_GAIA_KEY			= 15;
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or ""
	 * if the digest step throws. Each of the 16 digest bytes becomes two hex digits, so the result
	 * is 32 characters.
	 */
	private String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(in.getBytes());
	        byte[] l_digest_bytes = digest.digest();
	        int len = l_digest_bytes.length;
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < len; i++) {
	        	// Masking with 0xff turns a negative byte into 0..255 first, e.g. byte -1 becomes
	        	// 255 and prints "ff" rather than "ffffffff".
	        	String s = Integer.toHexString(l_digest_bytes[i] & 0x000000ff);
	        	// toHexString drops leading zeros, so byte 10 gives "a"; padding makes it "0a" and
	        	// keeps every byte two digits wide.
	        	while (s.length() < 2)
	        		s = "0" + s;
	            sb.append(s);
	        }
	        return sb.toString();
	    } catch (Exception ex) {
	        Log.e("*Janus md5","Error",ex);
	    }
	    // Reached only after a logged exception; callers then send the empty string as the
	    // password hash.
	    return "";
	}	
	
	/**
	 * Request 0 sends app id, user name and hashed password; no session key is sent.
	 */
	private String create_user(String p_uname, String p_pass, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_CREATE_USER));
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("u", p_uname);
		l_query.getQueryParameters().put("p", md5(p_pass));
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
		// Server "-1" is passed on as ERROR_CREATE_EXISTING ("-3"), and any other reply comes back
		// unchanged; only an exact "-1" matches, since this reply is not trimmed.
		if(l_result.compareTo("-1")==0)
			l_result = ERROR_CREATE_EXISTING;
	    return l_result;
	}
	
	/**
	 * Request 1 with the hashed password; the reply is trimmed of surrounding whitespace before
	 * being returned.
	 */
	private String log_in(String p_uname, String p_pass, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_SESSION_KEY_NEW));
		l_query.getQueryParameters().put("u", p_uname);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("p", md5(p_pass));
		l_query.runSynchronous();
		String l_result = l_query.getResponse().trim();
		
		
		if( m_janus_activity != null) {
			try {
				File logFile = new File(m_janus_activity.getFilesDir(), "janus_logs.txt");
				FileWriter filewriter = new FileWriter(logFile, true);
				filewriter.write(p_uname + "|" + p_app_id + "|" + l_result + "\n");
				filewriter.close();
			} catch (Exception e) {
				Log.e("*Janus log_in", "Error", e);
			}
		}
		
		Log.d("Gaia","Janus Response String: " + l_result);
		return l_result;
	}
	
	/**
	 * Same fields as log_in but with id 3 (REQUEST_SESSION_KEY_NEW_WITH_DR); it also trims the
	 * reply, and it writes nothing to a file.
	 */
	private String log_in_reward(String p_account_name, String p_password, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_SESSION_KEY_NEW_WITH_DR));
		l_query.getQueryParameters().put("u", p_account_name);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("p", md5(p_password));
		l_query.runSynchronous();
		String l_result = l_query.getResponse().trim();
		Log.d("Gaia","Janus Response String: " + l_result);
		return l_result;
	}	
	
	/**
	 * Request 2 sends p_transaction_id as "i", the key other helpers use for a session key; a "-1"
	 * reply becomes ERROR_KEY_INVALID ("-300").
	 */
	private String request_key_status(String p_uname, String p_transaction_id, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_SESSION_KEY_STATUS));
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("u", p_uname);		
		l_query.getQueryParameters().put("i", p_transaction_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
		if(l_result.compareTo("-1")==0)
			l_result = ERROR_KEY_INVALID;
	    return l_result;
	}
	
	/**
	 * Request 4: the Facebook id goes in "u", and the app id comes from Gaia.m_app_id, not from a
	 * parameter.
	 */
	private String create_facebook_user(String p_facebook_id, String session_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_CREATE_FACEBOOK_USER));
		l_query.getQueryParameters().put("u", p_facebook_id);
		l_query.getQueryParameters().put("i", session_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	
	/**
	 * Request 6: unlike create_facebook_user, the Facebook id is sent under "f" and no "u" is set.
	 */
	private String facebook_login(String p_facebook_id, String session_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_FACEBOOK_LOGIN));
		l_query.getQueryParameters().put("f", p_facebook_id);
		l_query.getQueryParameters().put("i", session_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	
	private String create_facebook_link(String p_gaia_id, String p_facebook_id, String session_id, String facebook_name){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_LINK_FACEBOOK));
		// Id and display name travel as one field, e.g. id "42" and name "N" give "f=42|N"; "u"
		// carries the account id being linked.
		String l_facebook_id_and_name = p_facebook_id + "|" + facebook_name;
		l_query.getQueryParameters().put("f", l_facebook_id_and_name);
		l_query.getQueryParameters().put("u", p_gaia_id);
		l_query.getQueryParameters().put("i", session_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	

	/**
	 * Request 7 sends only the device id and an app id; the "a" value sent is Gaia.m_app_id.
	 */
	private String create_tmp_user(String p_device_id, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_CREATE_TMP_ACCOUNT));
		l_query.getQueryParameters().put("u", p_device_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	
	/**
	 * Request 8, with the same two fields as create_tmp_user; again "a" is read from
	 * Gaia.m_app_id.
	 */
	private String login_tmp_user(String p_device_id, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_LOGIN_TMP_ACCOUNT));
		l_query.getQueryParameters().put("u", p_device_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	

	/**
	 * Request 9: device id in "u", session in "i", email in "f", and app id from Gaia.m_app_id.
	 */
	private String add_email(String p_device_id, String p_session_id, String p_validated_email){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_ADD_EMAIL));
		l_query.getQueryParameters().put("u", p_device_id);
		l_query.getQueryParameters().put("i", p_session_id);
		l_query.getQueryParameters().put("f", p_validated_email);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}
	
	/**
	 * Request 10, identical in shape to add_email; only the "r" value differs.
	 */
	private String update_email(String p_device_id, String p_session_id, String p_validated_email){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_UPDATE_EMAIL));
		l_query.getQueryParameters().put("u", p_device_id);
		l_query.getQueryParameters().put("i", p_session_id);
		l_query.getQueryParameters().put("f", p_validated_email);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	
	/**
	 * Request 11 with account id and session only; "a" comes from Gaia.m_app_id.
	 */
	private String login_days(String p_gaia_id, String session_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_LOGIN_DAYS_GET));
		l_query.getQueryParameters().put("u", p_gaia_id);
		l_query.getQueryParameters().put("i", session_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	
	/**
	 * Request 12, with the same fields as login_days.
	 */
	private String get_user_id(String p_gaia_id, String session_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_USER_ID));
		l_query.getQueryParameters().put("u", p_gaia_id);
		l_query.getQueryParameters().put("i", session_id);
		l_query.getQueryParameters().put("a", Gaia.m_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}
	
	/**
	 * Request 13: unlike the helpers above, the app id comes from the caller, and p_day is sent as
	 * "f".
	 */
	private String get_daily_reward(String p_gaia_id, String p_session_id, String p_app_id, String p_day){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_DAILY_REWARD));
		l_query.getQueryParameters().put("u", p_gaia_id);
		l_query.getQueryParameters().put("i", p_session_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("f", p_day);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}
	
	/**
	 * Request 14 with a caller-supplied app id and no "f" field.
	 */
	private String check_facebook_link(String p_gaia_id, String p_session_id, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_FACEBOOK_CHECK_LINK));
		l_query.getQueryParameters().put("u", p_gaia_id);
		l_query.getQueryParameters().put("i", p_session_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	
	/**
	 * Request 15, with the same fields as check_facebook_link.
	 */
	private String get_gaia_key(String p_gaia_id, String p_session_id, String p_app_id){
		WebQuery l_query = new WebQuery(JANUS_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_GAIA_KEY));
		l_query.getQueryParameters().put("u", p_gaia_id);
		l_query.getQueryParameters().put("i", p_session_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.runSynchronous();
		String l_result = l_query.getResponse();
	    return l_result;
	}	
	

	/**
	 * The activity is also kept here so log_in can reach its files directory.
	 */
	public Janus(Activity p_activity, Gaia p_gaia) {
		super(p_activity,p_gaia);
		m_janus_activity = p_activity;
	}
	
	public String request_for(int p_request_id, String p_param1, String p_param2,
			String p_param3, String p_param4, String p_param5,
			String p_param6, String p_param7, String p_param8,
			String p_param9, String p_param10) {
		// Stays "-101" for any id outside 0 to 15.
		String l_return_string = ERROR_REQUEST_INVALID;

		switch (p_request_id){
		// Each case passes param1, param2 and so on in order to the helper's leading arguments;
		// helpers taking two, three or four values read only those.
		case REQUEST_CREATE_USER:
			l_return_string = create_user(p_param1, p_param2, p_param3);
			break;
		case REQUEST_SESSION_KEY_NEW:
			l_return_string = log_in(p_param1, p_param2, p_param3);
			break;
		case REQUEST_SESSION_KEY_STATUS:
			l_return_string = request_key_status(p_param1, p_param2, p_param3);
			break;
		// Routes through log_in_reward, which hashes param2 just as log_in does.
		case REQUEST_SESSION_KEY_NEW_WITH_DR:
			l_return_string = log_in_reward(p_param1, p_param2, p_param3);
			break;
		case REQUEST_CREATE_FACEBOOK_USER:
			l_return_string = create_facebook_user(p_param1, p_param2);
			break;
		case REQUEST_LINK_FACEBOOK:
			l_return_string = create_facebook_link(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_FACEBOOK_LOGIN:
			l_return_string = facebook_login(p_param1, p_param2);
			break;
		case REQUEST_CREATE_TMP_ACCOUNT:
			l_return_string = create_tmp_user(p_param1, p_param2);
			break;
		case REQUEST_LOGIN_TMP_ACCOUNT:
			l_return_string = login_tmp_user(p_param1, p_param2);
			break;
		case REQUEST_ADD_EMAIL:
			l_return_string = add_email(p_param1, p_param2, p_param3);
			break;
		case REQUEST_UPDATE_EMAIL:
			l_return_string = update_email(p_param1, p_param2, p_param3);
			break;
		case REQUEST_LOGIN_DAYS_GET:
			l_return_string = login_days(p_param1, p_param2);
			break;
		case REQUEST_USER_ID:
			l_return_string = get_user_id(p_param1, p_param2);
			break;
		case REQUEST_DAILY_REWARD:
			l_return_string = get_daily_reward(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_FACEBOOK_CHECK_LINK:
			l_return_string = check_facebook_link(p_param1, p_param2, p_param3);
			break;
		case REQUEST_GAIA_KEY:
			l_return_string = get_gaia_key(p_param1, p_param2, p_param3);
			break;
			
		}
		
		return l_return_string;
	}
}
