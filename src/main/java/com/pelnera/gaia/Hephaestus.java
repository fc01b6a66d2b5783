/*
 * Hephaestus maps numbered Facebook-related requests to queries against the server's hephaestus
 * endpoint and returns the response text unchanged. request_for chooses a handler by id. Each
 * handler builds a new WebQuery, sets "r" to the request id and "a" to an app id, packs request
 * values into "f", then runs the query and reads the response. Most handlers take the app id from
 * the static Gaia.m_app_id and send no user or session. The invitable-friends and global score
 * requests take user, session and app id from the caller. No state is kept between calls.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

public class Hephaestus extends ServiceProvider {

    public final static int REQUEST_FACEBOOK_CREATE  = 0;
    public final static int REQUEST_FACEBOOK_LINK    = 1;
    public final static int REQUEST_FACEBOOK_LOGIN   = 2;
    public final static int REQUEST_SCORELIST_FBFRIEND_GET       = 3;
    public final static int REQUEST_FB_SCORES_RANK_GET  		 = 4;
    public final static int REQUEST_FB_INVITABLE_FRIENDS 		 = 5;
    public final static int REQUEST_FB_FRIENDLIST_GET 		     = 6;
    public final static int REQUEST_FB_GLOBAL_SCORELIST 		 = 7;
    public final static int REQUEST_FB_GLOBAL_SCORELIST_TOP4WITHUSER = 9;

    public final static String ERROR_NONE            = "0";
    /**
     * request_for returns this when it finds no branch for the id, without contacting the server.
     */
    public final static String ERROR_REQUEST_INVALID = "-101";
    
    

    /**
     * This is built from Gaia.SERVER_URL at the moment the class initializes.
     */
    private final static String HEPHAESTUS_URL    = Gaia.SERVER_URL + "hephaestus";

    /**
     * Hephaestus holds no fields of its own; the activity and Gaia reference go to
     * ServiceProvider.
     */
    public Hephaestus (Activity p_activity, Gaia p_gaia)
    {
        super (p_activity, p_gaia);
    }


    @Override
    public String request_for (int p_request_id,
                               String  p_arg1, String p_arg2, String  p_arg3, String  p_arg4,
                               String  p_arg5, String p_arg6, String  p_arg7, String  p_arg8,
                               String  p_arg9, String p_arg10)
    {
        // The result stays "-101" for any id not handled below, such as 10 or -1.
        String result = ERROR_REQUEST_INVALID;

        if (p_request_id == REQUEST_FACEBOOK_CREATE)
        {
            result = "no implementation yet for REQUEST_FACEBOOK_CREATE";
        } else if (p_request_id == REQUEST_FACEBOOK_LINK)
        {
            result = "no implementation yet for REQUEST_FACEBOOK_LINK";
        } else if (p_request_id == REQUEST_FACEBOOK_LOGIN)
        {
            // Only p_arg1, the Facebook id, is used; the app id comes from Gaia.m_app_id.
            result = get_gaia_user_by_facebook_id (p_arg1);
        } else if (p_request_id == REQUEST_SCORELIST_FBFRIEND_GET)
        {
            // p_arg1 is the Facebook id and p_arg2 the leaderboard id; both end up joined in "f".
            result = get_scorelist_fbfriend (p_arg1, p_arg2);
        } else if (p_request_id == REQUEST_FB_SCORES_RANK_GET)
        {
            result = get_rank (p_arg1, p_arg2);
        } else if (p_request_id == REQUEST_FB_INVITABLE_FRIENDS)
        {
            // Unlike the lookups above, this request takes the user id, session id and app id from
            // the caller in p_arg1 to p_arg3, with the limit in p_arg4.
            result = get_invitables(p_arg1, p_arg2, p_arg3, p_arg4);
        } else if (p_request_id == REQUEST_FB_FRIENDLIST_GET)
        {
            result = get_friends(p_arg1, p_arg2);
        } else if (p_request_id == REQUEST_FB_GLOBAL_SCORELIST)
    	{
    		// The argument layout matches Agon's score list: user, session key, app id,
    		// leaderboard id, ascending flag, start.
    		result = get_globalscores (p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
    	} else if (p_request_id == REQUEST_FB_GLOBAL_SCORELIST_TOP4WITHUSER)
    	{
    		// This takes the same six arguments as the global list; only the "r" value differs, 9
    		// instead of 7.
    		result = get_globalscores_top4withuser (p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
    	}
    	

        return result;
    }

    private String get_gaia_user_by_facebook_id (String p_fbId)
    {
        WebQuery query = new WebQuery (HEPHAESTUS_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_FACEBOOK_LOGIN));
        // The app id is read from the static field at call time, so it reflects the latest
        // initInstance.
        query.getQueryParameters().put ("f", p_fbId);
        query.getQueryParameters().put ("a", Gaia.m_app_id);
        
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String get_scorelist_fbfriend (String  p_fbId, String  p_leaderboardId)
    {
        WebQuery query = new WebQuery (HEPHAESTUS_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_SCORELIST_FBFRIEND_GET));
        // The two values are joined with "|". For example, Facebook id "f1" and leaderboard "lb1"
        // give f=f1|lb1; a null argument appears as the text "null".
        query.getQueryParameters().put ("f", p_fbId+"|"+p_leaderboardId);
        query.getQueryParameters().put ("a", Gaia.m_app_id);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String get_rank (String  p_fbid, String  p_leaderboardID)
    {
    	WebQuery query = new WebQuery (HEPHAESTUS_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_FB_SCORES_RANK_GET));
        // The "f" layout is the same as the friend score list, sent with r=4.
        query.getQueryParameters().put ("f", p_fbid+"|"+p_leaderboardID);
        query.getQueryParameters().put ("a", Gaia.m_app_id);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }
    
    private String get_invitables (String p_gaia_id, String p_session_id, 
    		String p_app_id, String p_limitCount)
    {
    	WebQuery query = new WebQuery (HEPHAESTUS_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_FB_INVITABLE_FRIENDS));
        // The session id is sent as "i", and the limit goes into "f" on its own rather than joined
        // with other values.
        query.getQueryParameters().put ("u", p_gaia_id);
        query.getQueryParameters().put ("i", p_session_id);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("f", p_limitCount);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }
    
    private String get_friends (String p_fbid, String  p_limitCount)
    {
    	WebQuery query = new WebQuery (HEPHAESTUS_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_FB_FRIENDLIST_GET));
        // The Facebook id and limit are packed as fbid|limit, for example f=f1|20.
        query.getQueryParameters().put ("f", p_fbid+"|"+p_limitCount);
        query.getQueryParameters().put ("a", Gaia.m_app_id);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }
    
    private String get_globalscores (String  p_uname, String  p_session_key, String  p_app_id, String p_leaderboard_id, String p_is_ascending, String p_start)
    {
        WebQuery query = new WebQuery (HEPHAESTUS_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_FB_GLOBAL_SCORELIST));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        // Leaderboard, ascending flag and start are joined in that order, for example f=lb1|0|10.
        query.getQueryParameters().put ("f", p_leaderboard_id + "|" + p_is_ascending + "|" + p_start);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }
    
    private String get_globalscores_top4withuser (String  p_uname, String  p_session_key, String  p_app_id, String p_leaderboard_id, String p_is_ascending, String p_start)
    {
        WebQuery query = new WebQuery (HEPHAESTUS_URL);
        // Every parameter is shared with get_globalscores; the two requests differ only in "r".
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_FB_GLOBAL_SCORELIST_TOP4WITHUSER));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        query.getQueryParameters().put ("f", p_leaderboard_id + "|" + p_is_ascending + "|" + p_start);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }
}
