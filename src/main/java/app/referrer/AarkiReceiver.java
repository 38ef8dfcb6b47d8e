/*
 * Handles the install referrer broadcast. When the intent carries a non-empty "referrer" extra, it
 * reads the Android ID and the device IP and sends them with the referrer and a fixed offer id as
 * a GET postback. The URL is built on the broadcast thread, and the request runs on a new thread
 * so onReceive returns at once. Failures are logged, never thrown.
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

public class AarkiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String userIp = "";
            String deviceId = "";
            String phoneId = null;
            String ofr = "YOUR_AARKI_OFFER_ID";
            // getExtras() returns null for an intent without extras; the NullPointerException that
            // follows is caught below and only logged.
            String referrer = intent.getExtras().getString("referrer");
            if (referrer != null && !"".equals(referrer)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                userIp = AppUtils.getIpAddress(context);
                if (deviceId.equals("")) {
                    deviceId = "";
                }
                // phoneId is still null here, so string concatenation puts the text null into the
                // phone_id parameter.
                sendAarkiPostback(ofr, referrer, phoneId, deviceId, userIp);
            }
        } catch (Exception e) {
            Logger.logError("------ Aarki --------", e.getMessage(), e);
        }
    }

    /**
     * Returns false before the request has run, so the result never reflects whether the postback
     * arrived.
     */
    private boolean sendAarkiPostback(String ofr, String referrer, String phoneId, String deviceId, String userIp) {

        final HttpClient client = new DefaultHttpClient();
        StringBuilder url = new StringBuilder();
        // Only the referrer is URL-encoded; ofr, phone_id, device_id and user_ip are appended as
        // they are, and reward_status is sent empty.
        url.append("http://postback.aarki.net/pbn/install.json?");
        url.append("reward_status=");
        url.append("&ofr=" + ofr);
        url.append("&");
        url.append("referrer=" + encodeParam(referrer));
        url.append("&");
        url.append("phone_id=" + phoneId);
        url.append("&");
        url.append("device_id=" + deviceId);
        url.append("&");
        url.append("user_ip=" + userIp);

        Logger.log("----------- Aarki url -----------", "url:" + url.toString());

        // The thread captures the client and the URL builder; each call creates its own client and
        // shuts its connection manager down in finally, so nothing outlives one request.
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
                    Logger.log("---Aarki---", "Aarki resCode:" + response.getStatusLine().getStatusCode());
                    // Only a 200 body is read, line by line with the line breaks dropped and only
                    // for logging; any other status is logged as its code alone.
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

                        // Closing and nulling here lets the finally block skip these streams;
                        // after an exception, finally closes whatever was opened and ignores close
                        // errors.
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
                    Logger.logError("-------- Aarki ------", e.getMessage(), e);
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
     * For example "a=1&b=2" becomes "a%3D1%26b%3D2" and stays a single query value.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
