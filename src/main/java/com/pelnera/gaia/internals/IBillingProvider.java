/*
 * Declares a billing provider: init with an activity and public key, buy by merchant id, then read
 * an int status from the STATE constants, a message and a signature.
 */
package com.pelnera.gaia.internals;

import android.app.Activity;

public interface IBillingProvider {
    public static final int STATE_SUCCEEDED = 0;
    public static final int STATE_CANCELLED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_INIT = 3;
    public static final int STATE_WAITING = -1;

    void init(Activity p_activity, String p_publicKey);
    String buy(String p_merchantId);
    String getMessage();
    int getStatus();
    String getSignature();
    void interruptPurchase();
}
