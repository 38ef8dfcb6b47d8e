/*
 * Wraps a BillingClient for one MainActivity. initialize builds the client and starts its setup.
 * When setup reports code 0, it queries details for seven fixed item ids and stores them in
 * skuDetails, then queries existing purchases, and only after that sets initialized.
 * launchPurchase matches a sku against the stored details and starts the purchase flow. Updates
 * arrive in purchasesUpdatedListener and are forwarded to mainActivity.purchaseListener. Past
 * purchases in state 1 go through handlePurchase, which either consumes or acknowledges them and
 * reports each result to purchaseListener. skuDetails stays null until the details query succeeds,
 * so every lookup depends on initialize having completed.
 */
package jp.co.soltavex.legend.android;

import android.app.Activity;
import android.content.Context;

import app.util.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import m0.f_2;
import m0.g_2;
import m0.h_2;

import org.json.JSONObject;

/**
 * BillingManager 課金システム
 */
public class BillingManager {

    /** 購入リスト */
    private List skuDetails;
    /** 課金クライアント セットアップ */
    private BillingClient billingClient = null;
    /** 現在のActivityインスタンス */
    private WeakReference activityRef = null;
    /** 保留アイテムID */
    private String pendingSku = null;
    /** 完了フラグ */
    private boolean initialized = false;
    /** MainActivity */
    private MainActivity mainActivity = null;

    /**
     * Installed on the client in initialize. Every reply is logged, but only a billingResult.b()
     * of 0 with a non-null list reaches onPurchasesUpdated.
     */
    private g_2 purchasesUpdatedListener = new g_2() {
        /**
         * [Google]購入されたアイテム / エラーコードを受け取ります
         * @param billingResult 購入結果
         * @param purchases 購入されたアイテム
         */
        @Override
        public void a(BillingResult billingResult, List purchases) {
            Logger.info("PurchaseBillingClient", "[LOC] : purchasesUpdatedListener : getResponseCode = " + billingResult.b());

            if (billingResult.b() == 0 && purchases != null) {
                mainActivity.purchaseListener.onPurchasesUpdated(purchases);
                Logger.info("PurchaseBillingClient", "[LOC] : purchasesUpdatedListener : purchases = " + purchases);
            } else {
                // その他のレスポンスコードは何もしない
                billingResult.b();
            }
        }
    };

    /**
     * 購入したアイテムのリスト取得リスナー
     */
    private f_2 purchasesResponseListener = new f_2() {
        /**
         * [Google] 非同期レスポンス
         * @param billingResult 結果
         * @param purchases 購入されたアイテムのリスト
         */
        @Override
        public void a(BillingResult billingResult, List purchases) {
            // Receives the reply to the purchases query issued after the details load. Each
            // purchase whose b() is 1 goes to handlePurchase, and all other states are skipped.
            if (billingResult.b() == 0 && purchases != null) {
                Logger.info("PurchaseBillingClient", "[LOC][purchasesResponseListener] purchases = " + purchases);
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = (Purchase) purchases.get(i);
                    int purchaseState = purchase.b();
                    Logger.info("PurchaseBillingClient", "[LOC][purchasesResponseListener] purchase state = " + purchaseState);
                    // 購入済み(1)のアイテムを処理する
                    if (purchaseState == 1) {
                        handlePurchase(purchase);
                    }
                }
            }
        }
    };

    /** 保留中購入 */
    Purchase pendingPurchase = null;
    /**
     * Acknowledgement認証
     * 購入が完了したことをGoogle Playに通知する
     */
    private m0.b_2 acknowledgeListener = new m0.b_2() {
        /**
         * [Google] Acknowledgementレスポンス
         * @param billingResult 処理結果
         */
        @Override
        public void a(BillingResult billingResult) {
            // pendingPurchase is the purchase handlePurchase last sent for acknowledgement. It is
            // reported on code 0 and cleared on every reply, so only one acknowledgement is
            // tracked at a time.
            Logger.info("PurchaseBillingClient", "[LOC][AcknowledgePurchaseResponseListener] getResponseCode = " + billingResult.b());
            if (billingResult.b() == 0) {
                mainActivity.purchaseListener.onPurchaseVerify(pendingPurchase);
            }
            pendingPurchase = null;
        }
    };

    /**
     * アイテムIDを元に、購入処理をする
     * @param sku アイテムID
     */
    public void launchPurchase(String sku) {
        // Returns at once when billingClient.c() is false, leaving pendingSku and
        // mainActivity.purchasing unchanged.
        if (!billingClient.c()) {
            Logger.info("PurchaseBillingClient", "Failed to billing by billingClient not ready");
            return;
        }

        // pendingSku is set before the search and stays set even when no detail matches.
        pendingSku = sku;

        // アイテムIDに一致するSkuDetailsを取得する
        for (SkuDetails skuDetails: (List<SkuDetails>) skuDetails) {
            // skuDetails is null until the details query in initialize succeeds, so this loop
            // needs initialize to have finished. An unknown sku matches nothing and starts no
            // flow.
            String skuId = skuDetails.c();
            if (pendingSku.equals(skuId)) {
                // アイテムの購入処理を実行する
                mainActivity.purchasing = true;
                BillingFlowParams billParams = BillingFlowParams
                        .a()
                        .b(skuDetails)
                        .a();

                // The activity comes from the weak reference set in initialize.
                billingClient.d((Activity)activityRef.get(), billParams);
            }
        }
    }

    /**
     * 消費処理
     * アイテムを消費する
     * @param purchase なんのアイテムか
     */
    public void consumePurchase(Purchase purchase) {
        if (!billingClient.c()) {
            Logger.info("PurchaseBillingClient", "Failed to consumeAsync by billingClient not ready");
            return;
        }

        // Builds the consume params from purchase.c(). A reply whose b() is 0 reports the captured
        // purchase to onConsumeFinished; any other reply is only logged.
        m0.d_2 consumeParams =
                m0.d_2.b()
                        .b(purchase.c())
                        .a();

        m0.e_2 listener = new m0.e_2() {
            @Override
            public void a(BillingResult billingResult, String purchaseToken) {
                if (billingResult.b() != 0) {
                    Logger.info("PurchaseBillingClient", "Failed to onConsumeResponse, responseCode = " + billingResult.b());
                } else {
                    mainActivity.purchaseListener.onConsumeFinished(billingResult, purchase);
                }
            }
        };
        Logger.info("PurchaseBillingClient", "[LOC] : consumeAsync : purchase = " + purchase);
        billingClient.b(consumeParams, listener);
    }

    /**
     * アイテム名
     * @param skuDetails アイテム詳細
     * @return アイテム名
     */
    public String getSkuTitle(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return null;
        }
        return skuDetails.b();
    }

    /**
     * 定価の get
     * @param skuDetails アイテム詳細
     * @return アイテムの定価
     */
    public double getPriceAmount(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return 0;
        }
        // Divides as a double by 1000000, so an a() of 1200000 gives 1.2. A null argument returns
        // 0 instead.
        return (double)skuDetails.a() / 1000000;
    }

    /**
     * 購入済みアイテムのskuDetail取得
     * @param purchase 購入履歴
     * @return アイテム詳細
     */
    public SkuDetails getSkuDetailsOf(Purchase purchase) {
        if (purchase == null) {
            return null;
        }

        try {
            // Parses the string from purchase.a() as JSON and reads productId. A parse failure or
            // a missing key returns null rather than throwing.
            String originalJson = purchase.a();
            JSONObject json = new JSONObject(originalJson);
            String productId = json.getString("productId");
            return findSkuDetails(productId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * アイテム詳細の取得
     * @param productId アイテムID（商品コード）
     * @return アイテム詳細
     */
    public SkuDetails findSkuDetails(String productId) {
        // Returns null without searching when billingClient.c() is false. productId must not be
        // null, and the first detail whose c() equals it is returned.
        if (!billingClient.c()) return null;

        for (SkuDetails skuDetails : (List<SkuDetails>) skuDetails) {
            if (productId.equals(skuDetails.c())) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * 購入アイテムの処理
     * [Google] 購入アイテムの状態によって、消費するか承認するかを判断する。
     * @param purchase 購入アイテム
     */
    public void handlePurchase(Purchase purchase) {
        Logger.info("PurchaseBillingClient", "[LOC][handlePurchase] purchase = " + purchase);
        // purchase.e() selects consumption. Otherwise the purchase is kept in pendingPurchase so
        // acknowledgeListener can report it, and the acknowledgement params are built from
        // purchase.c().
        if (purchase.e()) {
            consumePurchase(purchase);

        } else {
            pendingPurchase = purchase;
            m0.a_2 acknowledgePurchaseParams =
                    m0.a_2.b()
                            .b(purchase.c())
                            .a();
            billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
        }
    }

    /**
     * 初期化処理
     * @param activity activity
     */
    public void initialize(Context activity) {
        // The context is kept weakly here but cast to MainActivity and held strongly below. Any
        // other Context type therefore throws only after the client has been built.
        this.activityRef = new WeakReference(activity);

        this.billingClient = BillingClient.e(activity)
                .d(purchasesUpdatedListener)
                .b()
                .a();
        this.mainActivity = (MainActivity) activity;

        // If billingClient.c() is already true, setup is skipped, so neither the details query nor
        // the initialized flag is refreshed.
        if (billingClient.c()) {
            return;
        }

        // [Google] Start the set up process.
        // this process is asynchronous
        billingClient.h(new m0.c_2() {
            @Override
            public void a() {
                // 認承失敗したときにこの行動が呼び出す。
                Logger.info("PurchaseBillingClient", "課金承認失敗");
            }

            /**
             * @param billingResult 処理結果
             */
            @Override
            public void b(BillingResult billingResult) {
                // ネットワークにより接続するときに発動
                int responseCode = billingResult.b();
                // Only code 0 goes on to the details query; any other code is logged, and
                // initialized stays false.
                if (responseCode == 0) {
                    List idList = new ArrayList();
                    idList.add("jp.co.soltavex.legend.virtualmoney001");
                    idList.add("jp.co.soltavex.legend.virtualmoney002");
                    idList.add("jp.co.soltavex.legend.virtualmoney003");
                    idList.add("jp.co.soltavex.legend.virtualmoney004");
                    idList.add("jp.co.soltavex.legend.virtualmoney005");
                    idList.add("jp.co.soltavex.legend.virtualmoney006");
                    idList.add("jp.co.soltavex.legend.virtualmoney007");

                    SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.c();
                    paramsBuilder.b(idList).c("inapp");

                    // [Google] The parameters constructed above are passed to the SKU details query.
                    billingClient.g(paramsBuilder.a(), new h_2() {
                        @Override
                        public void a(BillingResult billingResult, List list) {
                            // Process the result.
                            // 課金サーバー上のデータを読み込んで、同期が終わったときに呼び出される
                            if (billingResult.b() == 0) {
                                // Replaces the stored details with the reply list. initialized
                                // turns true only here, after the purchases query is issued, so
                                // isReady stays false if setup or the details query fails.
                                skuDetails = list;
                                Logger.info("PurchaseBillingClient", "[LOC] : initialize : mSkuDetailsList = " + skuDetails);

                                // 課金サーバーから購入したアイテムを入手
                                billingClient.f("inapp", purchasesResponseListener);

                                initialized = true;

                            } else {
                                Logger.info("PurchaseBillingClient", "Failed to querySkuDetailsAsync, responseCode = " + billingResult.b());

                            }
                        }
                    });
                } else {
                    // responseCodeが完了したことを通知(エラー時)
                    Logger.info("PurchaseBillingClient", "Failed to onBillingSetupFinished, responseCode = " + responseCode);
                }
            }
        });
    }

    /**
     * 購入処理状態
     * @return 課金処理完了フラグ
     */
    public boolean isReady() {
        return initialized;
    }
}
