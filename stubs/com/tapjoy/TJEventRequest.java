// Stand-in for the Tapjoy SDK (not served by any registry): an action an event's content asks for.
package com.tapjoy;

public class TJEventRequest {
}
