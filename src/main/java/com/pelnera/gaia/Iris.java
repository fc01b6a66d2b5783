/*
 * Wraps the user-to-user requests of the server's "iris" endpoint: raving about another user, rave
 * counts and lists, garage data, friends, user search and scores. request_for maps a request id to
 * a private helper. Every helper sends the same four keys: "r" for the request id, "u" for the
 * caller's user id, "a" for the app id and "i" for the session key. Helpers that take a fourth
 * argument also send it as "f". Each helper runs its query with runSynchronous and passes the
 * server's response string back unchanged, and Iris itself keeps no fields between calls.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

public class Iris extends ServiceProvider {
	public final static String ERROR_NONE 				= "0";
	public final static String ERROR_REQUEST_INVALID 	= "-101";
	private final static String IRIS_URL	= Gaia.SERVER_URL + "iris";
	
	/**
	 * Request ids double as the "r" value on the wire; there is no constant for 4, and request_for
	 * has no case for it.
	 */
	public final static int REQUEST_RAVE_USER 	= 0;
	public final static int REQUEST_RAVELIST_GET = 1;
	public final static int REQUEST_NUM_RAVES 	= 2;
	public final static int REQUEST_HAS_RAVED 	= 3;
	public final static int REQUEST_UPDATE_GARAGE = 5;
	public final static int REQUEST_GET_GARAGE 	= 6;
	public final static int REQUEST_GET_FRIENDS = 7;
	public final static int REQUEST_SEARCH_USER = 8;
	public final static int REQUEST_GET_SCORES 	= 9;
	
	/**
	 * Sends p_tag as "f" with request 5; the response string is returned without inspection.
	 */
	private String update_garage(String p_user_id, String p_session_key, String p_app_id, String p_tag){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_UPDATE_GARAGE));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);		
		l_query.getQueryParameters().put("f", p_tag);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}	
	
	/**
	 * Same shape as update_garage but with request 6, and p_otheruser in "f" in place of a tag.
	 */
	private String get_garage(String p_user_id, String p_session_key, String p_app_id, String p_otheruser){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_GET_GARAGE));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);		
		l_query.getQueryParameters().put("f", p_otheruser);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}		
	
	/**
	 * Carries no "f" field: only request id, user, app id and session key.
	 */
	private String get_friends(String p_user_id, String p_session_key, String p_app_id){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_GET_FRIENDS));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}		
	
	/**
	 * Request 8 with p_otheruser in "f"; the caller's id still goes in "u".
	 */
	private String search_user(String p_user_id, String p_session_key, String p_app_id, String p_otheruser){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_SEARCH_USER));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);		
		l_query.getQueryParameters().put("f", p_otheruser);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}		
	
	/**
	 * Like get_friends, sends only the four common keys, here with request 9.
	 */
	private String get_all_scores(String p_user_id, String p_session_key, String p_app_id){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_GET_SCORES));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}		
	
	/**
	 * Request 0: "u" carries the caller and "f" the other user, so swapping p_user_id and
	 * p_otheruser swaps which user is sent as the caller.
	 */
	private String rave_user(String p_user_id, String p_session_key, String p_app_id, String p_otheruser){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_RAVE_USER));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);		
		l_query.getQueryParameters().put("f", p_otheruser);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}	

	/**
	 * Dispatched for REQUEST_RAVELIST_GET (1); sends no "f" field.
	 */
	private String get_top_raves(String p_user_id, String p_session_key, String p_app_id){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_RAVELIST_GET));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}		
	
	/**
	 * Request 2 with p_otheruser in "f".
	 */
	private String get_num_raves(String p_user_id, String p_session_key, String p_app_id, String p_otheruser){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_NUM_RAVES));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);		
		l_query.getQueryParameters().put("f", p_otheruser);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}	

	/**
	 * Request 3; identical in shape to get_num_raves, differing only in the "r" value.
	 */
	private String get_has_raved(String p_user_id, String p_session_key, String p_app_id, String p_otheruser){
		WebQuery l_query = new WebQuery(IRIS_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_HAS_RAVED));
		l_query.getQueryParameters().put("u", p_user_id);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);		
		l_query.getQueryParameters().put("f", p_otheruser);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}	
	
	public Iris(Activity p_activity, Gaia p_gaia) {
		super(p_activity,p_gaia);
	}
	
	public String request_for(int p_request_id, String p_param1, String p_param2,
			String p_param3, String p_param4, String p_param5,
			String p_param6, String p_param7, String p_param8,
			String p_param9, String p_param10) {
		// Starts as "-101", which is returned for ids with no case, such as 4 or any negative id.
		String l_return_string = ERROR_REQUEST_INVALID;

		switch (p_request_id){
		// Every case passes param1 as the caller's user id, param2 as the session key and param3
		// as the app id; cases whose helper takes a fourth argument add param4 as the "f" value.
		case REQUEST_RAVE_USER:
			l_return_string = rave_user(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_RAVELIST_GET:
			l_return_string = get_top_raves(p_param1, p_param2, p_param3);
			break;
		case REQUEST_NUM_RAVES:
			l_return_string = get_num_raves(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_HAS_RAVED:
			l_return_string = get_has_raved(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_UPDATE_GARAGE:
			l_return_string = update_garage(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_GET_GARAGE:
			l_return_string = get_garage(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_GET_FRIENDS:
			l_return_string = get_friends(p_param1, p_param2, p_param3);
			break;
		case REQUEST_SEARCH_USER:
			l_return_string = search_user(p_param1, p_param2, p_param3, p_param4);
			break;
		case REQUEST_GET_SCORES:
			l_return_string = get_all_scores(p_param1, p_param2, p_param3);
			break;
		}
		
		return l_return_string;
	}
}
