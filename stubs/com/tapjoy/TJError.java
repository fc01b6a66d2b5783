// Stand-in for the Tapjoy SDK (not served by any registry): an event error.
package com.tapjoy;

public class TJError {
	public final String message;

	public TJError(String message) {
		this.message = message;
	}
}
