/*
 * Base type for social-network users, with a package-private login hook for concrete subclasses to
 * supply.
 */
package com.pelnera.facebook;

public abstract class AbstractSNSUser {
	abstract void login();
}
