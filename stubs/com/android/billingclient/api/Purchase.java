// Stand-in for Play Billing's Purchase: a purchase read from its signed JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return originalJson;
    }

    /** 1 purchased (JSON purchaseState 0), 2 pending (4), 0 otherwise. */
    public int b() {
        switch (json.optInt("purchaseState", -1)) {
            case 0: return 1;
            case 4: return 2;
            default: return 0;
        }
    }

    /** The purchase token. */
    public String c() {
        return json.optString("purchaseToken");
    }

    public String d() {
        return signature;
    }

    /** Acknowledged. */
    public boolean e() {
        return json.optBoolean("acknowledged");
    }

    String productId() {
        return json.optString("productId");
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
