/*
 * Implements the fs callback by handing the request, response, data and value map, unchanged, to
 * the static gr.a.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gu implements fs {
    gu() {
    }

    @Override
    public void a(fq request, fr response, gx data, HashMap<String, Object> values) throws Exception {
        gr.a(request, response, data, values);
    }
}
