/*
 * Handles three legacy billing intents and stops itself after each one. A purchase-information
 * request is sent with a fresh nonce, and its request id is kept in pendingRequestId. A
 * purchase-state change is verified through Security, and each verified order is handed to
 * BackgroundWorker. A response code is logged only when its request id matches the pending one,
 * which then clears it. The service never binds.
 */
package jp.co.soltavex.legend.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.util.Logger;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;

/**
 * 旧課金サービス: AppReceiverから起動される。
 * 購入情報をnonce付きでストアに要求し、購入状態の変更を検証して注文を記録し、レスポンスコードを記録する。
 */
public class AppService extends Service {

    /** 応答待ちのリクエストID */
    public static long pendingRequestId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action and falls through to stopSelf.
        String action = intent == null ? null : intent.getAction();
        if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
            getPurchaseInformation(intent.getStringExtra("notification_id"));
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing code defaults to RESULT_ERROR's ordinal, 6.
            int responseCode = intent.getIntExtra("response_code", BillingConstants.ResponseCode.RESULT_ERROR.ordinal());
            // Answers to any other request are ignored; a match clears the pending id.
            if (requestId == pendingRequestId) {
                Logger.info("AppService", "request " + requestId + " answered");
                BillingConstants.ResponseCode.logResponseCode(responseCode);
                pendingRequestId = 0;
            }
        }
        // stopSelf(startId) stops the service only if no newer start has arrived. START_NOT_STICKY
        // keeps the system from restarting it with a null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void getPurchaseInformation(String notificationId) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", "GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", Security.generateNonce());
        // Asks only for the one notification that triggered this intent.
        request.putStringArray("NOTIFY_IDS", new String[]{notificationId});
        try {
            Bundle response = MarketBillingService.sendBillingRequest(this, request);
            // Kept so that the later RESPONSE_CODE intent can be matched to this request.
            pendingRequestId = response.getLong("REQUEST_ID");
            BillingConstants.ResponseCode.logResponseCode(response.getInt("RESPONSE_CODE"));
        } catch (Exception e) {
            Log.e("AppService", "GET_PURCHASE_INFORMATION failed", e);
        }
    }

    private void purchaseStateChanged(String signedData, String signature) {
        ArrayList purchases = Security.verifyPurchase(signedData, signature);
        // null means verification failed, and nothing is recorded.
        if (purchases == null) {
            return;
        }
        for (Object o : purchases) {
            Security.PurchaseInfo p = (Security.PurchaseInfo) o;
            // 注文IDを最後の引数で渡す
            BackgroundWorker.startWorker(this, p.state, p.developerPayload, p.productId, p.purchaseTime, p.orderId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so bindService callers get no interface.
        return null;
    }
}
