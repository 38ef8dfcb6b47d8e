/*
 * Static helpers used across the app. They parse JSON arrays of file and device records into
 * lists, and they read, delete and download files in app storage. They also build server URLs from
 * a numeric environment code, map sound request names to local file names, and look up the Wi-Fi
 * MAC and IP addresses. Most methods stand alone and catch their own exceptions, returning null,
 * false or an empty string instead of throwing. Each successful download adds its file size to the
 * shared static counter. Several path helpers build on the external files directory that
 * getExternalFilesPath returns.
 */
package app.util;

import app.referrer.DeepLinkData;
import app.referrer.KeyValuePair;
import app.referrer.ReferrerInfo;
import app.referrer.ReportFields;
import app.referrer.SecondaryDeepLinkData;
import app.referrer.StringIds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import jp.co.soltavex.legend.android.BillingConstants;
import jp.co.soltavex.legend.android.MainActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

import app.prefs.PreferenceUtils;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static and called
 * through the class name.
 */
public abstract class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Running total of bytes saved by successful downloadFile calls. It is only ever increased in
     * this class, never reset here.
     */
    public static long downloadedBytes;
    public static long downloadStartTime;


    public static boolean ensureDirExists(String path) {
        File file = new File(path);
        // Returns true when anything already exists at the path, even a plain file. Otherwise
        // mkdirs also creates any missing parent directories, and its result is returned.
        return file.exists() || file.mkdirs();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted read-write state counts; read-only and every other state give
        // false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExistingFile(String path) {
        File file = new File(path);
        // A directory at the path counts as missing, and every miss is logged along with the path.
        if (file.exists() && file.isFile()) {
            return true;
        } else {
            Logger.info("--------- file check --------", "path:" + path);
            return false;
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a list that may be partial: the
     * first element that is not an object, or that lacks one of the four keys, stops the loop. The
     * error is logged and the items added before it are kept. For example, a valid object followed
     * by a broken one gives a one-item list.
     */
    public static ArrayList<DeepLinkData> parseFileInfoList(String json) {
        ArrayList<DeepLinkData> fileInfoList = null;
        if (json != null && !"".equals(json)) {
            fileInfoList = new ArrayList<DeepLinkData>();
            try {
                JSONArray json_array = new JSONArray(json);
                for (int i = 0; i < json_array.length(); i++) {
                    JSONObject json_obj = (JSONObject) json_array.get(i);
                    DeepLinkData info = new DeepLinkData();
                    info.filePath = json_obj.getString("filePath");
                    info.dataName = json_obj.getString("dataName");
                    info.md5 = json_obj.getString("md5");
                    info.urlScheme = json_obj.getString("urlScheme");
                    fileInfoList.add(info);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return fileInfoList;
    }

    /**
     * Same input rules and partial-result behaviour as parseFileInfoList, with the same four keys,
     * filling SecondaryDeepLinkData items instead.
     */
    public static ArrayList<SecondaryDeepLinkData> parseDataFileList(String json) {
        ArrayList<SecondaryDeepLinkData> list = null;
        if (json != null && !"".equals(json)) {
            list = new ArrayList<SecondaryDeepLinkData>();
            try {
                JSONArray json_array = new JSONArray(json);
                for (int i = 0; i < json_array.length(); i++) {
                    JSONObject json_obj = (JSONObject) json_array.get(i);
                    SecondaryDeepLinkData info = new SecondaryDeepLinkData();
                    info.filePath = json_obj.getString("filePath");
                    info.dataName = json_obj.getString("dataName");
                    info.md5 = json_obj.getString("md5");
                    info.urlScheme = json_obj.getString("urlScheme");
                    list.add(info);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return list;
    }

    /**
     * Same input rules and partial-result behaviour as parseFileInfoList, filling ReferrerInfo
     * items instead.
     */
    public static ArrayList<ReferrerInfo> parseFileItemList(String json) {
        ArrayList<ReferrerInfo> fileInfoList = null;
        if (json != null && !"".equals(json)) {
            fileInfoList = new ArrayList<ReferrerInfo>();
            try {
                JSONArray json_array = new JSONArray(json);
                for (int i = 0; i < json_array.length(); i++) {
                    JSONObject json_obj = (JSONObject) json_array.get(i);
                    ReferrerInfo info = new ReferrerInfo();
                    info.filePath = json_obj.getString("filePath");
                    info.dataName = json_obj.getString("dataName");
                    info.md5 = json_obj.getString("md5");
                    info.urlScheme = json_obj.getString("urlScheme");
                    fileInfoList.add(info);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return fileInfoList;
    }

    /**
     * Logs the raw input first, even when it is null. Null or empty input gives null. Each element
     * needs string-readable device and model keys, and a bad element ends parsing while keeping
     * the records read before it.
     */
    public static ArrayList<ReportFields> parseTerminalList(String json) {
        Logger.debug("terminal.json", "" + json);
        ArrayList<ReportFields> json_list = null;
        if (json != null && !"".equals(json)) {
            json_list = new ArrayList<ReportFields>();
            try {
                JSONArray json_array = new JSONArray(json);
                for (int i = 0; i < json_array.length(); i++) {
                    JSONObject json_obj = (JSONObject) json_array.get(i);
                    ReportFields t = new ReportFields();
                    t.device = json_obj.getString("device");
                    t.model = json_obj.getString("model");

                    Logger.debug("----------- model -----------", "terminal.model:" + t.model);
                    Logger.debug("----------- device -----------", "terminal.device:" + t.device);
                    json_list.add(t);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return json_list;
    }

    /**
     * Sizes the array from available() and fills it with a single read call. A missing file or
     * failed read is logged and gives null.
     */
    public static byte[] readFileBytes(String path) {
        FileInputStream ins = null;
        byte[] result = null;
        try {
            ins = new FileInputStream(path);
            result = new byte[ins.available()];
            ins.read(result);
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Logger.warn(TAG, e.getMessage(), e);
        } finally {
            // Closing in finally releases the stream on every path; errors from close are ignored.
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Removes every occurrence of each listed extension anywhere in the name, not just at the end,
     * in lower case and all upper case. Mixed case such as .Jpg is left alone. Example: a.jpg.png
     * loses .jpg to give a.png, then loses .png to give a. A null name throws
     * NullPointerException.
     */
    public static String stripImageExtension(String filename) {
        String[] extensiones = {".jpg", ".jpg".toUpperCase(), ".jpeg",
                ".jpeg".toUpperCase(), ".png", ".png".toUpperCase(), ".gif",
                ".gif".toUpperCase()};
        for (String ext : extensiones) {
            filename = filename.replace(ext, "");
        }
        return filename;
    }

    /**
     * Replaces each slash with an underscore, so effect/1300 becomes effect_1300. A null name
     * throws inside the try, and the method returns an empty string instead.
     */
    public static String sanitizeFileName(String filename) {
        try {
            filename = filename.replace("/", "_");
        } catch (Exception e) {
            filename = "";
            Logger.warn(TAG, e.getMessage(), e);

        }
        return filename;
    }


    /**
     * Shows an image from download/info/li under the external files directory. The index is the
     * current millisecond count modulo the number of files, stepped forward by one (wrapping to 0)
     * when it equals the index stored last time. Example: with 3 files and a time ending in 7, 7 %
     * 3 = 1. If 1 was stored last, index 2 is shown and saved. An empty folder makes the modulo
     * throw ArithmeticException, which is caught and logged.
     */
    public static void setLoadingImage(Context context, ImageView imageView) {
        try {
            if (AppUtils.isExternalStorageMounted()) {
                String dlPath = AppUtils.getExternalFilesPath(context);
                dlPath += "/download/info/li";
                if (null == dlPath || "".equals(dlPath))
                    return;

                File file = new File(dlPath);
                File[] files = file.listFiles();
                // listFiles returns null when the folder does not exist, and then nothing is
                // shown.
                if (null != files) {
                    int idx = (int) (System.currentTimeMillis() % files.length);
                    SharedPreferences pref = context.getSharedPreferences("loading_image_setting", Context.MODE_PRIVATE);
                    int lastNo = pref.getInt("last_load_file_idx", 0);
                    if (idx == lastNo) {
                        if (idx == files.length - 1) {
                            idx = 0;
                        } else {
                            idx += 1;
                        }
                    }
                    imageView.setImageURI(Uri.fromFile(files[idx]));
                    // Saves the chosen index so the next call can avoid repeating it; commit
                    // writes synchronously.
                    pref.edit().putInt("last_load_file_idx", idx).commit();
                }
            }
        } catch (Exception ex) {
            Logger.warn(TAG, "setLoadingImage error:", ex);
        }
    }

    /**
     * Deletes every entry of filesDir's parent directory except one named lib, each entry
     * recursively. A failed entry does not stop the loop. The log message shows a fixed
     * placeholder path, not the real one.
     */
    public static void clearAppFiles(File filesDir) {
        File dir = new File(filesDir.getParent());
        if (dir.exists())
            for (String adir : dir.list()) {
                // We don't delete lib directory
                if (!((adir.equals("lib")))) {
                    deleteRecursively(new File(dir, adir));
                    Logger.debug(TAG, "**************** File " + "/data/data/APP_PACKAGE/" + adir
                            + " DELETED *******************");
                }
            }
    }

    /**
     * Null or empty input is rejected with IllegalArgumentException before hashing. The result is
     * 32 lowercase hex characters.
     */
    public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        if (bytes == null || bytes.length == 0) // check for empty / null array
            throw new IllegalArgumentException(
                    "bytes to encript cannot be null or zero length");
        return toHexString(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /**
     * Integer.toHexString drops leading zeros, so bytes below 0x10 get a '0' prepended: 0x0A
     * prints as "a" and becomes "0a". The 0xFF mask turns a negative byte such as -1 into 255,
     * printed "ff", instead of "ffffffff".
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xFF) < 0x10)
                hexString.append("0"
                        + Integer.toHexString((0xFF & bytes[i])));
            else
                hexString.append(Integer.toHexString(0xFF & bytes[i]));
        }
        return hexString.toString();
    }

    /**
     * Depth first, because File.delete fails on a directory that still has entries: the children
     * are deleted before their directory. The first failure returns false at once and leaves the
     * remaining entries in place. A plain file goes straight to delete.
     */
    public static boolean deleteRecursively(File file) {
        if ((file != null) && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return file.delete();
    }


    /**
     * Does nothing for a null or empty path, a missing path or a directory. The boolean result of
     * delete is not checked.
     */
    public static void deleteFileIfExists(String path) {
        try {
            if (path != null && !"".equals(path)) {
                if (isExistingFile(path)) {
                    File f = new File(path);
                    f.delete();
                }
            }
        } catch (Exception ex) {
            Logger.warn(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sends a GET and streams the body into path through 10 KB buffers, replacing any existing
     * file. Returns true only for HTTP 200 with the whole body copied, and only then adds the file
     * size to downloadedBytes. Any other status returns false before the file is opened. Any
     * exception is logged and also gives false.
     */
    public static boolean downloadFile(String url, String path) {
        Logger.debug(TAG, "download uri:" + url);
        File file = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpClient httpClient = null;

        try {
            URI uriObj = new URI(url);
            httpClient = new DefaultHttpClient();
            // The 15-second limit applies to setting up the connection only.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            HttpRequestBase httpRequest = new HttpGet();
            httpRequest.setURI(uriObj);
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            int result = httpResponse.getStatusLine ().getStatusCode ();
            if (HttpStatus.SC_OK != result)
            {
                return false;
            }
            file = new File(path);
            HttpEntity entity = httpResponse.getEntity();
            InputStream is = entity.getContent();
            bis = new BufferedInputStream(is, 10240);
            bos = new BufferedOutputStream(new FileOutputStream(file, false), 10240);

            byte[] buffer = new byte[10240];

            int l = 0;
            while ((l = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, l);
            }
            // The streams are closed before file.length() is read, so the count includes every
            // buffered byte.
            bos.flush();
            bos.close();
            bis.close();

            downloadedBytes += file.length();
            return true;
        } catch (URISyntaxException e) {
            Logger.error(TAG, e.getMessage(), e);
        } catch (ClientProtocolException e) {
            Logger.error(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {

            // Runs on every path, including the early non-200 return. Errors from closing streams
            // that are already closed are swallowed.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception ex) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                }
            }
            if (httpClient != null) {
                // A new client is created per call, so shutting down its connection manager here
                // releases its connections each time.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return false;
    }

    public static String getAccessUrl(String uuid, String version, String locale, String key, int gameServerEnvironment, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        if (gameServerEnvironment == 0) {
            String devHost = PreferenceUtils.getDefaultPreferences(context)
                    .getString("host",
                            context.getString(StringIds.host));
            Logger.debug(TAG, "Util.getAccessUrl.devHost:" + devHost);

            sb.append(devHost);

        } else if (4 == gameServerEnvironment) {
            sb.append("dev2.game-server.example");
        } else if (5 == gameServerEnvironment) {
            sb.append("dev3.game-server.example");
        } else if (6 == gameServerEnvironment) {
            sb.append("dev6.game-server.example");
        } else if (1 == gameServerEnvironment) {
            sb.append("staging.game-server.example");
        } else if (3 == gameServerEnvironment) {
            Logger.debug("---------- Util.getAccessUrl -------", "env:" + gameServerEnvironment);
            sb = new StringBuilder();
            sb.append("http://");
            sb.append(BillingConstants.HOST);
        } else {
            sb.append("game-server.example");
        }
        sb.append("/game/userid/top/");
        sb.append(uuid);
        sb.append("/");
        sb.append(key);
        sb.append("/");
        sb.append(version);
        sb.append("/");
        // The last segment comes from the device's default locale.
        sb.append(Locale.getDefault().getLanguage());

        Logger.debug(TAG, "getUrl:" + sb);
        return sb.toString();
    }

    /**
     * Returns only the bare names of the folder's direct entries, as Strings in a raw list. The
     * path is appended directly to the external files path, so it needs a leading slash. A
     * missing, unreadable or empty folder gives null rather than an empty list.
     */
    public static ArrayList listFileNames(String path, Context context) {
        String decompressedPath = getExternalFilesPath(context) + path;
        File dir = new File(decompressedPath);
        File[] children = dir.listFiles();
        ArrayList fileList = null;
        if (children != null && children.length > 0) {
            fileList = new ArrayList();
            for (int i = 0; i < children.length; i++)
                fileList.add(children[i].getName());
        }
        return fileList;

    }

    /**
     * Chooses the MIME type by whether .png or .gif appears anywhere in the lowercased path,
     * checking png first; for example, a.PNG gives data:image/png;base64,. Combined with the
     * Base64 text from readStreamToString, the result forms a data URI.
     */
    public static String getDataUriPrefix(String path) {
        String dataInfo = "data:";
        if (path.toLowerCase().indexOf(".png") != -1) {
            dataInfo += "image/png";
            dataInfo += ";base64,";
        } else if (path.toLowerCase().indexOf(".gif") != -1) {
            dataInfo += "image/gif";
            dataInfo += ";base64,";

        } else {
            // everything else is treated as jpg
            dataInfo += "image/jpg";
            dataInfo += ";base64,";
        }
        return dataInfo;
    }


    /**
     * Returns the stream's bytes Base64-encoded on one line (NO_WRAP), not decoded text. It reads
     * in 1000-byte chunks and closes the input after the last read. On IOException it returns an
     * empty string and discards what was read.
     */
    public static String readStreamToString(InputStream in) {
        String data = "";
        int read = -1;
        int bufflen = 1000;
        byte[] buff = new byte[bufflen];

        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            while ((read = in.read(buff, 0, bufflen)) != -1)
                bos.write(buff, 0, read);
            in.close();
            byte[] bytes = bos.toByteArray();
            data = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Maps scene names to fixed music file names, for example quest to music_001 and theme to
     * music_006. Names containing jingle pass through unchanged, and any other name only has its
     * slashes replaced. A null name throws NullPointerException at indexOf.
     */
    public static String resolveBgmFileName(String requestFileName) {
        Logger.debug(TAG, "requestFileName:" + requestFileName);
        if ("theme".equals(requestFileName)) {
            requestFileName = "music_006";
        } else {

            // Jingle names are kept verbatim, including any slash that sanitizeFileName would
            // otherwise replace.
            if (requestFileName.indexOf("jingle") != -1) {
                // jingles keep their name as is
            } else if ("gacha".equals(requestFileName)) {
                requestFileName = "music_005";
            } else if ("quest".equals(requestFileName)) {
                requestFileName = "music_001";
            } else if ("powerup".equals(requestFileName)) {
                requestFileName = "music_002";
            } else if ("bossbattle".equals(requestFileName)) {
                requestFileName = "music_003";
            } else if ("userbattle".equals(requestFileName)) {
                requestFileName = "music_004";
            } else {
                requestFileName = sanitizeFileName(requestFileName);
            }
        }

        Logger.debug(TAG, "playBGM.fileName:" + requestFileName);
        return requestFileName;
    }


    /**
     * Returns the current local time as a compact timestamp string
     */
    public static String getCurrentTimestamp() {
        // Gives 17 digits, year through milliseconds, in the default time zone. A new formatter is
        // made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String format = s.format(new Date());
        return format;
    }


    /**
     * Returns the given time in local time as a dotted date string
     */
    public static String formatTimeMillis(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        Date now = calendar.getTime();
        // Uses a 24-hour clock with no milliseconds, in the default time zone.
        SimpleDateFormat s = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        String format = s.format(now);
        return format;
    }


    /**
     * Exact, case-sensitive match against a fixed set of names. The set includes names the
     * resolvers here produce: effect/3000 resolves to effect_1300 and button/1 to button_1, and
     * both are in the set. Null or any other name gives false.
     */
    public static boolean isPreloadedFile(String target) {
        if ("anime_evolve_1100".equals(target)
                || "anime_gacha_1101".equals(target)
                || "anime_gacha_1200".equals(target)
                || "anime_gacha_1300".equals(target)
                || "anime_gacha_1400".equals(target)
                || "button_1".equals(target)
                || "effect_1300".equals(target)
                || "jingle_levelup".equals(target)
                || "jingle_questclear".equals(target)
                || "jingle_youwin".equals(target)
                || "music_005".equals(target)
                || "music_006".equals(target)
                || "music_008".equals(target)
                || "music_001".equals(target)
                || "music_002".equals(target)
                || "music_003".equals(target)
                || "music_004".equals(target)) {

            return true;
        }

        return false;
    }

    public static int getDefaultEnvironment() {
        // Code 2 falls into the default-host branch of getServerHost, getAccessUrl and
        // getPurchaseEndUrl.
        return 2;
    }

    /**
     * Removes each of the five action prefixes wherever it occurs in the text. Example: the
     * playBGM prefix followed by quest leaves just quest, which resolveBgmFileName can then map.
     */
    public static String stripActionPrefix(String actionUrl) {
        actionUrl = actionUrl
                .replace("game://action.playSEInDocuments/", "")
                .replace("game://action.playBGMInDocuments/", "")
                .replace("game://action.playSE/", "")
                .replace("game://action.playBGM/", "")
                .replace("game://action.playCardMovie/", "");
        return actionUrl;
    }


    /**
     * Uses the same code-to-host mapping as getAccessUrl, except that code 0 gives a fixed host
     * instead of the saved preference. No scheme is added; getProtocolPrefix supplies the matching
     * one.
     */
    public static String getServerHost(int gameServerEnvironment) {
        String host = "";
        if (gameServerEnvironment == 0) {
            host = "dev.game-server.example";
        } else if (4 == gameServerEnvironment) {
            host = "dev2.game-server.example";
        } else if (5 == gameServerEnvironment) {
            host = "dev3.game-server.example";
        } else if (6 == gameServerEnvironment) {
            host = "dev6.game-server.example";
        } else if (1 == gameServerEnvironment) {
            host = "staging.game-server.example";
        } else if (3 == gameServerEnvironment) {
            host = BillingConstants.HOST;
        } else {
            host = "game-server.example";
        }
        return host;
    }

    /**
     * Cached across calls once set, but every polling attempt in getMacAddress overwrites it.
     */
    private static String macAddress;

    /**
     * If neither the cache nor the current connection info holds an address, this turns Wi-Fi on.
     * It then polls up to five times with a 2-second sleep after each miss, blocking the caller
     * for about 10 seconds in the worst case. Wi-Fi is turned back off only if it was turned on
     * here. When no address ever appears, the last value read is returned, which may be null or
     * empty.
     */
    public static String getMacAddress(Context context) {
        boolean wifiEnabledHere = false;

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (macAddress == null) {
            macAddress = wifiInfo.getMacAddress();
        }
        if (macAddress == null || "".equals(macAddress)) {
            wifiEnabledHere = true;
            wm.setWifiEnabled(true);
        }

        // Poll until the MAC address becomes available, five times at the most
        for (int attempt = 0; attempt < 5; attempt++) {
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wm.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            if (macAddress != null && !"".equals(macAddress)) {
                if (wifiEnabledHere) {
                    wm.setWifiEnabled(false);
                }
                return macAddress;
            } else {
                try {
                    Logger.debug(TAG, "sleep 1 second getMacAdressNoThread....");
                    Thread.sleep(2000L);
                } catch (Exception ex) {
                    Logger.error(TAG, ex.getMessage(), ex);
                }
            }
        }
        if (wifiEnabledHere) {
            wm.setWifiEnabled(false);
        }
        return macAddress;
    }


    public static String getIpAddress(Context context) {

        WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        // WifiInfo gives the address as an int with the first octet in the lowest byte, and 0
        // means no Wi-Fi address.
        int ip = wm.getConnectionInfo().getIpAddress();

        // Check if wifi address is available
        if (ip != 0) {
            String ipStr = ((ip >> 0) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                    + (ip >> 24 & 0xFF);
            Logger.debug(TAG, "wifi address=" + ipStr);
            return ipStr;
        }

        // Try find a 3G address
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ipAddress = inetAddress.getHostAddress().toString();
                    Logger.debug(TAG, "3g address=" + ipAddress);
                    if (!inetAddress.isLoopbackAddress() && !"127.0.0.1".equals(ipAddress)
                            && !"0.0.0.0".equals(ipAddress) && ipAddress.matches("^[0-9\u00a5.]+$")) {
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return null;
    }


    public static String getPurchaseEndUrl(String uuid, String version, String locale, String key, int gameServerEnvironment, String host) {
        StringBuilder sb = new StringBuilder();
        if (3 == gameServerEnvironment)
            sb.append("http://");
        else
            sb.append("https://");
        if (gameServerEnvironment == 0) {
            sb.append("dev.game-server.example");
        } else if (4 == gameServerEnvironment) {
            sb.append("dev2.game-server.example");
        } else if (5 == gameServerEnvironment) {
            sb.append("dev3.game-server.example");
        } else if (6 == gameServerEnvironment) {
            sb.append("dev6.game-server.example");
        } else if (1 == gameServerEnvironment) {
            sb.append("staging.game-server.example");
        } else if (3 == gameServerEnvironment) {
            sb.append(BillingConstants.HOST);
        } else if (gameServerEnvironment == 2) {
            sb.append("game-server.example");
        } else {
            sb.append("game-server.example");
        }
        sb.append("/game/kakin/complete/");
        sb.append(uuid);
        sb.append("/");
        sb.append(key);
        sb.append("/");
        sb.append(version);
        sb.append("/");
        sb.append(Locale.getDefault().getLanguage());

        Logger.debug(TAG, "getPurcaseEndUrl:" + sb);
        return sb.toString();
    }


    /**
     * Downloads a fixed JSON price list and returns KeyValuePair items, with productId as the key
     * and price as the value. It returns null on a non-200 status, a network failure, any
     * exception before parsing or an empty body. A malformed element ends parsing but keeps the
     * pairs already read. A new client is shut down in finally on every path.
     */
    public static ArrayList fetchPurchasePrices() {
        ArrayList purchasePriceList = null;
        String url = "http://cdn.example/1aedt/android/purchase/purchasePrice.json";
        HttpClient httpClient = null;
        String json = "";
        try {
            httpClient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            boolean isError = HttpStatus.SC_OK != statusCode;
            if (isError) {
                return null;
            }
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            response.getEntity().writeTo(outstream);
            // toString() decodes the body with the platform default charset.
            json = outstream.toString();
            Logger.debug(TAG, "purchase price json" + json);

            if (json != null && !"".equals(json)) {
                purchasePriceList = new ArrayList();
                try {
                    JSONArray json_array = new JSONArray(json);
                    for (int i = 0; i < json_array.length(); i++) {
                        JSONObject json_obj = (JSONObject) json_array.get(i);
                        KeyValuePair pair = new KeyValuePair();
                        pair.key = json_obj.getString("productId");
                        pair.value = json_obj.getString("price");
                        purchasePriceList.add(pair);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } catch (UnknownHostException uhe) {
            Logger.error(TAG, uhe.getMessage(), uhe);
            return null;

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
            return null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }



        return purchasePriceList;

    }


    /**
     * Returns the check field of a JSON object. Null or empty input, unparsable JSON and a missing
     * key all give null, and parse errors are not logged.
     */
    public static String parseCheckResult(String json) {
        String res = null;
        if (json != null && !"".equals(json)) {
            try {
                JSONObject json_obj = new JSONObject(json);
                res = json_obj.getString("check");
            } catch (Exception ex) {

            }
            Logger.debug(TAG, "getResultJson:" + res);
        }
        return res;
    }

    public static String getProtocolPrefix(int gameServerEnvironment) {
        // Code 3 is the only one served over plain http, matching the scheme choice in
        // getAccessUrl and getPurchaseEndUrl.
        if (3 == gameServerEnvironment) {
            return "http://";
        }
        return "https://";
    }

    public static String getExternalFilesPath(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, and then this
        // line throws NullPointerException.
        String path = context.getExternalFilesDir(null).getAbsolutePath();
        return path;
    }

    /**
     * Maps a sound-effect request to a local file name. button/1 becomes button_1, and paths
     * containing anime_gacha or anime_evolve only have their slashes replaced. For paths
     * containing effect, every 3000 becomes 1300, or else every 5100 becomes 5000, before the
     * slashes are replaced. Example: effect/3000 becomes effect_1300. Every other path is just
     * sanitized.
     */
    public static String resolveSeFileName(String playSeRequestPath) {
        if ("button/1".equals(playSeRequestPath)) {
            playSeRequestPath = "button_1";
        } else {
            if (playSeRequestPath.indexOf("anime_gacha") != -1
                    || playSeRequestPath.indexOf("anime_evolve") != -1) {
                playSeRequestPath = sanitizeFileName(playSeRequestPath);
            } else {

                if (playSeRequestPath.indexOf("effect") != -1) {
                    if (playSeRequestPath.indexOf("3000") != -1) {
                        playSeRequestPath = playSeRequestPath.replace("3000", "1300");
                    } else if (playSeRequestPath.indexOf("5100") != -1) {
                        playSeRequestPath = playSeRequestPath.replace("5100", "5000");
                    }
                    playSeRequestPath = sanitizeFileName(playSeRequestPath);
                } else {
                    playSeRequestPath = sanitizeFileName(playSeRequestPath);
                }
            }

        }
        Logger.debug(TAG, "playSE.fileName:" + playSeRequestPath);
        return playSeRequestPath;
    }

    public static String getAppVersionName(PackageManager pm) {
        // The package name comes from MainActivity's Java package. If that differs from the
        // installed package, NameNotFoundException is printed and null is returned.
        String packageName = MainActivity.class.getPackage().getName();
        String versionName = null;
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
