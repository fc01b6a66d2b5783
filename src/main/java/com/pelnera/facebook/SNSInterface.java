/*
 * Callback contract a social-network manager uses to report to its host: login and logout
 * outcomes, post and invite dialog status, invite lists as strings, and the host Activity it
 * needs.
 */
package com.pelnera.facebook;

import android.app.Activity;

public interface SNSInterface {
	    public void loginSuccess(final String userId, final String userName, final String accessToken);
	    public void loginFailed();
	    public void fbLoginCancelled();
	    public void logoutSuccess();
	    
	    void postStatus(SNSManager.FbDialogStatus status);
	    void inviteStatus(SNSManager.FbDialogStatus status);
	    
	    void listInvitedSuccess(String invitedUsers);
	    void listInvitesSuccess(String invites);
	    
	    Activity getActivity();
}
