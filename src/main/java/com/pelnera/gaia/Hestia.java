/*
 * Hestia sends friend-list and gift requests to the server's hestia endpoint, chooses the request
 * by id in request_for, and returns the response text unchanged. Every handler sends the user
 * name, session key and app id as "u", "i" and "a", plus the request id as "r"; some also add a
 * request-specific "f" value. find_user and the three gift methods are public, so callers can use
 * them directly as well as through request_for, and either path sends the same query. No state is
 * kept between calls.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

public class Hestia extends ServiceProvider {

    public final static int REQUEST_FRIENDLIST_GET = 0;
    public final static int REQUEST_FRIEND_ADD     = 1;
    public final static int REQUEST_FRIEND_REMOVE  = 2;
    public final static int REQUEST_FIND_USER      = 3;
    
    public final static int REQUEST_GIFTLIST_GET   = 4;
    public final static int REQUEST_SEND_GIFT  	   = 5;
    public final static int REQUEST_MYGIFTS_GET	   = 6;

    /**
     * request_for returns this for an id that matches no branch.
     */
    public final static String ERROR_REQUEST_INVALID = "-101";
    public final static String ERROR_NONE            = "0";

    /**
     * This is fixed from Gaia.SERVER_URL when the class initializes; later changes to SERVER_URL
     * do not reach it.
     */
    private final static String HESTIA_URL  = Gaia.SERVER_URL + "hestia";

    
    //       Friendlist
	private String add_friend (String p_uname, String p_session_key, String p_app_id, String p_friendname)
	{
	    // A new WebQuery is created on each call, so parameters never carry over between requests.
	    WebQuery query = new WebQuery (HESTIA_URL);
	    query.getQueryParameters().put ("r", Integer.toString(REQUEST_FRIEND_ADD));
	    query.getQueryParameters().put ("u", p_uname);
	    query.getQueryParameters().put ("a", p_app_id);
	    query.getQueryParameters().put ("i", p_session_key);
	    // The friend name goes alone into "f". remove_friend sends the same shape with r=2 instead
	    // of 1.
	    query.getQueryParameters().put ("f", p_friendname);
	    query.runSynchronous ();
	    String result = query.getResponse ();
	    return result;
	}
	
	private String remove_friend (String p_uname, String p_session_key, String p_app_id, String p_friendname)
	{
	    WebQuery query = new WebQuery (HESTIA_URL);
	    query.getQueryParameters().put ("r", Integer.toString(REQUEST_FRIEND_REMOVE));
	    query.getQueryParameters().put ("u", p_uname);
	    query.getQueryParameters().put ("a", p_app_id);
	    query.getQueryParameters().put ("i", p_session_key);
	    query.getQueryParameters().put ("f", p_friendname);
	    query.runSynchronous ();
	    String result = query.getResponse ();
	    return result;
	}
	
	private String get_friends (String  p_uname, String  p_session_key, String  p_app_id)
	{
	    WebQuery query = new WebQuery (HESTIA_URL);
	    query.getQueryParameters().put ("r", Integer.toString(REQUEST_FRIENDLIST_GET));
	    query.getQueryParameters().put ("u", p_uname);
	    query.getQueryParameters().put ("a", p_app_id);
	    query.getQueryParameters().put ("i", p_session_key);
	    // No "f" parameter is sent; the list is identified by user, session and app id alone.
	    query.runSynchronous ();
	    String result = query.getResponse ();
	    return result;
	}

	public String find_user (String p_uname, String p_session_key, String p_app_id, String p_findname)
	{
	    WebQuery query = new WebQuery (HESTIA_URL);
	    query.getQueryParameters().put ("r", Integer.toString(REQUEST_FIND_USER));
	    query.getQueryParameters().put ("u", p_uname);
	    query.getQueryParameters().put ("a", p_app_id);
	    query.getQueryParameters().put ("i", p_session_key);
	    // The search text is sent as "f", with r=3.
	    query.getQueryParameters().put ("f", p_findname);
	    query.runSynchronous ();
	    String result = query.getResponse ();
	    return result;
	}
	
	//        GiftList
		
	public String get_giftList(String  p_uname, String  p_session_key, String  p_app_id)
	{
	    WebQuery query = new WebQuery (HESTIA_URL);
	    query.getQueryParameters().put ("r", Integer.toString(REQUEST_GIFTLIST_GET));
	    query.getQueryParameters().put ("u", p_uname);
	    query.getQueryParameters().put ("a", p_app_id);
	    query.getQueryParameters().put ("i", p_session_key);
	    // The shape matches get_friends, but with r=4.
	    query.runSynchronous ();
	    String result = query.getResponse ();
	    return result;
	}		
	
	public String send_gift(String  p_uname, String  p_session_key, String  p_app_id, String  p_gift_id, String  p_receiver)
	{
		WebQuery query = new WebQuery (HESTIA_URL);
		query.getQueryParameters().put ("r", Integer.toString(REQUEST_SEND_GIFT));
		query.getQueryParameters().put ("u", p_uname);
		query.getQueryParameters().put ("a", p_app_id);
		query.getQueryParameters().put ("i", p_session_key);
		// Gift id and receiver are packed as gift|receiver; for example, gift "g1" to "u2" gives
		// f=g1|u2. A null argument appears as "null".
		query.getQueryParameters().put ("f", p_gift_id+"|"+p_receiver);
		query.runSynchronous ();
		String result = query.getResponse ();
		return result;
	}
	
	public String get_mygift_list (String p_uname, String  p_session_key, String  p_app_id)
	{
		WebQuery query = new WebQuery (HESTIA_URL);
		query.getQueryParameters().put ("r", Integer.toString(REQUEST_MYGIFTS_GET));
		query.getQueryParameters().put ("u", p_uname);
		query.getQueryParameters().put ("a", p_app_id);
		query.getQueryParameters().put ("i", p_session_key);
		// The parameters match get_giftList; only "r" differs, 6 instead of 4.
		query.runSynchronous ();
		String result = query.getResponse ();
		return result;
	}	
	
    /**
     * The activity and Gaia reference are passed to ServiceProvider; Hestia keeps no fields of its
     * own.
     */
    public Hestia (Activity p_activity, Gaia p_gaia)
    {
        super (p_activity, p_gaia);
    }

    @Override
    public String request_for (int p_request_id,
                               String p_arg1,    String p_arg2, String p_arg3, String p_arg4,
                               String p_arg5,    String p_arg6, String p_arg7, String p_arg8,
                               String p_arg9,    String p_arg10)
    {
        // Any id outside 0 to 6 returns "-101" without a network call.
        String result = ERROR_REQUEST_INVALID;

        if (p_request_id == REQUEST_FRIENDLIST_GET) {
        	// In every branch p_arg1 is the user, p_arg2 the session key and p_arg3 the app id.
        	// p_arg4 is the friend name, search name or gift id, and send_gift also uses p_arg5 as
        	// the receiver.
        	result = get_friends (p_arg1, p_arg2, p_arg3);
        } else if (p_request_id == REQUEST_FRIEND_ADD) {
        	result = add_friend (p_arg1, p_arg2, p_arg3, p_arg4);
        } else if (p_request_id == REQUEST_FRIEND_REMOVE) {
        	result = remove_friend (p_arg1, p_arg2, p_arg3, p_arg4);
        } else if (p_request_id == REQUEST_FIND_USER) {
        	result = find_user (p_arg1, p_arg2, p_arg3, p_arg4);
        } else if (p_request_id == REQUEST_GIFTLIST_GET) {
        	result = get_giftList(p_arg1, p_arg2, p_arg3);
        } else if (p_request_id == REQUEST_SEND_GIFT) {
        	result = send_gift(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5);
        } else if (p_request_id == REQUEST_MYGIFTS_GET) {
        	result = get_mygift_list(p_arg1, p_arg2, p_arg3);
        }

        return result;
    }
}
