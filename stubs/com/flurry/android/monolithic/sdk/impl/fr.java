// Stand-in for an internal type of the Flurry SDK (not served by any registry); gu.java names it.
package com.flurry.android.monolithic.sdk.impl;

class fr {
}
