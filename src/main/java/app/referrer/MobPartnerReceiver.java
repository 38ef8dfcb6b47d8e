/*
 * Handles the install referrer broadcast. With a non-empty "referrer" extra it reads the Android
 * ID, using an empty string when it is null, and sends a GET postback. The URL builder decodes '='
 * and '&' in the referrer and takes the utm_campaign value when the referrer holds a fixed marker
 * string. It then adds fixed campaign numbers and an order id made of the Android ID followed by a
 * timestamp. The request runs on a new thread, and failures are only logged.
 */
package app.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import app.util.AppUtils;
import app.util.Logger;

public class MobPartnerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String deviceId = "";
            String referrer = intent.getExtras().getString("referrer");
            if (referrer != null && !"".equals(referrer)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A null ID becomes empty so the order id below starts with real text rather than
                // the word null.
                if (deviceId == null) {
                    deviceId = "";
                }
                sendMobPartnerPostback(referrer, deviceId);
            }
        } catch (Exception e) {
            Logger.logError("------ mobTag --------", e.getMessage(), e);
        }
    }

    /**
     * Returns false before the request has run, so the result never reflects delivery.
     */
    private boolean sendMobPartnerPostback(String referrer, String androidId) {

        final HttpClient client = new DefaultHttpClient();
        StringBuilder url = new StringBuilder();
        // Only %3D and %26 are decoded, which lets the key search below see an inner query that
        // arrived encoded; every other escape stays as it is.
        referrer = referrer.replace("%3D", "=").replace("%26", "&");
        url.append("http://ws.mobpartner.com/v2/ws.php?");
        if (referrer != null) {
            // mobtag is added only when the referrer holds both the marker and a utm_campaign key;
            // otherwise the query begins at campaign_id.
            if (referrer.indexOf("mobpartner") != -1) {
                int index = referrer.indexOf("utm_campaign=");
                if (index != -1) {
                    // Takes the text after "utm_campaign=" up to the next '&':
                    // "x=1&utm_campaign=abc&k=v" yields "abc", which is then encoded again for the
                    // URL.
                    String mobTag = referrer.substring(index + "utm_campaign=".length());
                    if (mobTag.indexOf("&") != -1) {
                        mobTag = mobTag.substring(0, mobTag.indexOf("&"));
                    }
                    url.append("mobtag=" + encodeParam(mobTag));
                    url.append("&");
                }
            }
        }
        url.append("campaign_id=" + 438);
        url.append("&");
        url.append("campaign_action_id=" + 1284);
        url.append("&");
        // With an empty Android ID the order id is the timestamp alone.
        url.append("order_id=" + androidId + AppUtils.getCurrentTimestamp());

        Logger.log("----------- mobparam url -----------", "url:" + url.toString());

        // The thread captures the client and the URL; each call builds its own client and shuts
        // its connection manager down in finally.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream isResult = null;
                BufferedReader bReader = null;
                String strResult = "";
                HttpGet httpGet = new HttpGet(url.toString());

                try {
                    // Making HTTP Request
                    HttpResponse response = client.execute(httpGet);
                    // No status code is logged here: a 200 body is read with line breaks dropped
                    // and logged, and other statuses are passed over.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // receive response as inputStream
                        isResult = response.getEntity().getContent();
                        // convert inputstream to string
                        bReader = new BufferedReader(new InputStreamReader(isResult));
                        StringBuilder sBuilder = new StringBuilder();

                        String sLine = null;
                        while ((sLine = bReader.readLine()) != null) {
                            sBuilder.append(sLine);
                        }
                        strResult = sBuilder.toString();

                        // Closing and nulling on success lets finally skip these streams; after an
                        // exception, finally closes what was opened and ignores close errors.
                        if (isResult != null) {
                            isResult.close();
                            isResult = null;
                        }
                        if (bReader != null) {
                            bReader.close();
                            bReader = null;
                        }

                        Logger.log("-------- result ----------", "res:" + strResult);
                    }
                } catch (Exception e) {
                    Logger.logError("-------- mobPartner ------", e.getMessage(), e);
                } finally {
                    try {
                        if (isResult != null) {
                            isResult.close();
                            isResult = null;
                        }
                    } catch (Exception squish) {
                    }
                    try {
                        if (bReader != null) {
                            bReader.close();
                            bReader = null;
                        }
                    } catch (Exception squish) {
                    }
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
        return false;
    }

    /**
     * UTF-8 is a required charset, so the wrapped exception only meets the checked throws clause.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
