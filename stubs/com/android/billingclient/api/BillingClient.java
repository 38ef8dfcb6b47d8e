// Stand-in for Play Billing's BillingClient: a store that answers unpaid. It connects and knows
// no products and no purchases; a purchase flow ends as cancelled. Only a test's own call
// (addProduct, addPurchase) puts a product or a paid purchase in it. Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import m0.a_2;
import m0.b_2;
import m0.c_2;
import m0.d_2;
import m0.e_2;
import m0.f_2;
import m0.g_2;
import m0.h_2;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private static final List<SkuDetails> products = Collections.synchronizedList(new ArrayList<SkuDetails>());
    /** Purchases a test has paid for, handed out by the next flow for their product. */
    private static final List<Purchase> payments = Collections.synchronizedList(new ArrayList<Purchase>());
    /** Purchases handed out and not consumed. */
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());

    private final g_2 purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(g_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** A test's call: the store sells this in-app product. */
    public static void addProduct(String sku, String title, long priceMicros) throws JSONException {
        products.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price_amount_micros", priceMicros).toString()));
    }

    /** A test's call: the user pays, and the next purchase flow for the purchase's product hands it out. */
    public static void addPurchase(Purchase purchase) {
        payments.add(purchase);
    }

    /** A test's call: the store forgets all products and purchases. */
    public static void clear() {
        products.clear();
        payments.clear();
        owned.clear();
    }

    public static Builder e(Context context) {
        return new Builder();
    }

    private void answer(Runnable runnable) {
        handler.post(runnable);
    }

    /** Ready once connected. */
    public boolean c() {
        return ready;
    }

    /** Starts the connection. */
    public void h(final c_2 listener) {
        // Connects at once and always with OK, with ready true before the answer is posted; Play
        // Billing connects asynchronously and can answer with an error code.
        ready = true;
        answer(() -> listener.b(new BillingResult(OK)));
    }

    /** Queries the products of the given ids and type. */
    public void g(SkuDetailsParams params, final h_2 listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (products) {
            for (SkuDetails sku : products) {
                if (params.skus.contains(sku.c()) && sku.type().equals(params.type)) {
                    found.add(sku);
                }
            }
        }
        answer(() -> listener.a(new BillingResult(OK), found));
    }

    /** Queries the purchases owned and not consumed. */
    public void f(String type, final f_2 listener) {
        final List<Purchase> found = new ArrayList<>(owned);
        answer(() -> listener.a(new BillingResult(OK), found));
    }

    /** Launches a purchase flow: it hands out a paid purchase of the product, else ends as cancelled. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown, the activity is unused and the result is OK even before
        // h(); Play Billing shows the store's screen and returns an error code when not ready.
        Purchase paid = null;
        synchronized (payments) {
            for (Purchase purchase : payments) {
                if (purchase.productId().equals(params.skuDetails.c())) {
                    paid = purchase;
                    break;
                }
            }
            payments.remove(paid);
        }
        if (paid == null) {
            answer(() -> purchasesUpdatedListener.a(new BillingResult(USER_CANCELED), null));
        } else {
            owned.add(paid);
            final List<Purchase> list = Collections.singletonList(paid);
            answer(() -> purchasesUpdatedListener.a(new BillingResult(OK), list));
        }
        return new BillingResult(OK);
    }

    private Purchase findOwned(String purchaseToken) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.c().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** Acknowledges an owned purchase. */
    public void a(a_2 params, final b_2 listener) {
        Purchase purchase = findOwned(params.purchaseToken);
        int code = ITEM_NOT_OWNED;
        if (purchase != null) {
            try {
                owned.set(owned.indexOf(purchase), new Purchase(
                        new JSONObject(purchase.a()).put("acknowledged", true).toString(), purchase.d()));
                code = OK;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final BillingResult result = new BillingResult(code);
        answer(() -> listener.a(result));
    }

    /** Consumes an owned purchase. */
    public void b(final d_2 params, final e_2 listener) {
        Purchase purchase = findOwned(params.purchaseToken);
        final BillingResult result = new BillingResult(purchase != null && owned.remove(purchase) ? OK : ITEM_NOT_OWNED);
        answer(() -> listener.a(result, params.purchaseToken));
    }

    public static final class Builder {
        private g_2 listener;

        public Builder d(g_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        /**
         * Builds even with no listener set; Play Billing's build throws IllegalArgumentException
         * when the purchases-updated listener is missing.
         */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}
