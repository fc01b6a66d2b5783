/*
 * Agon turns numbered achievement, score and leaderboard requests into HTTP queries against the
 * server's agon endpoint and returns the raw response text. Callers go through request_for, which
 * picks one private builder by request id and maps the positional string arguments onto it. Each
 * builder creates a new WebQuery, fills its parameters, runs it and returns getResponse. No state
 * is kept between calls apart from the base URL. Each request id is also the value sent in the "r"
 * parameter, so the constants must match what the server expects.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

public class Agon extends ServiceProvider {

    // --- Constants ---

    public final static int REQUEST_ACHIEVEMENTLIST_GET = 0;
    public final static int REQUEST_ACHIEVEMENT_SET     = 1;
    public final static int REQUEST_SCORELIST_GET       = 2;
    public final static int REQUEST_SCORE_SET           = 3;
    public final static int REQUEST_LEADERBOARDLIST_SET = 4;
    public final static int REQUEST_RANK_GET            = 5;
    public final static int REQUEST_SCORE_GET           = 6;

    /**
     * request_for returns this when the id matches no branch. Like ERROR_NONE, it is a numeric
     * code held as a String so it can share the return type with server responses.
     */
    public final static String ERROR_REQUEST_INVALID = "-101";
    public final static String ERROR_NONE            = "0";

    

    // --- Constructors ---

    private final static String AGON_URL = Gaia.SERVER_URL + "agon";

    /**
     * Agon holds no fields of its own; the activity and Gaia reference go to ServiceProvider.
     */
    public Agon (Activity p_activity, Gaia p_gaia)
    {
        super (p_activity, p_gaia);
    }

    @Override
    public String request_for (int p_request_id,
                               String p_arg1,    String p_arg2, String p_arg3, String p_arg4,
                               String p_arg5,    String p_arg6, String p_arg7, String p_arg8,
                               String p_arg9,    String p_arg10)
    {
        // The default stays "-101" when no branch matches, for example for id 7 or -1, and then no
        // network call is made. p_arg7 to p_arg10 are never read here.
        String result = ERROR_REQUEST_INVALID;

        if (p_request_id == REQUEST_ACHIEVEMENTLIST_GET) {
            // For the session-based requests the argument order is user name, session key, app id.
            // The builders send these as "u", "i" and "a", so swapping positions sends the wrong
            // value under each key.
            result = get_achievements (p_arg1, p_arg2, p_arg3);
        } else if (p_request_id == REQUEST_ACHIEVEMENT_SET) {
            result = set_achievement (p_arg1, p_arg2, p_arg3, p_arg4);
        } else if (p_request_id == REQUEST_SCORELIST_GET) {
            // p_arg4 to p_arg6 are the leaderboard id, the ascending flag and the start position,
            // which the builder joins into one "f" value.
            result = get_scores (p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
        } else if (p_request_id == REQUEST_SCORE_SET) {
            result = set_score (p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
        } else if (p_request_id == REQUEST_LEADERBOARDLIST_SET) {
            result = get_leaderboards (p_arg1, p_arg2, p_arg3);
        } else if (p_request_id == REQUEST_RANK_GET) {
            // Rank and single-score lookups take only the user name and leaderboard id. The app id
            // comes from Gaia.m_app_id and no session key is sent.
            result = get_rank (p_arg1, p_arg2);
        } else if (p_request_id == REQUEST_SCORE_GET) {
            result = get_score (p_arg1, p_arg2);
        }

        return result;
    }

    private String get_achievements (String  p_uname, String  p_session_key, String  p_app_id)
    {
        // AGON_URL is built from Gaia.SERVER_URL when the Agon class initializes, so reassigning
        // SERVER_URL afterwards does not change it. A new WebQuery on each call means no
        // parameters carry over from an earlier request.
        WebQuery query = new WebQuery (AGON_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_ACHIEVEMENTLIST_GET));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        // getResponse is read only after runSynchronous returns, so the returned string belongs to
        // this run of the query.
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String set_achievement (String p_uname, String p_session_key, String p_app_id, String p_achievement_id)
    {
        WebQuery query = new WebQuery (AGON_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_ACHIEVEMENT_SET));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        // The achievement id is sent as "f", the key the other requests use for their
        // request-specific payload.
        query.getQueryParameters().put ("f", p_achievement_id);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String get_scores (String  p_uname, String  p_session_key, String  p_app_id, String p_leaderboard_id, String p_is_ascending, String p_start)
    {
        WebQuery query = new WebQuery (AGON_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_SCORELIST_GET));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        // The three values are joined with "|" in a fixed order. For example, leaderboard "lb1",
        // ascending "1" and start "0" give f=lb1|1|0. A null argument appears as the text "null".
        query.getQueryParameters().put ("f", p_leaderboard_id + "|" + p_is_ascending + "|" + p_start);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String set_score (String  p_uname, String  p_session_key, String  p_app_id, String p_leaderboard_id, String p_score, String p_use_higher)
    {
        WebQuery query = new WebQuery (AGON_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_SCORE_SET));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        // Score submission uses the same packing: leaderboard "lb1", score "500" and flag "1" give
        // f=lb1|500|1, sent with r=3.
        query.getQueryParameters().put ("f", p_leaderboard_id + "|" + p_score + "|" + p_use_higher);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String get_leaderboards (String p_uname, String  p_session_key, String  p_app_id)
    {
        WebQuery query = new WebQuery (AGON_URL);
        // This sends REQUEST_LEADERBOARDLIST_SET (4) as "r", the same id request_for used to reach
        // this method.
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_LEADERBOARDLIST_SET));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("a", p_app_id);
        query.getQueryParameters().put ("i", p_session_key);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String get_rank (String p_uname, String p_leaderboardID)
    {
        WebQuery query = new WebQuery (AGON_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_RANK_GET));
        query.getQueryParameters().put ("u", p_uname);
        query.getQueryParameters().put ("f", p_leaderboardID);
        // The static Gaia.m_app_id is read at call time. It is "gaia_app_default" unless the
        // four-argument Gaia.initInstance has set it.
        query.getQueryParameters().put ("a", Gaia.m_app_id);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }

    private String get_score (String p_uname, String p_leaderboardID)
    {
        WebQuery query = new WebQuery (AGON_URL);
        query.getQueryParameters().put ("r", Integer.toString(REQUEST_SCORE_GET));
        query.getQueryParameters().put ("u", p_uname);
        // This differs from get_rank only in the "r" value, 6 instead of 5.
        query.getQueryParameters().put ("f", p_leaderboardID);
        query.getQueryParameters().put ("a", Gaia.m_app_id);
        query.runSynchronous ();
        String result = query.getResponse ();
        return result;
    }
}
