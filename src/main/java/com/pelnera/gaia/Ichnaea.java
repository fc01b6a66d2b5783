/*
 * Sends event reads and writes for a user to the server's "ichnaea" endpoint. request_for picks
 * one of two private helpers by request id. Each helper builds a WebQuery with the request id,
 * user, app id and session key, and packs the event id with a second value into one pipe-joined
 * field. It then runs the query with runSynchronous and returns the response string unchanged.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

public class Ichnaea extends ServiceProvider {
	public final static String ERROR_REQUEST_INVALID 	= "-101";
	private final static String ICHNAEA_URL	= Gaia.SERVER_URL + "ichnaea";
	
	/**
	 * These ids are also the "r" value sent to the server, so renumbering them changes what the
	 * server receives.
	 */
	public final static int REQUEST_EVENT_GET = 0;
	public final static int REQUEST_EVENT_SET = 1;
	
	private String event_get(String p_uname, String p_session_key, String p_app_id, String p_event_id, String p_count){
		WebQuery l_query = new WebQuery(ICHNAEA_URL);
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_EVENT_GET));
		l_query.getQueryParameters().put("u", p_uname);		
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);	
		// Event id and count travel as one field, e.g. id "7" and count "10" give "f=7|10".
		String l_event_and_count = p_event_id + "|" + p_count;
		l_query.getQueryParameters().put("f", l_event_and_count);		
		l_query.runSynchronous();
		return l_query.getResponse();
	}

	private String event_set(String p_uname, String p_session_key, String p_app_id, String p_event_id, String p_tag){
		WebQuery l_query = new WebQuery(ICHNAEA_URL);	
		l_query.getQueryParameters().put("r", Integer.toString(REQUEST_EVENT_SET));
		l_query.getQueryParameters().put("u", p_uname);
		l_query.getQueryParameters().put("a", p_app_id);
		l_query.getQueryParameters().put("i", p_session_key);
		// Same packing as event_get but under key "t", e.g. id "7" and tag "abc" give "t=7|abc".
		String l_eventid_and_tag = p_event_id + "|" + p_tag;
		l_query.getQueryParameters().put("t", l_eventid_and_tag);				
		l_query.runSynchronous();
		return l_query.getResponse();
	}
	

	public Ichnaea(Activity p_activity, Gaia p_gaia) {
		super(p_activity,p_gaia);
	}
	
	public String request_for(int p_request_id, String p_param1, String p_param2,
			String p_param3, String p_param4, String p_param5,
			String p_param6, String p_param7, String p_param8,
			String p_param9, String p_param10) {
		// Any id other than 0 or 1 matches no case and returns "-101".
		String l_return_string = ERROR_REQUEST_INVALID;

		switch (p_request_id){
		// For both cases param1 to param5 map in order to user, session key, app id, event id, and
		// the count or tag.
		case REQUEST_EVENT_GET:
			l_return_string = event_get(p_param1, p_param2, p_param3, p_param4, p_param5);
			break;
		case REQUEST_EVENT_SET:
			l_return_string = event_set(p_param1, p_param2, p_param3, p_param4, p_param5);
			break;
		}
		
		return l_return_string;
	}
}
