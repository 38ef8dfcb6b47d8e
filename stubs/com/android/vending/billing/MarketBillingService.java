// Stand-in for the legacy in-app billing store (the market's billing service). It answers unpaid:
// a purchase-information request is answered by a RESPONSE_CODE broadcast and a
// PURCHASE_STATE_CHANGED broadcast carrying the request's nonce and no orders. Only a test's own
// call (addOrder) puts an order in it; the store then sends IN_APP_NOTIFY and hands the order on in
// its next answer. Signed data is signed with the store's own key.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketBillingService {

    private static final List<String> orders = new ArrayList<>();
    private static long nextId = 1;
    private static KeyPair keyPair;

    private MarketBillingService() {
    }

    /** A test's call: the user has bought this order (its JSON); the store notifies the app. */
    public static synchronized void addOrder(Context context, String orderJson) {
        orders.add(orderJson);
        Intent intent = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification_id", String.valueOf(nextId++));
        context.sendBroadcast(intent);
    }

    /**
     * Handles a GET_PURCHASE_INFORMATION request (keys BILLING_REQUEST, NONCE): answers with
     * RESPONSE_CODE and REQUEST_ID, then broadcasts the result.
     */
    public static synchronized Bundle sendBillingRequest(Context context, Bundle request)
            throws JSONException, GeneralSecurityException {
        // Every request is served as GET_PURCHASE_INFORMATION: BILLING_REQUEST and NOTIFY_IDS go
        // unread and all added orders are sent, where the market answers only the notification ids
        // asked for.
        long requestId = nextId++;
        JSONArray answered = new JSONArray();
        for (String order : orders) {
            answered.put(new JSONObject(order));
        }
        orders.clear();
        String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", answered).toString();

        Intent response = new Intent("com.android.vending.billing.RESPONSE_CODE");
        response.setPackage(context.getPackageName());
        response.putExtra("request_id", requestId);
        response.putExtra("response_code", 0);
        context.sendBroadcast(response);

        Intent state = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        state.setPackage(context.getPackageName());
        state.putExtra("inapp_signed_data", signedData);
        state.putExtra("inapp_signature", sign(signedData));
        context.sendBroadcast(state);

        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putLong("REQUEST_ID", requestId);
        return answer;
    }

    /**
     * The key pair is made here on first use, so signatures verify only against it, not against
     * the app's publisher key as the market's do.
     */
    private static String sign(String data) throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
