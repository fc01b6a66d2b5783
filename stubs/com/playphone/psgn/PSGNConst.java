// Stand-in for the PlayPhone PSGN SDK (not served by any registry): property and action names.
package com.playphone.psgn;

public final class PSGNConst {
	public static final String PROPERTY_SECRET_KEY = "secretKey";
	public static final String PROPERTY_ICON_GRAVITY = "iconGravity";
	public static final String PROPERTY_TEST_MODE = "testMode";
	public static final String PSGN_SHOW_ICON = "showIcon";
	public static final String PSGN_PURCHASE = "purchase";
	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "itemId";

	private PSGNConst() {
	}
}
