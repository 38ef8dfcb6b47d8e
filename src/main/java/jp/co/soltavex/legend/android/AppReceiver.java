/*
 * Handles in-app billing broadcasts and confirms purchases with the game server. A purchase-state
 * broadcast is always forwarded to AppService. When the nonce in its signed data is known to
 * Security, handlePurchase also runs one second later. handlePurchase sends the first order to the
 * server with sendPurchaseToServer and checks the result code and developer payload. On success it
 * marks the order completed and broadcasts a page reload. Otherwise PurchaseRetryScheduler repeats
 * the server call every second. The static retryPending flag, pendingOrders and
 * MainActivity.developerPayloads are shared by every instance and by the retry runnables.
 */
package jp.co.soltavex.legend.android;

import app.orders.OrderDao;
import app.orders.UserDao;
import app.prefs.PreferenceUtils;
import app.referrer.InstallRecord;
import app.referrer.KeyValuePair;
import app.referrer.StringIds;
import app.util.AppUtils;
import app.util.KeyHasher;
import app.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppReceiver extends BroadcastReceiver {

	/**
	 * Filled lazily from AppUtils.fetchPurchasePrices on the first findPendingOrder call; being
	 * static, the list survives across receiver instances.
	 */
	public static ArrayList pendingOrders;

	private void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());
	}

	/**
	 * Returns a map holding either "json_result_key" with the response body or
	 * "connection_error_key" for a non-2xx status or a timeout. A malformed URL or any other
	 * IOException leaves the map empty, so callers, which only test for the error key, go on to
	 * parse a null result.
	 */
	private HashMap sendPurchaseToServer(Context context, String orderId, String productId, String signedData, String signature){
		Logger.debug("AppReceiver", "callBillingReflectionApi() start....");
		// The native SQLCipher libraries are loaded here, before the DAO read just below.
		SQLiteDatabase.loadLibs(context);
		HashMap hm = new HashMap();

		String uuid = new UserDao().getUuid(context);
		Logger.debug("AppReceiver", "callBillingReflectionApi:uuid:" + uuid);

		int environment = AppUtils.getDefaultEnvironment();
		StringBuilder baseUrl = new StringBuilder();
		String devHost = "";
		if (4 == environment || 5 == environment || 6 == environment || 0 == environment) {
			SharedPreferences hostPrefs = PreferenceUtils.getDefaultPreferences(context);
			Resources res = context.getResources();
			devHost = hostPrefs.getString("host", res.getString(StringIds.host));
			Logger.debug("AppReceiver", "devHost:" +devHost);
			if(devHost.indexOf(":8080") < 0)
			{
				baseUrl.append("https://");
			}
			else
			{
				baseUrl.append("http://");
			}

		} else if (3 == environment) {
			baseUrl.append("http://");
		} else {
			baseUrl.append("https://");
		}

		if (0 == environment) {
			baseUrl.append(devHost);
		} else if (4 == environment) {
			baseUrl.append("dev2.api-server.example");
		} else if (5 == environment) {
			baseUrl.append("dev3.api-server.example");
		} else if (6 == environment) {
			baseUrl.append("dev6.api-server.example");
		} else if (3 == environment) {
			baseUrl.append(BillingConstants.HOST);
		} else if (1 == environment) {
			baseUrl.append("staging.api-server.example");
		} else if (2 == environment) {
			baseUrl.append("api-server.example");
		} else {
			baseUrl.append("api-server.example");
		}
		baseUrl.append("/api/kakin/android");

		PrintStream output = null;
		OutputStream os = null;
		try {
			HttpURLConnection con;
			URL url = new URL(baseUrl.toString());
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			// A connect or read taking over 30 s throws SocketTimeoutException, which is reported
			// as a connection error and so leads to a retry.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			// データを送信
			os = con.getOutputStream();
			// The form body carries a key derived from the uuid by KeyHasher and a fixed version
			// "331". Only the signature is URL-encoded; every other value is appended as it
			// stands.
			StringBuilder postStr = new StringBuilder();
			postStr.append("uuid=");
			postStr.append(uuid + "&");
			postStr.append("key=");
			postStr.append(KeyHasher.computeKey(uuid));
			postStr.append("&");
			postStr.append("version=");
			postStr.append("331");
			postStr.append("&");
			postStr.append("lang=");
			postStr.append(Locale.getDefault().getLanguage());
			postStr.append("&");
			postStr.append("order_id=");
			postStr.append(orderId);
			postStr.append("&");
			postStr.append("product_id=");
			postStr.append(productId);
			postStr.append("&");
			postStr.append("signature=");
			postStr.append(URLEncoder.encode(signature, "UTF-8") + "&");
			postStr.append("signedData=");
			postStr.append(signedData);

			Logger.debug("AppReceiver", "postStr: order_id=" + orderId + "&product_id=" + productId);
			output = new PrintStream(os);
			output.print(postStr.toString());
			// Reading the response code sends the written body and waits for the server's reply.
			int resCode = con.getResponseCode();
			Logger.debug("AppReceiver", "resCode is " + resCode);
			// Only 2xx bodies are read; their lines are joined without separators into one JSON
			// string.
			if (200 <= resCode && resCode < 300) {
				// 送信結果を受取り
				InputStream input = con.getInputStream();
				InputStreamReader reader = new InputStreamReader(input);
				BufferedReader buf_reader = new BufferedReader(reader);
				String line = "";
				StringBuilder json = new StringBuilder();
				while ((line = buf_reader.readLine()) != null) {
					json.append(line);
				}
				hm.put("json_result_key", json.toString());
				Logger.debug("AppReceiver", "json:" + json);
			} else {
				hm.put("connection_error_key", "connection_error");
			}
		}
		catch (SocketTimeoutException ste){
			// Timeouts are the only exception mapped to a connection error, so only they trigger
			// the retry path in callers.
			Logger.error("AppReceiver", ste.getMessage(), ste);
			hm.put("connection_error_key", "connection_error");
		}
		catch (MalformedURLException mal) {
			Log.e("AppReceiver", mal.getMessage(), mal);
		}
		catch (IOException e) {
			Log.e("AppReceiver", e.getMessage(), e);
		} finally {
			// Both streams are closed in every outcome; closing the PrintStream first also closes
			// the underlying stream it wraps.
			if (output != null) output.close();
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					Log.e("AppReceiver", e.getMessage());
				}
			}
		}
		return hm;
	}

	/**
	 * Hands the billing response code and request id on to AppService as a RESPONSE_CODE intent.
	 */
	private void sendResponseCode(Context context, long requestId, int resultCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.setClass(context, AppService.class);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", resultCode);
		context.startService(intent);
	}

	/**
	 * Asks AppService to fetch purchase details for the given notification id.
	 */
	private void requestPurchaseInfo(Context context, String notifyId) {
		Intent intent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
		intent.setClass(context, AppService.class);
		intent.putExtra("notification_id", notifyId);
		context.startService(intent);
	}

	/**
	 * Forwards the raw signed data and signature to AppService; onReceive calls this before any
	 * nonce check.
	 */
	private synchronized void startPurchaseStateService(Context context, String signedData, String signature) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.setClass(context, AppService.class);
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", signature);

		context.startService(intent);

	}

	/**
	 * Set to true whenever a retry is scheduled or running, and cleared only after a confirmed
	 * purchase.
	 */
	public static boolean retryPending = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates it, so the retries
	 * run on that thread. Each scheduleRetry call repeats the server call every 1000 ms until the
	 * result is "0" or "100" and the payload matches. A payload mismatch ends the loop without
	 * rescheduling, and retryPending is then left true.
	 */
	class PurchaseRetryScheduler {
		Handler handler = new Handler();
		Runnable task = null;

		public void scheduleRetry(final InstallRecord record, final Context context, final String signedData, final String signature, final String developerPayload) {
			task = new Runnable() {
				@Override
				public void run() {
					retryPending = true;
					Logger.debug("AppReceiver", "retry call...");
					HashMap hm = sendPurchaseToServer(context, record.name, record.value, signedData, signature);
					String key = (String) hm.get("connection_error_key");
					if (key != null) {
						// Reposts the same runnable through the task field, so the loop keeps
						// going until that field is cleared.
						handler.postDelayed(task, 1000l);
					} else {
						//json解析
						String json_result = (String) hm.get("json_result_key");
						String checkResult = AppUtils.parseCheckResult(json_result);
						if (checkResult != null && !"".equals(checkResult)) {
							// Only "0" and "100" count as success; "200", any other code or an
							// empty result each schedule another attempt one second later.
							if ("0".equals(checkResult) || "100".equals(checkResult)) {

								boolean devPayloadCorrect = false;
								// The payload string is compared with each stored int in decimal
								// form, for example "42" matches 42. The first match is removed so
								// each payload can confirm only one purchase.
								for (int i = 0; i < MainActivity.developerPayloads.size(); ++i) {
									Logger.debug("---purchase send devpay info---", "send0" + i + ":" + MainActivity.developerPayloads.get(i));
									Logger.debug("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(developerPayload));
									if (developerPayload.equals(Integer.toString(MainActivity.developerPayloads.get(i)))){
										MainActivity.developerPayloads.remove(i);
										devPayloadCorrect = true;
										Logger.debug("----purchase devloperPayload check----", "find devpayload!!");
										break;
									}
								}
								if (!devPayloadCorrect){
									Logger.debug("----purchase devloperPayload check----", "illegal devpayload!!");
									return;
								}

								Logger.debug("AppReceiver", "runnable OK:" + checkResult);
								new OrderDao().markOrderCompleted(context, record.name);
								// Removes any queued run and nulls the handler and task, so a
								// second cancelRetry call does nothing.
								cancelRetry();

								sendLoadPageBroadcast(context);
								Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();

								retryPending = false;
								// Runs after retryPending is cleared; it only scans pendingOrders
								// up to the matching order id.
								findPendingOrder(context, record.name);

								return;
							} else if ("200".equals(checkResult)) {
								Logger.debug("AppReceiver", "runnable NG:" + checkResult);
								handler.postDelayed(task, 1000l);
							} else {
								handler.postDelayed(task, 1000l);
							}
						} else {
							handler.postDelayed(task, 1000l);
						}
					}
				}
			};
			handler.postDelayed(task, 1000l);
		}

		/**
		 * The null checks make cancelling idempotent.
		 */
		public void cancelRetry() {
			if (handler != null && task != null) {
				handler.removeCallbacks(task);
				handler = null;
				task = null;
			}
		}

	}

	private void sendLoadPageBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction("jp.co.soltavex.gangroad.android.LOAD_PAGE");
		context.sendBroadcast(intent);
	}

	private void findPendingOrder(Context context, String orderId) {
		if (pendingOrders == null) {
			pendingOrders = AppUtils.fetchPurchasePrices();
		}
		// Scans up to the matching order; nothing further is done with it
		for (Iterator i = pendingOrders.iterator(); i.hasNext();) {
			if (orderId.equals(((KeyValuePair)i.next()).key)) {
				break;
			}
		}
	}

	/**
	 * Defers handlePurchase by 1000 ms on the Looper of the thread that builds this object.
	 */
	class DelayedPurchase {
		Handler handler = new Handler();
		Runnable task = null;

		public void postPurchase(final Context context, final String signedData, final String signature) {
			task = new Runnable() {
				@Override
				public void run() {
					handlePurchase(context, signedData, signature);
				}
			};
			handler.postDelayed(task, 1000l);
		};

	}

	/**
	 * Synchronized on this receiver instance. Only the first entry in "orders" is examined, and a
	 * non-empty nonce is required. A missing key makes getString throw; that exception, like any
	 * other, is caught below and only logged.
	 */
	public synchronized void handlePurchase(Context context, String signedData, String signature) {
		try {
			JSONObject jo = new JSONObject(signedData);
			String nonce = jo.getString("nonce");
			JSONArray orders = jo.getJSONArray("orders");
			if (orders != null && orders.length() > 0 && nonce != null && !"".equals(nonce)) {
				JSONObject order = orders.getJSONObject(0);
				// A JSON null orderId becomes "", which is then sent to the server and used as the
				// order key.
				String orderId = order.isNull("orderId") ? "" : order.getString("orderId");
				String purchaseState = order.getString("purchaseState");
				String item = order.getString("productId");
				String pkg = order.getString("packageName");
				String devPayload = order.getString("developerPayload");


				// Set as soon as a non-empty order arrives, before the package-name check.
				MainActivity.purchaseReceived = true;
				HashMap hm;
				String checkResult;
				boolean devPayloadCorrect = false;

				// Orders for another package are silently ignored.
				if (pkg.equals(context.getPackageName())) {
					if ("0".equals(purchaseState)) {
						OrderDao orderDao = new OrderDao();
						InstallRecord record = new InstallRecord();
						record.name = orderId;
						record.value = item;
						hm = sendPurchaseToServer(context, orderId, item, signedData, signature);

						String key = (String) hm.get("connection_error_key");
						// A connection error schedules a retry with the same signed data; the
						// payload check waits until the server accepts the purchase.
						if(key != null){
							//リトライ処理（課金検証部分リトライ）
							new PurchaseRetryScheduler().scheduleRetry(record, context, signedData, signature, devPayload);
							retryPending = true;
						}
						else
						{
							//json解析
							String json_result = (String) hm.get("json_result_key");
							checkResult = AppUtils.parseCheckResult(json_result);
							if ( checkResult != null && !"".equals(checkResult)) {
								if ("0".equals(checkResult) || "100".equals(checkResult)) {
									// The same payload matching as in the retry runnable. A
									// mismatch returns without marking the order or scheduling a
									// retry.
									for (int i = 0; i < MainActivity.developerPayloads.size(); ++i) {
										Logger.debug("---purchase send devpay info---", "send0" + i + ":" + (MainActivity.developerPayloads.get(i)));
										Logger.debug("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(devPayload));
										if (devPayload.equals(Integer.toString(MainActivity.developerPayloads.get(i)))){
											MainActivity.developerPayloads.remove(i);
											devPayloadCorrect = true;
											Logger.debug("----purchase devloperPayload check----", "find devpayload!!");
											break;
										}
									}
									if (!devPayloadCorrect){
										Logger.debug("----purchase devloperPayload check----", "illegal devpayload!!");
										return;
									}
									Logger.debug("AppReceiver", "kakin ok");

									// The order is marked completed before the reload broadcast,
									// so the page that reloads sees the completed order.
									orderDao.markOrderCompleted(context, orderId);
									sendLoadPageBroadcast(context);
									Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();
									findPendingOrder(context, orderId);
									retryPending = false;

								} else if ("200".equals(checkResult)) {
									Logger.debug("AppReceiver", "kakin NG");
									new PurchaseRetryScheduler().scheduleRetry(record, context, signedData, signature, devPayload);
									retryPending = true;
								} else {
									new PurchaseRetryScheduler().scheduleRetry(record, context, signedData, signature, devPayload);
									retryPending = true;
								}
							} else {
								new PurchaseRetryScheduler().scheduleRetry(record, context, signedData, signature, devPayload);
								retryPending = true;
							}
						}
					} else {
						// Any purchase state other than "0" only shows a failure toast; no server
						// call is made.
						Toast.makeText(context, "Unable to complete purchase" , Toast.LENGTH_SHORT).show();
						Logger.debug("AppReceiver:purchase end NG", "purchaseState:" +purchaseState);
					}
				}
			}
		} catch (Exception e) {
			Log.e("AppReceiver", getClass().getSimpleName(), e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		enableStrictMode();
		String action = intent.getAction();
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			// The service always gets the purchase data. Local handling is added only when
			// Security knows the nonce. A nonce that Long.parseLong cannot read throws, and the
			// catch below skips local handling.
			startPurchaseStateService(context, signedData, signature);
			try {
				JSONObject jo = new JSONObject(signedData);
				String nonce = jo.getString("nonce");
				if (Security.containsNonce(Long.parseLong(nonce))) {
					new DelayedPurchase().postPurchase(context, signedData, signature);
				}
			} catch (Exception e) {
				// malformed purchase data is ignored
			}
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			requestPurchaseInfo(context, notifyId);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing request id defaults to -1; a missing response code defaults to the ordinal
			// of RESULT_ERROR.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code",
					BillingConstants.ResponseCode.RESULT_ERROR.ordinal());
			// A non-zero code for the pending request is logged twice, here and on the
			// unconditional line below. Every code is then forwarded to AppService.
			if (AppService.pendingRequestId == requestId) {
				if (0 != responseCodeIndex) {
					BillingConstants.ResponseCode.logResponseCode(responseCodeIndex);
				}
			}
			BillingConstants.ResponseCode.logResponseCode(responseCodeIndex);
			sendResponseCode(context, requestId, responseCodeIndex);
		} else {
			Log.w("AppReceiver", "unexpected action: " + action);
		}
	}
}
