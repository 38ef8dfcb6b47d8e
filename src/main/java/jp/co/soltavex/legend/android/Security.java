/*
 * Parses signed purchase data into PurchaseInfo records, accepting a batch only when its nonce
 * came from generateNonce. Nonces live in a static set. generateNonce adds one; verifyPurchase
 * checks it before reading any orders and removes it only after every order has parsed, so a given
 * nonce is accepted by one successful call. Null data, an unknown nonce or any JSON error returns
 * null instead of a list.
 */
package jp.co.soltavex.legend.android;

import android.util.Log;

import app.util.Logger;

import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Security {

    /**
     * One static generator and one static set shared by every caller in the process.
     */
    private static final SecureRandom random = new SecureRandom();
    private static HashSet nonces = new HashSet();

    /**
     * Holder for one parsed order. notificationId and developerPayload may be null, and orderId is
     * an empty string when the JSON has none.
     */
    public static class PurchaseInfo {
        public BillingConstants.PurchaseState state;
        public String notificationId;
        public String productId;
        public String orderId;
        public long   purchaseTime;
        public String developerPayload;
        public PurchaseInfo(BillingConstants.PurchaseState state, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
            this.state            = state;
            this.notificationId   = notificationId;
            this.productId        = productId;
            this.orderId          = orderId;
            this.purchaseTime     = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }

    /** A fresh nonce, remembered until verifyPurchase uses it. */
    public static long generateNonce() {
        long nonce = random.nextLong();
        nonces.add(nonce);
        return nonce;
    }

    public static boolean containsNonce(long nonce) {
        return nonces.contains(nonce);
    }
    public static void removeNonce(long nonce) {
        nonces.remove(nonce);
    }

    /**
     * レシートの中身を解析する。
     * @return レシート情報
     */
    public static java.util.ArrayList verifyPurchase(String signedData, String signature) {
        Logger.info("Security", "------ verifyPurchase -------");
        if (signedData == null){
            Log.e("Security", "data is null");
            return null;
        }
        try {
            JSONObject json = new JSONObject(signedData);
            // A missing or non-numeric nonce reads as 0 and is then checked against the set like
            // any other value.
            long nonce = json.optLong("nonce");

            java.util.ArrayList purchases = new java.util.ArrayList();
            JSONArray orders = json.optJSONArray("orders");

            Logger.info("------- verifyPurchase.nonce -------", "nonce:" + nonce + "," + containsNonce(nonce));

            if (!containsNonce(nonce)) {
                Log.w("Security", "Nonce not found: " + nonce);
                return null;
            }

            int order_len = 0;
            // A missing orders array means zero iterations, so the call returns an empty list and
            // still removes the nonce.
            if(orders != null){
                order_len = orders.length();
            }

            for (int i = 0; i < order_len; ++i) {
                JSONObject object    = orders.getJSONObject(i);

                // purchaseState, productId and purchaseTime are required. If any is missing, a
                // JSONException makes the whole batch return null and the nonce is kept.
                BillingConstants.PurchaseState purchaseState = BillingConstants.PurchaseState.fromCode(object.getInt("purchaseState"));
                String productId  = object.getString("productId");
                long purchaseTime = object.getLong("purchaseTime");
                // A JSON null or an absent orderId both become an empty string.
                String orderId    = object.isNull("orderId") ? "" : object.optString("orderId", "");
                String notificationId = null;
                if (object.has("notificationId")) {
                    notificationId = object.getString("notificationId");
                }

                String developerPayload = null;
                if (object.has("developerPayload")) {
                    developerPayload = object.getString("developerPayload");
                }

                // Add purchase info to collection
                purchases.add(new PurchaseInfo(purchaseState, notificationId, productId,
                        orderId, purchaseTime, developerPayload));
            }

            // The nonce is removed only after every order has parsed, so a failed parse leaves it
            // usable for a retry.
            removeNonce(nonce);
            return purchases;
        } catch (JSONException e) {
            Log.e("Security", "JSON exception: ", e);
            return null;
        }
    }
}
