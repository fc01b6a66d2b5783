/*
 * Facebook user type that holds a GraphUser reference and overrides the abstract login hook.
 */
package com.pelnera.facebook;

import com.facebook.model.GraphUser;

public class FacebookUser extends AbstractSNSUser {
	GraphUser facebookUser ;
	@Override
	void login() {
		
	}

}
