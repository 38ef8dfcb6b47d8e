// Stand-in for Play Billing's SkuDetails: a product of the store, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    /** Price in micros. */
    public long a() {
        return json.optLong("price_amount_micros");
    }

    public String b() {
        return json.optString("title");
    }

    /** The product id. */
    public String c() {
        return json.optString("productId");
    }

    String type() {
        return json.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
