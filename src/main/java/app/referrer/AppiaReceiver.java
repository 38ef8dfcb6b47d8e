/*
 * Handles the install referrer broadcast. With a non-empty "referrer" extra it reads the Android
 * ID and sends the app's own package name, that ID and the encoded referrer as a GET postback over
 * HTTPS. The URL is built on the broadcast thread, and the request runs on a new thread so
 * onReceive returns at once.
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

import app.util.Logger;

public class AppiaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();
        String androidId = "";
        String referrer = intent.getExtras().getString("referrer");
        if (referrer != null && !"".equals(referrer)) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId.equals("")) {
                androidId = "";
            }
            // The package name comes from the receiving context, so the postback names the
            // installed app itself.
            sendAppiaPostback(packageName, referrer, androidId);
        }
    }

    /**
     * Returns false before the request has run, so the result never reflects delivery.
     */
    private boolean sendAppiaPostback(String packageName, String referrer, String androidId) {
        final HttpClient client = new DefaultHttpClient();
        StringBuilder url = new StringBuilder();
        url.append("https://ads.appia.com/installAd.jsp?");
        // packageName and androidId go in without encoding, and only the referrer is encoded:
        // "a=1&b=2" is sent as "a%3D1%26b%3D2" so it stays one query value.
        url.append("packageName=" + packageName);
        url.append("&");
        url.append("androidId=" + androidId);
        url.append("&");
        url.append("referrer=" + encodeParam(referrer));

        Logger.log("----------- Appia url -----------", "url:" + url.toString());

        // The new thread captures the client and the URL; the client is made per call and its
        // connection manager shut down in finally, so nothing outlives one request.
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
                    Logger.log("---Appia---", "Appia resCode:" + response.getStatusLine().getStatusCode());
                    // Only a 200 body is read, with line breaks dropped and only to log it; any
                    // other status is logged as its code alone.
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
                        // after an exception, finally closes whatever was opened and swallows
                        // close errors.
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
                    Logger.logError("-------- Appia ------", e.getMessage(), e);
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
                    // Shutting down the connection manager releases the connection after success,
                    // failure or a non-200 status alike.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
        return false;
    }

    /**
     * UTF-8 is a required charset on every JVM, so this branch only satisfies the checked
     * exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
