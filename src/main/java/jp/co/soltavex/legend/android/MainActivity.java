package jp.co.soltavex.legend.android;

import app.orders.OrderDao;
import app.orders.UserDao;
import app.prefs.PreferenceUtils;
import app.referrer.DrawableIds;
import app.referrer.InstallRecord;
import app.referrer.KeyValuePair;
import app.referrer.LayoutIds;
import app.referrer.ProblemReport;
import app.referrer.StringIds;
import app.referrer.StyleIds;
import app.referrer.UserInfo;
import app.referrer.ViewIds;
import app.util.AppUtils;
import app.util.KeyHasher;
import app.util.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    public BillingManager billingManager;
    public static List orderList = new ArrayList();
    protected WebView webView;
    /**
     * Server host used for env 0 top pages and for ReloadReceiver. checkUser reads it from
     * preferences, and onResume overwrites it with a fixed host for env 1 and 2.
     */
    protected String host;
    /**
     * Last URL that onResume loaded. A resume only calls loadUrl again when the freshly built URL
     * differs, so a plain resume does not reload the page the user is on.
     */
    protected String currentUrl;
    protected String version;
    /**
     * Static and shared with getRegistDownloadUrl. An empty string means the user is not known
     * yet. onCreate resets it to "" so that the first resume of every new instance runs
     * UserLoader.checkUser again.
     */
    protected static String uuid;
    protected SharedPreferences prefs;
    /**
     * Last token from FirebaseMessaging. If a later fetch fails, the previous value, or "" at
     * first, is still sent to the server.
     */
    public static String fcmToken = "";
    /**
     * True while a scheduleOrderRetry task is running. retryIncompleteOrders checks it together
     * with AppReceiver.retryPending so it does not start a second batch of order retries on top of
     * the first.
     */
    private static boolean orderRetryPending;
    /**
     * Created on first use by toggleLoading and then reused for every page load, so only one
     * loading dialog ever exists per activity.
     */
    private Dialog loadingDialog;
    /**
     * Set when checkUser shows its network error dialog. While it is true, onReceivedError does
     * not show a second dialog, and a later successful checkUser reloads the access URL once and
     * then clears the flag.
     */
    private boolean reloadDialogShown = false;
    private ReloadReceiver reloadReceiver;
    private JsInterface jsInterface = null;
    /**
     * Set after a user request fails with the UnknownHostException marker. While it is true,
     * onResume returns before loading anything and shouldOverrideUrlLoading swallows every link
     * not handled by the earlier branches.
     */
    private boolean networkError = false;

    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    AlertDialog purchaseDialog = null;

    DownloadService downloadService = null;
    private ImageView splashImage;
    private boolean serviceBound = false;
    /**
     * The following three preference files are opened on first use by the URL handler and by the
     * JavaScript bridge, then kept for later calls.
     */
    private SharedPreferences contentsPrefs = null;
    private SharedPreferences eiPrefs = null;
    private SharedPreferences imgCashPrefs = null;
    private boolean externalOpened = false;
    private AssetManager assetManager = null;
    private FrameLayout menuLayout;
    private int counter = 7;
    private VideoView videoView = null;
    private Button skipButton = null;
    /**
     * Server path of the page to show after an opening movie. handleMovieUrl decodes it and
     * getNextPageUrl prefixes it with the environment's host.
     */
    private String nextPath = "";
    private String currentMovie = "";
    /**
     * Query of the last VIEW intent seen by hasNewQuery. fetchSessionFromLink clears it on
     * failure, so the same link is tried again on the next resume.
     */
    private String pendingQuery = null;
    /**
     * Message toasted once on the next resume that has appReady set, then cleared. It is filled
     * from a server reply or after a failed link request.
     */
    private String errorMessage = null;
    /**
     * Becomes true once a link query has been sent and answered with HTTP 200, so the same query
     * is not sent on every resume.
     */
    private boolean queryHandled = false;
    /**
     * Cleared when the user confirms a purchase. It is set true again on every ready resume and
     * whenever PurchaseVerifier parses signed data.
     */
    public static boolean canPurchase = true;
    /**
     * Set only by a successful UserLoader.checkUser and cleared in onDestroy. onResume builds and
     * loads the game page only while it is true.
     */
    public static boolean appReady;
    /**
     * Read when the download service connects: the download starts only while this is false.
     */
    public static boolean completeFlag;
    /**
     * Filled by ProgressHelper.showLoading on every resume and sent once by MacSender when a uuid
     * is known.
     */
    public static String macAddress;
    public static boolean skipSplash;
    public static boolean launchFlag;
    public static boolean purchaseReceived;
    public static List<Integer> developerPayloads = new ArrayList<Integer>();

    /**
     * Connects to DownloadService. On connect it keeps the service reference and starts a download
     * when conditions allow. serviceBound lets onDestroy unbind only after a successful
     * connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceBound = true;
            DownloadService.LocalBinder svcBinder = (DownloadService.LocalBinder) binder;
            downloadService = svcBinder.getService();
            //有効フラグ確認
            Logger.log("------------ complete_flg --------", "compFlg:" + completeFlag);

            Logger.log("------------ complete_flg --------", "compFlg.downloadService:" + downloadService);

            // The download starts only when external storage is mounted, completeFlag is false and
            // no download is already running, so a reconnect does not start a second download.
            if (downloadService != null && AppUtils.isExternalStorageMounted() && !completeFlag && !DownloadService.downloading) {
                downloadService.startDownload(getApplicationContext(), true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * The current BGM player. playBgm replaces it on every new track, and the completion listener
     * releases it and sets it to null after a one-shot track.
     */
    MediaPlayer bgmPlayer = null;
    /**
     * Raw resource name or file path of the track that is playing. An empty string means nothing
     * counts as playing, so the next playBgm call for any track will start it.
     */
    String playingFile = "";
    /**
     * True when BGM was paused, by the toggle, onPause or a movie, rather than stopped. onResume
     * and the toggle then call start() on the same player instead of building a new one.
     */
    private boolean bgmPaused = false;

    private MediaPlayer sePlayer = null;
    private Vibrator vibrator = null;

    /**
     * Reacts to the BGM checkbox in the volume popup. The choice is saved first, because playBgm
     * and onResume read the same "is_play" key.
     */
    private CompoundButton.OnCheckedChangeListener bgmListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            SharedPreferences settings = getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_play", isChecked).commit();

            if (isChecked) {
                //再生
                if (bgmPaused && bgmPlayer != null) {
                    try {
                        bgmPlayer.start();
                        bgmPaused = false;
                    } catch (Exception e) {
                        Logger.logWarn(TAG, e.getMessage(), e);
                    }
                } else {
                    String lastPlayPath = settings.getString("last_play_path", null);
                    String lastPlayLocalFileName = settings.getString("last_play_local_filename", null);
                    String lastPlaySdFileName = settings.getString("last_play_sd_filename", null);

                    playBgm(lastPlayPath, lastPlayLocalFileName, lastPlaySdFileName);
                }
            } else {
                //停止
                playingFile = "";

                try {
                    if (bgmPlayer != null && bgmPlayer.isPlaying()) {
                        bgmPlayer.pause();
                        bgmPaused = true;
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, e.getMessage(), e);
                    bgmPlayer.release();
                }
            }
        }
    };

    /**
     * The SE checkbox only saves its choice. playSe reads the setting on every call, so the change
     * applies from the next effect.
     */
    private CompoundButton.OnCheckedChangeListener seListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences settings = getSharedPreferences("play_se_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_play", isChecked).commit();
        }
    };

    /**
     * Builds the views, starts services and billing, and registers the reload receiver. Loading
     * the game page is left to onResume, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //スリープさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Apiレベルをログに出力
        int apiLevel = Build.VERSION.SDK_INT;
        Logger.log("------------------- api Level -------------", "api.level:" + apiLevel);

        // Logs, without crashing, any thread-policy violation, such as disk or network access on
        // the UI thread.
        enableStrictMode();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before initWebView and initVideoViews, because both look up their
        // views by id.
        setContentView(LayoutIds.activity_main);

        initWebView();
        // Must run after initWebView, because it changes the settings of the WebView found there.
        appendUserAgent();

        splashImage = (ImageView) findViewById(ViewIds.splash_image);
        AppUtils.setLoadingImage(this, splashImage);

        assetManager = this.getResources().getAssets();

        reloadReceiver = new ReloadReceiver();
        // The action matches sendLoadPageBroadcast. From API 33 the receiver is registered as not
        // exported, so only broadcasts from inside the app reach it.
        IntentFilter filter = new IntentFilter("jp.co.soltavex.gangroad.android.LOAD_PAGE");
        if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reloadReceiver, filter);
        }

        // Must exist before any purchase callback arrives, because onPurchaseVerify calls it
        // without a null check.
        purchaseVerifier = new PurchaseVerifier();

        ensurePrefs();
        // startService keeps the service running apart from this activity, while bindService makes
        // onServiceConnected deliver the instance that can start a download.
        Intent downloadServiceIntent = new Intent(getApplicationContext(), DownloadService.class);
        startService(downloadServiceIntent);
        bindService(downloadServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        startService(new Intent(getApplicationContext(), ImageCashService.class));
        // Notification channels are needed from API 26. Creating a channel whose id already exists
        // does not create a second one, so running this on every launch is harmless.
        final String CHANNEL_ID = "default_channel_id";
        if (apiLevel >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "News", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.rgb(0, 255, 0));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Sends the home-screen shortcut request once per install, guarded by a preference flag.
        createShortcut(this);

        // Clearing the static uuid makes the first resume run UserLoader.checkUser, even when an
        // earlier instance had already loaded it.
        uuid = "";
        // Must run before onResume, which reads videoView and skipButton visibility on every
        // resume.
        initVideoViews();

        Logger.log(TAG, "Creating Billing Library Client.");
        billingManager = new BillingManager();

        Context context = this;
        // appContext must be set before billing starts, because onPurchaseVerify passes this
        // static context to PurchaseVerifier.
        appContext = context;
        billingManager.initialize(context);
        // Passes the launch intent's data, which may be null, to Adjust, so a link that opened the
        // app is reported.
        Adjust.appWillOpenUrl(this.getIntent().getData(), getApplicationContext());
    }

    /**
     * Sets up the WebView with JavaScript, DOM storage and wide viewport, attaches the progress
     * and navigation clients, and exposes JsInterface to page scripts as "android".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // The progress bar is looked up only once. The WebView clients below repeat the null check
        // because they may run after the field was set elsewhere.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(ViewIds.progress);
            progressBar.setMax(100);
        }
        webView = (WebView) findViewById(ViewIds.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setVerticalScrollbarOverlay(true);

        // Remote debugging of page content is turned on only when the app's manifest marks the
        // build as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // The WebView reports 0..100, matching the maximum set on the progress bar.
                progressBar.setProgress(progress);

                super.onProgressChanged(view, progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Every SSL error cancels the load, so a page with a certificate problem never shows
            // and the WebView reports a load failure instead.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // When a page finishes, the loading dialog and progress bar are hidden. The splash
            // image is removed the first time only, and its drawable is released to free the
            // bitmap.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                toggleLoading(false);

                if (progressBar == null) {
                    progressBar = (ProgressBar) findViewById(ViewIds.progress);
                }
                progressBar.setVisibility(View.INVISIBLE);

                if (splashImage.getVisibility() != View.GONE) {
                    splashImage.setVisibility(View.GONE);
                    splashImage.setImageDrawable(null);
                }
            }

            // Each navigation starts the bar from 0 and shows the blocking loading dialog until
            // onPageFinished hides it.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (progressBar == null) {
                    progressBar = (ProgressBar) findViewById(ViewIds.progress);
                    progressBar.setMax(100);
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);

                Logger.log(TAG, "onPageStart:" + url);

                toggleLoading(true);
            }

            // A failed load shows the local time-out page and the retry dialog, unless checkUser
            // already reported a network problem with its own dialog.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if (reloadDialogShown == false) {
                    Logger.log(TAG, "showDialogReLoadDialog() webViewReloadDialogFlg:" + reloadDialogShown);
                    view.loadUrl("file:///android_asset/time_out.html");
                    showReloadDialog(failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("shouldOverrideUrlLoading:url", "" + url);
                if (url != null) {
                    // The nextPage check also matches nextPagePlus, since "nextPage" is a prefix
                    // of it. Both kinds take this branch and differ only in the prefix passed on
                    // below.
                    if (url.indexOf("game://action.nextPagePlus") != -1 ||
                            url.indexOf("game://action.nextPage") != -1) {
                        //画面遷移
                        Logger.log(TAG, "callBackUrl:" + url);
                        String buf = "";
                        // The uuid may still be empty if a page link arrives before UserLoader
                        // finished, so it is read from the local store here.
                        if (uuid == null || "".equals(uuid)) {
                            UserDao accounts = new UserDao();
                            uuid = accounts.getUuid(MainActivity.this);
                        }
                        // Only a nextPage link that also contains the callbackMovePagelegend
                        // marker goes to the user's top page. All others become a JavaScript
                        // callback.
                        if (url.indexOf("game://callbackMovePagelegend") != -1) {
                            String uuidTopUrl = getUserTopUrl(uuid);
                            webView.loadUrl(uuidTopUrl);
                        } else {
                            String uuidKeyStr = KeyHasher.computeKey(uuid);
                            buf = buildCallbackScript(url, uuid, uuidKeyStr, url.indexOf("game://action.nextPagePlus") == 0 ? "game://action.nextPagePlus" : "game://action.nextPage");

                            webView.loadUrl(buf);
                        }
                        return true;

                    } else if (url.indexOf("game://action.openurl") != -1) {
                        //他アプリ呼び出し
                        externalOpened = true;

                        Logger.log(TAG, "callBackUrl:" + url);
                        url = stripOpenUrlPrefix(url);
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    } else if (url.indexOf("game://action.kakin") != -1) {
                        Logger.log(TAG, "kakin:" + url);

                        HashMap<String, String> kakinMap = parseKakinUrl(url);
                        String productId = kakinMap.get("item_id");
                        String userId = kakinMap.get("user_id");

                        showPurchaseConfirm(productId, userId);

                        return true;
                    } else if (url.indexOf("game://action.playBGM") != -1) {

                        Logger.log(TAG, "action_play:" + url);

                        String filePath = AppUtils.stripActionPrefix(url);
                        String fileName = AppUtils.resolveBgmFileName(filePath);

                        if (contentsPrefs == null) contentsPrefs = getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
                        String sdFileName = contentsPrefs.getString(fileName, "");

                        if (!AppUtils.isPreloadedFile(fileName) && "".equals(sdFileName)) {
                            fileName = "music_006";
                        }

                        if (AppUtils.isPreloadedFile(fileName)) {
                            playBgm(null, fileName, null);
                        } else {
                            // The downloaded file name is looked up again because fileName may now
                            // be the fallback, and the full path is built under download/info in
                            // the app's external files folder.
                            if (contentsPrefs == null) contentsPrefs = getSharedPreferences("legend_contents", Context.MODE_PRIVATE);

                            sdFileName = contentsPrefs.getString(fileName, "");
                            String sdCardPath = AppUtils.getExternalFilesPath(getApplicationContext()) + "/download/info/" + sdFileName;
                            Logger.log(TAG, "sdCardPath:" + sdCardPath);
                            playBgm(sdCardPath, null, fileName);
                        }

                        return true;
                    } else if (url.indexOf("game://action.playSE") != -1) {

                        String fileName = AppUtils.resolveSeFileName(AppUtils.stripActionPrefix(url));
                        Logger.log("--------- contents file name ------", "fileName:" + fileName);

                        if (AppUtils.isPreloadedFile(fileName)) {
                            playSe(null, fileName);
                        } else {
                            if (contentsPrefs == null) contentsPrefs = getSharedPreferences("legend_contents", Context.MODE_PRIVATE);

                            String sdFileName = contentsPrefs.getString(fileName, "");
                            if (!"".equals(sdFileName)) {
                                String sdCardPath = AppUtils.getExternalFilesPath(getApplicationContext()) + "/download/info/" + sdFileName;
                                Logger.log(TAG, "sdCardPath:" + sdCardPath);

                                if (AppUtils.isExistingFile(sdCardPath)) {
                                    playSe(sdCardPath, null);
                                }
                            }
                        }

                        return true;
                    } else if (url.indexOf("game://action.tapjoy") != -1) {
                        url = url.replace("game://action.tapjoy/", "");

                        return true;
                    } else if (url.indexOf("game://action.playCardMovie") != -1) {
                        Logger.log("------ ACTION_PLAY_CARD_MOVIE ------", "CARDMOVIE");
                        String cardMoviePath = AppUtils.getExternalFilesPath(getApplicationContext()) + "/download/info/mi";
                        AppUtils.ensureDirExists(cardMoviePath);
                        String fileName = AppUtils.stripActionPrefix(url);
                        Intent intent = new Intent(getApplicationContext(), MovieCardActivity.class);
                        intent.putExtra("FILENAME", fileName);
                        startActivityForResult(intent, 0);
                        return true;
                    } else if (url.indexOf("playMovieType") != -1) {
                        handleMovieUrl(url);
                        return true;
                    } else {
                        // After a network error, every remaining link, including ordinary page
                        // URLs, is swallowed, so nothing loads until UserLoader succeeds.
                        if (networkError == true) {
                            return true;
                        }

                        if (url.indexOf("game://action.sendMail") !=  -1) {
                            url = url.replace("game://action.sendMail/", "");
                            String params[] = url.split("/");
                            if (params.length != 2) {
                                return true;
                            }
                            openMailScreen(params);
                            return true;
                        } else if (url.indexOf("game://action.urlSchemeCollabo") != -1) {
                            android.net.Uri uri = android.net.Uri.parse(url);
                            String queryString = uri.getEncodedQuery();
                            Logger.log(TAG, "URLSchemeCollabo - EncodedQueries: " + queryString);

                            Map queriesMap = parseQuery(queryString);
                            // The count check runs first, so for example "a=1&b=2&c=3" with the
                            // wrong keys passes it but then reaches the missing-parameters log
                            // below.
                            if (queriesMap.size() != 3) {
                                Logger.log(TAG, "URLSchemeCollabo - Parameters is incorrect.");
                                return true;
                            }

                            if (queriesMap.containsKey("package") && queriesMap.containsKey("redirect") && queriesMap.containsKey("scheme")) {
                                String packageId = (String) queriesMap.get("package");
                                packageId = URLDecoder.decode(packageId);
                                String redirectUrl = (String) queriesMap.get("redirect");
                                redirectUrl = URLDecoder.decode(redirectUrl);
                                String schemeUrl = (String) queriesMap.get("scheme");
                                schemeUrl = URLDecoder.decode(schemeUrl);

                                if (isPackageInstalled(packageId)) {
                                    Uri openSchemeUri = Uri.parse(schemeUrl);
                                    Intent openSchemeIntent = new Intent(Intent.ACTION_VIEW, openSchemeUri);
                                    openSchemeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(openSchemeIntent);
                                } else {
                                    Uri redirectUri = Uri.parse(redirectUrl);
                                    Intent redirectIntent = new Intent(Intent.ACTION_VIEW, redirectUri);
                                    startActivity(redirectIntent);
                                }
                            } else {
                                Logger.log(TAG, "URLSchemeCollabo - Parameters is missing.");
                            }
                            return true;
                        } else if (url.indexOf("/game/mypage/top/") != -1) {
                            url = url.substring(url.indexOf("/game/mypage/top/"));
                            url = url.replace("/game/mypage/top/", "");
                            String params[] = url.split("/");

                            // The id is the fifth path part after the marker. For example,
                            // "/game/mypage/top/a/b/c/d/123" gives params[4] = "123".
                            if (params.length >= 5) {
                                String buid = params[4];
                                try {
                                    SharedPreferences adjustPref = getSharedPreferences("AdjustSDK", MODE_PRIVATE);
                                    String userId = adjustPref.getString("SENDADJUST_USERID", null);

                                    // The event is sent only when the id differs from the last one
                                    // saved, so the same user is reported once, while a different
                                    // user on the same device is reported again.
                                    if (userId == null || userId.length() == 0 || !buid.equals(userId)) {
                                        AdjustEvent adjustEvent = new AdjustEvent("register_event_token");
                                        adjustEvent.addCallbackParameter("buid", buid);
                                        Adjust.trackEvent(adjustEvent);

                                        SharedPreferences.Editor editor = adjustPref.edit();
                                        editor.putString("SENDADJUST_USERID", buid);
                                        editor.commit();
                                    }
                                }catch ( Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                Logger.log("-------- 702 -------", "url:" + url);
                // Returns the default, false, so the WebView loads every URL that no branch above
                // consumed.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        jsInterface = new JsInterface(this);
        // Page scripts reach JsInterface as window.android, and only its @JavascriptInterface
        // methods are callable from there.
        webView.addJavascriptInterface(jsInterface, "android");
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Shows the time-out page and a dialog that cannot be cancelled. Its retry rebuilds the access
     * URL from the stored uuid. The argument is only logged.
     */
    private void showReloadDialog(final String message) {

        if (webView != null) {
            webView.loadUrl("file:///android_asset/time_out.html");
        }

        // Any dialog already showing is closed first, so only one alert is on screen and the field
        // always holds the latest one.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(StringIds.common_dialog_title_error))
                .setMessage(getString(StringIds.sairo_error))
                .setCancelable(false)
                .setPositiveButton(getString(StringIds.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Logger.log(TAG, "webview load retry:" + message);

                        // The uuid is read again from the local store, so a retry after UserLoader
                        // finished uses the saved user.
                        UserDao accounts = new UserDao();
                        uuid = accounts.getUuid(MainActivity.this);

                        String version = "331";
                        String locale = Locale.getDefault().getLanguage();
                        String key = KeyHasher.computeKey(uuid);
                        int env = AppUtils.getDefaultEnvironment();
                        String url = AppUtils.getAccessUrl(uuid, version, locale, key, env, MainActivity.this);

                        webView.loadUrl(url);
                    }
                })
                .create();
        // Keeps the search key from closing or acting on the dialog.
        consumeSearchKey(alertDialog);
        alertDialog.show();
    }

    /**
     * Shown by the back key. Yes finishes this activity and No only closes the dialog.
     */
    private void showExitDialog() {

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        alertDialog = new AlertDialog.Builder(this)
                .setMessage(StringIds.alert_exit)
                .setPositiveButton(StringIds.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(StringIds.alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        consumeSearchKey(alertDialog);
    }

    /**
     * Shows the shared blocking dialog when isCreate is true and hides it when false. If show()
     * throws, a long toast is shown instead.
     */
    private void toggleLoading(boolean isCreate) {

        if (isCreate) {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this, StyleIds.LoadingTheme);
                loadingDialog.setContentView(LayoutIds.loading);
                loadingDialog.setCancelable(false);
                // Swallows the search key so it cannot act while the dialog is shown. All other
                // keys pass through, although the dialog is not cancelable.
                loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (!loadingDialog.isShowing()) {
                try {
                    loadingDialog.show();
                } catch (Exception e) {
                    Toast.makeText(this, getString(StringIds.progress_wait), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Removes the prefix only when the URL starts with it. Other URLs, and null, come back
     * unchanged.
     */
    private String stripOpenUrlPrefix(String url) {
        if (url == null) return url;
        if (url.indexOf("game://action.openurl") != 0) return url;
        url = url.replace("game://action.openurl/", "");
        return url;
    }

    private HashMap parseKakinUrl(String url) {
        if (url.indexOf("game://action.kakin") != 0) return null;
        HashMap<String, String> kakinMap = new HashMap<String, String>();
        url = url.replace("game://action.kakin/", "");
        url = url.replace("${", "");
        url = url.replace("}", "");
        String productId = url.substring(0, url.indexOf("/"));
        String userId = url.substring(url.indexOf("/") + 1);
        kakinMap.put("item_id", productId);
        kakinMap.put("user_id", userId);
        return kakinMap;
    }

    private String buildCallbackScript(String url, String uuid, String uuidKeyStr, String acitonStr) {
        String callBackStr = null;
        try {
            if (url.indexOf(acitonStr) == 0) {
                url = url.replace(acitonStr + "/", "");

                callBackStr = "javascript:" + url.substring(0, url.indexOf("/")) + "({id:'";
                // Removes every occurrence of the function name from the rest of the URL, not only
                // the first, which leaves the argument starting with a slash.
                url = url.replace(url.subSequence(0, url.indexOf("/")), "");

                if (url.indexOf("RViDUQ5kAhzg3MgsBFVOP9OX5Rav8rVm") != -1) {
                    url = url.replace("RViDUQ5kAhzg3MgsBFVOP9OX5Rav8rVm", uuid);
                }

                if (url.indexOf("HRJ50sMJ2EXT8ChZpJNHVMJ72Ghmgd7L") != -1) {
                    url = url.replace("HRJ50sMJ2EXT8ChZpJNHVMJ72Ghmgd7L", uuidKeyStr);
                }

                if (url.indexOf("N08JnesT3ea3BFlB258TKj0sDTmrQdaZ") != -1) {
                    url = url.replace("N08JnesT3ea3BFlB258TKj0sDTmrQdaZ", "331");
                }

                if (url.indexOf("wMRNto9K1FEN9lEB0zlPpTyKHW2EVqrl") != -1) {
                    url = url.replace("wMRNto9K1FEN9lEB0zlPpTyKHW2EVqrl", Locale.getDefault().getLanguage());
                }

                callBackStr += url;
                callBackStr += "'})";
            }
        } catch (Exception e) {
            // Any parsing failure, such as a missing slash after the name, loads the plain access
            // URL instead of a callback.
            callBackStr = AppUtils.getAccessUrl(MainActivity.uuid, "331", Locale.getDefault().getLanguage(), KeyHasher.computeKey(MainActivity.uuid), AppUtils.getDefaultEnvironment(), this);
        }

        Logger.log(TAG, "callBackStr::" + callBackStr);

        return callBackStr;
    }

    /**
     * Static, so it reads the static uuid and gives "/null/" or an empty segment when the user is
     * not known yet. Env 3 uses plain http to BillingConstants.HOST, and every other env uses
     * https to the host from AppUtils.getServerHost.
     */
    public static String getRegistDownloadUrl() {
        String regDwonLoadUrl = "";

        int env = AppUtils.getDefaultEnvironment();

        String hostText = AppUtils.getServerHost(env);

        if (3 == env) {
            regDwonLoadUrl = "http://" + BillingConstants.HOST + "/api/movie/registdownloadInfo/" + uuid
                    + "/" + KeyHasher.computeKey(uuid) + "/331/" + Locale.getDefault().getLanguage();
        } else {
            regDwonLoadUrl = "https://" + hostText + "/api/movie/registdownloadInfo/" + uuid
                    + "/" + KeyHasher.computeKey(uuid) + "/331/" + Locale.getDefault().getLanguage();
        }

        return regDwonLoadUrl;
    }

    /**
     * Builds the user's top page URL: env 0, 4, 5, 6 and 1 each map to their own fixed https host,
     * env 3 uses http to BillingConstants.HOST, and any other value uses the default host. The
     * path is uuid, key, version "331" and language.
     */
    private String getUserTopUrl(String uuid) {
        int env = AppUtils.getDefaultEnvironment();
        if (env == 0) {
            return "https://dev.game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                    + Locale.getDefault().getLanguage();
        }
        if (4 == env) {
            return "https://dev2.game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                    + Locale.getDefault().getLanguage();
        }
        if (5 == env) {
            return "https://dev3.game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                    + Locale.getDefault().getLanguage();
        }
        if (6 == env) {
            return "https://dev6.game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                    + Locale.getDefault().getLanguage();
        }
        if (1 == env) {
            return "https://staging.game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                    + Locale.getDefault().getLanguage();
        }
        if (3 == env) {
            return "http://" + BillingConstants.HOST + "/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                    + Locale.getDefault().getLanguage();
        }
        return "https://game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                + Locale.getDefault().getLanguage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Result code 999 comes back from the card movie screen and is ended here without the
        // default handling.
        if (resultCode == 999) {
            Log.d(TAG, "MovieCardActivityから戻りました");
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Splits a movie link into the page to load afterwards and the movie to play. For example, a
     * last segment "op?nextPath=game%2Ftop&playMovieType=Odyssey" gives nextPath "game/top": the
     * start skips "nextPath=" and the end drops the "&" before "playMovieType".
     */
    private void handleMovieUrl(String url) {
        nextPath = url.substring(url.indexOf("nextPath") + "nextPath".length() + 1, url.indexOf("playMovieType") - 1);
        nextPath = URLDecoder.decode(nextPath);
        String[] split = url.split("/", 0);
        // The movie name is the last path segment up to the character before "nextPath". In the
        // example above this gives "op".
        currentMovie = split[split.length-1].substring(0, split[split.length-1].indexOf("nextPath") - 1);
        currentMovie = URLDecoder.decode(currentMovie);
        // The WebView is hidden before the movie choice, and showWebView brings it back for both
        // movie and non-movie links.
        webView.setVisibility(View.GONE);

        // RaidOdyssey must be checked first, because it also contains "Odyssey".
        if (url.indexOf("RaidOdyssey") != -1) {
            playOpeningMovie("RaidOdyssey");
        } else if (url.indexOf("Odyssey") != -1) {
            playOpeningMovie("Odyssey");
        } else {
            showWebView();
        }
    }
/**
 * Plays a raw movie with the skip button and menu visible. "Odyssey" selects loc_raidop and
 * "RaidOdyssey" selects loc_towerop. Any other type leaves the resource id at 0.
 */
private void playOpeningMovie(String movieType) {
        skipButton.setVisibility(View.VISIBLE);
        menuLayout.setVisibility(View.VISIBLE);

        int videoResource = 0;
        if(movieType.equals("Odyssey")) {
            videoResource = getResources().getIdentifier("loc_raidop", "raw", getPackageName());
        } else if(movieType.equals("RaidOdyssey")) {
            videoResource = getResources().getIdentifier("loc_towerop", "raw", getPackageName());
        }
        videoView.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/"+ videoResource));
        videoView.setVisibility(View.VISIBLE);
        videoView.start();

        // BGM is paused, not stopped, and playingFile is cleared, so onResume or the toggle can
        // restart it and a later playBgm of the same track is not skipped.
        if(bgmPlayer != null) {
            if(bgmPlayer.isPlaying()) {
                playingFile = "";
                bgmPlayer.pause();
                bgmPaused = true;
            }
        }
    }

    /**
     * Looks up the movie views, hides them and routes both movie completion and the skip button to
     * showWebView, so either one ends the movie the same way.
     */
    private void initVideoViews() {
        videoView = (VideoView) findViewById(ViewIds.videoView);
        videoView.setVisibility(View.GONE);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                showWebView();
            }
        });

        skipButton = (Button) findViewById(ViewIds.buttonId);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWebView();
            }
        });

        menuLayout = (FrameLayout) findViewById(ViewIds.menuId);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the movie views, shows the WebView again and loads the page held in nextPath.
     */
    private void showWebView() {
        videoView.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        String nextLoad = getNextPageUrl();

        webView.loadUrl(nextLoad);
    }

    private String getNextPageUrl() {
        int env = AppUtils.getDefaultEnvironment();

        String hostText = AppUtils.getServerHost(env);
        String nextLoad = "";

        if (3 == env) {
            nextLoad = "http://" + BillingConstants.HOST + "/" + nextPath;
        } else {
            nextLoad = "https://" + hostText + "/" + nextPath;
        }

        return nextLoad;
    }

    private String getPendingQuery() {
        return pendingQuery;
    }

    /**
     * Builds the link-session API URL from the protocol and host for the env, the stored uuid and
     * its key, version, language, the link's package id and its code.
     */
    private String getUrlScheme(String package_id, String redirect_url) {
        UserDao accounts = new UserDao();
        int env = AppUtils.getDefaultEnvironment();
        String protocolText = AppUtils.getProtocolPrefix(env);
        String hostText = AppUtils.getServerHost(env);

        String currentUuid = accounts.getUuid(this);
        String currentUuidKey = KeyHasher.computeKey(currentUuid);

        String url = protocolText + hostText + "/game/urlScheme/api/" + currentUuid + "/" + currentUuidKey + "/331/" + Locale.getDefault().getLanguage() + "/" + package_id + "/" + redirect_url;

        return url;
    }

    /**
     * Stores the new uuid in the first user column so later launches find it in loadUserInfo.
     */
    private void saveUuid(String newUuid) {
        UserDao accounts = new UserDao();
        ContentValues values = new ContentValues();
        values.put(UserDao.COLUMNS[0], newUuid);
        accounts.insertUuid(getApplicationContext(), values);
    }

    private ProgressBar progressBar = null;

    /**
     * Runs on each resume. It shows and closes a progress dialog around reading the MAC value,
     * then lets UserLoader find the user when none is known, and starts FCM registration.
     */
    class ProgressHelper {
        Activity activity;

        public ProgressHelper(Activity activity) {
            this.activity = activity;
        }

        public void showLoading() {

            progressDialog = new ProgressDialog(activity);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        return true;
                    }
                    return false;
                }
            });
            progressDialog.setMessage(getString(StringIds.progress_wait));
            progressDialog.setCancelable(false);
            try {
                // A finishing activity cannot show a dialog, so a toast is shown instead, and the
                // same happens if show() throws.
                if (!isFinishing()) {
                    progressDialog.show();
                } else {
                    Toast.makeText(MainActivity.this, getString(StringIds.progress_wait), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, getString(StringIds.progress_wait), Toast.LENGTH_LONG).show();
            }

            // The value is kept statically, and onResume later passes it to MacSender once a uuid
            // is known.
            macAddress = AppUtils.getMacAddress(MainActivity.this);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // onCreate cleared uuid, so this runs on the first resume of every instance. checkUser
            // fills uuid, and later resumes skip it.
            if (uuid == null || "".equals(uuid)) {
                UserLoader ac = new UserLoader();
                ac.checkUser();
            }

            // Runs after checkUser so that a uuid found there can be registered. registerFcmToken
            // does nothing while uuid is still empty.
            registerFcmToken();
        }
    }

    /**
     * Static context handed to PurchaseVerifier by onPurchaseVerify. onCreate sets it before
     * billing starts.
     */
    static Context appContext;

    /**
     * Callbacks this activity offers for purchase events. onPurchaseVerify is the step that passes
     * signed data on to the server check.
     */
    public interface PurchaseListener {
        void onConsumeFinished(com.android.billingclient.api.BillingResult result, Purchase purchase);

        void onPurchasesUpdated(List purchases);

        void onPurchaseVerify(Purchase purchase);
    }

    public PurchaseListener purchaseListener = new PurchaseListener() {
        // Reads price and currency for the consumed purchase from its SkuDetails and sets them as
        // revenue on an Adjust event. The value from getSkuTitle is used as the currency.
        @Override
        public void onConsumeFinished(com.android.billingclient.api.BillingResult result, Purchase purchase) {
            Logger.log(TAG, "onFinishConsume : " + result.b() + ", purchase = " + purchase);

            SkuDetails skuDetail = billingManager.getSkuDetailsOf(purchase);
            double price = billingManager.getPriceAmount(skuDetail);
            String currency = billingManager.getSkuTitle(skuDetail);
            Logger.log(TAG, "[consumeAsync][SkuDetails] price = " + price + ", currencyCode = " + currency);
            AdjustEvent adjustEvent = new AdjustEvent("purchase_event_token");
            adjustEvent.setRevenue(price, currency);
        }

        @Override
        public void onPurchasesUpdated(List purchases) {
            Logger.log(TAG, "[LOC]Purchase Finished :" + purchases);

            // For each updated purchase, a b() value of 1 sends it to
            // billingManager.handlePurchase. Any other value clears purchasing, so a later
            // verification shows no purchase toast.
            for (int idx = 0; idx < purchases.size(); ++idx) {
                Purchase purchase = (Purchase) purchases.get(idx);
                int result = purchase.b();
                Logger.log(TAG, "[LOC]purchase state = " + result);
                if (result == 1) {
                    billingManager.handlePurchase(purchase);
                } else {
                    purchasing = false;
                }
            }
        }

        @Override
        public void onPurchaseVerify(Purchase purchase) {
            // The values from d() and a() are passed on as the signature and signed data.
            String singature = purchase.d();
            String singnedData = purchase.a();

            Logger.log(TAG, "[onCallPurchaseVerifyApi] signature = " + singature);
            Logger.log(TAG, "[onCallPurchaseVerifyApi] singnedData = " + singnedData);

            // Verification is queued only when both values are present. purchasing is captured
            // when queued and then cleared, so only the first verification after a tap shows the
            // toast and broadcast.
            if (singnedData != null && singature != null) {
                purchaseVerifier.verifyAsync(MainActivity.appContext, singnedData, singature, purchasing, purchase);
                purchasing = false;
            }
        }
    };

    PurchaseVerifier purchaseVerifier = null;

    /**
     * One background thread shared by all network retries that need a looper. It is created on
     * first use and never quit in this class.
     */
    private static HandlerThread networkThread;

    /** 通信を UI スレッドの外で行うスレッドの Looper */
    static synchronized Looper networkLooper() {
        // synchronized makes concurrent first calls create only one thread. getLooper waits until
        // the started thread has its looper.
        if (networkThread == null) {
            networkThread = new HandlerThread("network");
            networkThread.start();
        }
        return networkThread.getLooper();
    }

    /**
     * Read when a verification is queued. When it was true then, a successful check shows
     * "Purchase Complete" and broadcasts the page reload.
     */
    public boolean purchasing = false;

    /**
     * Checks a purchase with the server on the network looper, one second after it is queued. Each
     * call replaces pendingTask, but earlier posted tasks still run.
     */
    class PurchaseVerifier {

        Handler handler = new Handler(networkLooper());
        Runnable pendingTask = null;

        public void verifyAsync(final Context context, final String signedData, final String signature, final boolean purchasing, final Purchase purchase) {

            pendingTask = new Runnable() {
                public void run() {
                    verify(context, signedData, signature, purchasing, purchase);
                }

                private void verify(Context context, String signedData, String signature, boolean purchasing, Purchase purchase) {
                    try {
                        // Signed data that is not valid JSON throws here, and the catch below only
                        // logs it, so no retry is scheduled for it.
                        JSONObject jsonObject = new JSONObject(signedData);

                        String purchaseState = "";
                        if (signedData != null && signedData.length() > 0) {
                            String productId = "";
                            String orderId = "";

                            // orderId may be absent or null in the signed data, and is then sent
                            // as an empty string.
                            if (jsonObject.isNull("orderId")) {
                                orderId = "";
                            } else {
                                orderId = jsonObject.getString("orderId");
                            }

                            purchaseState = jsonObject.getString("purchaseState");
                            productId = jsonObject.getString("productId");
                            String packageName = jsonObject.getString("packageName");

                            canPurchase = true;

                            // Purchases whose packageName differs from this app are ignored
                            // without a message.
                            if (packageName.equals(context.getPackageName())) {
                                // Only state "0" is sent to the server. Any other state ends with
                                // a failure toast when the user started the purchase.
                                if ("0".equals(purchaseState)) {
                                    OrderDao orderDao = new OrderDao();

                                    // The record holds orderId as name and productId as value,
                                    // because RetryScheduler reads them back in that order.
                                    InstallRecord record = new InstallRecord();
                                    record.name = orderId;
                                    record.value = productId;

                                    HashMap resMap = verifyPurchase(context, orderId, productId, signedData, signature);

                                    // A connection error, an empty result code, "200" and any
                                    // unknown code all go to a retry. Only "0" and "100" count as
                                    // success.
                                    if (resMap.get("connection_error_key") != null) {
                                        RetryScheduler retry = new RetryScheduler();
                                        retry.scheduleVerifyRetry(record, context, signedData, signature, purchasing, purchase);
                                        AppReceiver.retryPending = true;
                                    } else {
                                        String resultCode = AppUtils.parseCheckResult((String) resMap.get("json_result_key"));

                                        if (resultCode == null || "".equals(resultCode)) {
                                            RetryScheduler retry = new RetryScheduler();
                                            retry.scheduleVerifyRetry(record, context, signedData, signature, purchasing, purchase);
                                            AppReceiver.retryPending = true;
                                        } else if ("0".equals(resultCode) || "100".equals(resultCode)) {
                                            Logger.log(TAG, "kakin ok");
                                            // Order on success: the local order is marked
                                            // complete, the page is reloaded when the user started
                                            // the purchase, the purchase is consumed, and
                                            // AppReceiver.retryPending is cleared.
                                            orderDao.markOrderCompleted(context, orderId);
                                            if (purchasing == true) {
                                                sendLoadPageBroadcast(context);
                                                Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();
                                            }

                                            //購入後Consume
                                            billingManager.consumePurchase(purchase);

                                            checkPendingOrder(context, orderId);
                                            AppReceiver.retryPending = false;
                                        } else if ("200".equals(resultCode)) {
                                            Logger.log(TAG, "kakin NG");
                                            RetryScheduler retry = new RetryScheduler();
                                            retry.scheduleVerifyRetry(record, context, signedData, signature, purchasing, purchase);
                                            AppReceiver.retryPending = true;
                                        } else {
                                            RetryScheduler retry = new RetryScheduler();
                                            retry.scheduleVerifyRetry(record, context, signedData, signature, purchasing, purchase);
                                            AppReceiver.retryPending = true;
                                        }
                                    }
                                } else {
                                    if (purchasing == true) {
                                        Toast.makeText(context, "Unable to complete purchase", Toast.LENGTH_SHORT).show();
                                    }

                                    Logger.log(TAG + ":purchase end NG", "purchaseState:" + purchaseState);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, getClass().getSimpleName(), e);
                    }

                }
            };

            // Runs on the network looper, so the HTTP call in verify stays off the UI thread.
            handler.postDelayed(pendingTask, 1000);
        }
    }

    /**
     * Static so that onKeyUp can move the volume bar when hardware keys change the volume while
     * the popup is open.
     */
    private static SeekBar volumeSeekBar = null;
    private static SeekBar brightnessSeekBar = null;
    private PopupWindow volumePopup = null;

    /**
     * Inside the volume popup, every key is consumed except MENU, whose key-down closes the popup
     * and returns false.
     */
    private View.OnKeyListener popupKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MENU:
                        if (volumePopup != null && volumePopup.isShowing()) {
                            volumePopup.dismiss();
                        }
                        return false;
                }
            }
            return true;
        }
    };

    /**
     * Back never finishes directly. It asks in showExitDialog, where Yes finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Volume keys are handled on release, after the system changed the volume, so the bar shows
     * the new level. MENU toggles the volume popup.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volumeSeekBar != null) {
                    volumeSeekBar.setProgress(currentVolume);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (volumePopup != null && volumePopup.isShowing()) {
                    volumePopup.dismiss();
                } else {
                    openVolumeWindow();
                }
                return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the settings popup over the lower half of the screen, with volume, BGM and SE
     * switches and brightness.
     */
    private void openVolumeWindow() {
        Logger.log(TAG, "openSeekBar");
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final ViewGroup seekView = (ViewGroup) layoutInflater.inflate(LayoutIds.volume_popup, null, true);
        RelativeLayout rl = (RelativeLayout) seekView.findViewById(ViewIds.footerId);
        rl.requestFocus();
        rl.setOnKeyListener(popupKeyListener);
        volumePopup = new PopupWindow(seekView);
        volumePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Integer math gives half the height. For example, 1920 * 3 / 6 = 960 pixels.
        volumePopup.setHeight(dm.heightPixels * 3 / 6);
        LinearLayout ll = (LinearLayout) findViewById(ViewIds.messageId);

        volumePopup.setAnimationStyle(StyleIds.popupWindowAnimation);
        volumePopup.showAtLocation(ll, Gravity.BOTTOM, 0, 0);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar = (SeekBar) seekView.findViewById(ViewIds.volumeseek);
        // The bar's range is the music stream's own steps, so bar positions map one to one onto
        // volume levels.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);

        SharedPreferences bgmSettings = getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE);
        SharedPreferences seSettings = getSharedPreferences("play_se_setting", Context.MODE_PRIVATE);

        CheckBox bgmBox = (CheckBox) seekView.findViewById(ViewIds.checkbox_bgm);
        // Both switches default to on when no choice has been saved.
        bgmBox.setChecked(bgmSettings.getBoolean("is_play", true));

        CheckBox seBox = (CheckBox) seekView.findViewById(ViewIds.checkbox_se);
        seBox.setChecked(seSettings.getBoolean("is_play", true));

        // The listeners are attached after setChecked, so filling the checkboxes from preferences
        // does not save anything or start or pause BGM.
        bgmBox.setOnCheckedChangeListener(bgmListener);
        seBox.setOnCheckedChangeListener(seListener);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Flags 0 changes the music stream without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        ensurePrefs();

        // The stored brightness runs 1..10 with 5 as default, and the bar runs 0..9, so bar
        // position = stored value - 1.
        int brightness = prefs.getInt("brightness_value", 5);

        brightnessSeekBar = (SeekBar) seekView.findViewById(ViewIds.brightnessseek);
        brightnessSeekBar.setMax(9);
        brightnessSeekBar.setProgress(brightness - 1);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, stored 5 gives screenBrightness 0.5.
        params.screenBrightness = (float) ((float) brightness / 10);
        getWindow().setAttributes(params);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Bar position p gives p/10 + 0.1, so p = 4 gives 0.5 and stores 5, matching the
                // 5/10 used when the popup opens and on resume.
                params.screenBrightness = (float) ((float) progress / 10) + (float) 0.1;
                getWindow().setAttributes(params);

                prefs.edit().putInt("brightness_value", progress + 1).commit();
            }
        });

    }

    /**
     * Sets the bar and the music stream to 0. It has an effect only after the popup was opened
     * once, because the bar is null until then.
     */
    public void silenceBgm(View view) {
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(0);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Bridge for page scripts. Its methods are called on the WebView's JavaScript thread, not the
     * UI thread.
     */
    private class JsInterface {
        private Activity mContext;

        public JsInterface(Activity context) {
            mContext = context;
        }

        @JavascriptInterface
        public String getBase64FromImage(String fileName) {

            Logger.log(TAG, "getBase64FromImage fileName=" + fileName);

            String prefix = AppUtils.getDataUriPrefix(fileName);
            String imageKey = AppUtils.stripImageExtension(fileName);

            if (eiPrefs == null) {
                eiPrefs = getSharedPreferences("legend_contents_ei", Context.MODE_PRIVATE);
            }

            if (imgCashPrefs == null) {
                imgCashPrefs = getSharedPreferences("legend_contents_img_cash", Context.MODE_PRIVATE);
            }

            String base64 = imgCashPrefs.getString(imageKey, "");

            // A cached value is returned as stored, without adding the prefix computed above.
            if (!base64.equals("")) {
                return base64;
            }

            base64 = "";

            String eiFileName = eiPrefs.getString(imageKey, "");

            try {
                // With no downloaded mapping for the key, the bundled asset is read by its full
                // file name.
                if (eiFileName.equals("")) {
                    InputStream is = assetManager.open("image/" + fileName);
                    base64 = prefix + AppUtils.readStreamToString(is);
                } else {
                    String sdCardPath = AppUtils.getExternalFilesPath(getApplicationContext()) + "/download/info/ei/" + eiFileName;

                    // A mapped download that is not on disk returns "" rather than falling back to
                    // the asset.
                    if (AppUtils.isExistingFile(sdCardPath)) {
                        InputStream is = new FileInputStream(sdCardPath);
                        base64 = prefix + AppUtils.readStreamToString(is);
                    }
                }
            } catch (IOException e) {
                Logger.logWarn(TAG, e.getMessage(), e);
            }

            return base64;
        }

        @JavascriptInterface
        public void viewHtmlSrc(String src) {
        }
    }

    /**
     * Drives loading. It first makes sure a user is known, then, once appReady, loads the
     * environment's top page and applies saved audio and brightness. On the first resume,
     * checkUser succeeds and calls onResume again. The inner call loads the page, and the outer
     * one then finds currentUrl unchanged and does not load again.
     */
    @Override
    public void onResume() {
        super.onResume();

        externalOpened = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // May run UserLoader.checkUser synchronously, which can set appReady before the check
        // below and call onResume again.
        ProgressHelper ph = new ProgressHelper(this);
        ph.showLoading();

        if (appReady) {
            Logger.log("----------- onResume() ----------", "onResume");
            // A new deep-link query is sent once, and when the present page is open it is reloaded
            // so it shows the result.
            if (hasNewQuery() && !queryHandled) {
                fetchSessionFromLink();
                if (webView != null && webView.getUrl() != null && webView.getUrl().indexOf("/game/present/top/") != -1) {
                    webView.reload();
                }
            }
            canPurchase = true;
            int env = AppUtils.getDefaultEnvironment();
            // Development environments build the top URL here. Env 0 uses the host from
            // preferences, 4, 5 and 6 use fixed hosts, and 3 uses http to BillingConstants.HOST.
            if (env == 0
                    || 3 == env || 4 == env || 5 == env || 6 == env) {
                String buf = "";
                version = "331";
                UserDao accounts = new UserDao();
                String currentUuid = accounts.getUuid(this);

                if (env == 0) {

                    buf = "https://" + host + "/game/userid/top/" + currentUuid + "/" + KeyHasher.computeKey(currentUuid) + "/" + version + "/" + Locale.getDefault().getLanguage();
                } else if (4 == env) {

                    buf = "https://dev2.game-server.example/game/userid/top/" + currentUuid + "/" + KeyHasher.computeKey(currentUuid) + "/" + version + "/" + Locale.getDefault().getLanguage();
                } else if (5 == env) {

                    buf = "https://dev3.game-server.example/game/userid/top/" + currentUuid + "/" + KeyHasher.computeKey(currentUuid) + "/" + version + "/" + Locale.getDefault().getLanguage();
                } else if (6 == env) {

                    buf = "https://dev6.game-server.example/game/userid/top/" + currentUuid + "/" + KeyHasher.computeKey(currentUuid) + "/" + version + "/" + Locale.getDefault().getLanguage();
                } else {

                    buf = "http://" + BillingConstants.HOST + "/game/userid/top/" + currentUuid + "/" + KeyHasher.computeKey(currentUuid) + "/" + version + "/" + Locale.getDefault().getLanguage();
                }

                if (webView == null) {
                    initWebView();
                }

                // Loads only when the URL differs from the last one, so returning from another app
                // keeps the current page.
                if (currentUrl == null || !currentUrl.equals(buf)) {
                    currentUrl = buf;

                    webView.loadUrl(buf);

                    Logger.log(TAG, "LoadUrl:" + buf);
                }
            } else {
                // Env 1 and 2 get their fixed host. Other values keep the host read from
                // preferences.
                int currentEnv = AppUtils.getDefaultEnvironment();
                if (currentEnv == 1) {
                    host = "staging.game-server.example";
                } else if (currentEnv == 2) {
                    host = "game-server.example";
                }

                // This return leaves onResume completely, so BGM resume, brightness, the movie
                // check and the MAC send below are skipped until the network error is cleared.
                if (networkError) {
                    return;
                }

                UserDao accounts = new UserDao();
                uuid = accounts.getUuid(this);
                String version = "331";
                String locale = "";
                String key = KeyHasher.computeKey(uuid);

                env = AppUtils.getDefaultEnvironment();
                // The access URL here gets an empty locale, unlike the development branch, which
                // passes the device language.
                String url = AppUtils.getAccessUrl(uuid, version, locale, key, env, this);

                if (webView == null) {
                    initWebView();
                }

                if (currentUrl == null || !currentUrl.equals(url)) {
                    currentUrl = url;

                    webView.loadUrl(url);

                    Logger.log(TAG, "341:LoadUrl:" + url);
                }
            }

            // Placed after fetchSessionFromLink, so a message it set on this resume is toasted
            // right away.
            if (errorMessage != null) {
                Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
                errorMessage = null;
            }
        }

        SharedPreferences settings = getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE);
        // BGM resumes only if something paused it, a player exists and BGM is switched on.
        if (bgmPaused && bgmPlayer != null && settings.getBoolean("is_play", true)) {
            try {
                bgmPlayer.start();
                bgmPaused = false;
            } catch (Exception e) {
                Logger.logWarn(TAG, e.getMessage(), e);
            }
        }
        // prefs was opened by ensurePrefs in onCreate. The saved brightness is reapplied because
        // window attributes set earlier are not kept when the activity is created again.
        int brightness = prefs.getInt("brightness_value", 5);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = (float) ((float) brightness / 10);
        getWindow().setAttributes(params);

        // A movie left open when the app went to the background is skipped, and the next page
        // loads instead.
        if (videoView.getVisibility() == View.VISIBLE ||
                skipButton.getVisibility() == View.VISIBLE) {
            showWebView();
        }

        if (uuid != null && !"".equals(uuid)) {
            if (macAddress != null && !"".equals(macAddress)) {
                MacSender macSender = new MacSender();
                macSender.sendMacAddress(uuid, macAddress);
            }
        }

    }

    /**
     * Sends the MAC value once per install. The "Is_Send_Mac" flag is written only after an HTTP
     * 200, so failed sends are tried again on later resumes.
     */
    class MacSender {

        Handler handler = new Handler();
        Runnable task = null;

        public void sendMacAddress(final String uuid, final String macAddress) {

            SharedPreferences prefs = MainActivity.this.getSharedPreferences("Is_Send_Mac", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            String sendMac = prefs.getString("Is_Send_Mac", null);

            if (sendMac == null) {

                // The task is posted on the handler of the thread that created MacSender, with no
                // delay, and the flag is saved only when postMac returns true.
                task = new Runnable() {
                    @Override
                    public void run() {
                        boolean smacBoolean = postMac(uuid, macAddress);
                        Logger.log("----------- smac ---------", "smac:" + smacBoolean);

                        if (smacBoolean) {
                            editor.putString("Is_Send_Mac", "sended");
                            editor.commit();
                        }
                    }

                    private boolean postMac(String uuid, String macAddress) {

                        DefaultHttpClient mHttpClient = new DefaultHttpClient();

                        int env = AppUtils.getDefaultEnvironment();
                        StringBuilder mUrl = new StringBuilder();
                        // Env 3 uses http. The other values pick the same hosts as getUserTopUrl,
                        // with unknown values going to the default host.
                        if (3 == env) {
                            mUrl.append("http://");
                        } else {
                            mUrl.append("https://");
                        }

                        if (env == 0) {
                            mUrl.append("dev.game-server.example");
                        } else if (4 == env) {
                            mUrl.append("dev2.game-server.example");
                        } else if (5 == env) {
                            mUrl.append("dev3.game-server.example");
                        } else if (6 == env) {
                            mUrl.append("dev6.game-server.example");
                        } else if (1 == env) {
                            mUrl.append("staging.game-server.example");
                        } else if (3 == env) {
                            mUrl.append(BillingConstants.HOST);
                        } else if (2 == env) {
                            mUrl.append("game-server.example");
                        } else {
                            mUrl.append("game-server.example");
                        }

                        // Sends uuid, its key, version, language and the MAC value as query
                        // parameters of a GET.
                        mUrl
                                .append("/api/deviceinfo/promotion")
                                .append("?uuid=" + uuid)
                                .append("&")
                                .append("key=" + KeyHasher.computeKey(uuid))
                                .append("&")
                                .append("version=331")
                                .append("&")
                                .append("lang=" + Locale.getDefault().getLanguage())
                                .append("&")
                                .append("macaddress=" + macAddress);

                        HttpGet mGet = new HttpGet(mUrl.toString());

                        try {
                            HttpResponse res = mHttpClient.execute(mGet);
                            int status = res.getStatusLine().getStatusCode();
                            Logger.log("------------ mResult --------", "mGet.result:" + status);

                            if (status == 200) {
                                return true;
                            }
                        } catch (Exception e) {
                            Logger.logError(TAG, e.getMessage(), e);
                            return false;
                        }

                        return false;
                    }

                };
                handler.postDelayed(task, 0);
            }
        }
    }

    /**
     * Reports an order to the purchase API without signature data. On a 2xx reply the body is
     * stored under "json_result_key". A non-2xx reply or any exception stores
     * "connection_error_key", which makes scheduleOrderRetry try again.
     */
    private HashMap reportOrder(Context context, String orderId, String productId) {
        Logger.log(TAG, "callBillingReflectionApi() start....");
        HashMap map = new HashMap();
        String currentUuid = new UserDao().getUuid(context);
        Logger.log(TAG, "callBillingReflectionApi:uuid:" + currentUuid);

        int env = AppUtils.getDefaultEnvironment();
        StringBuilder kakinApi = new StringBuilder();
        if (3 == env) {
            kakinApi.append("http://");
        } else {
            kakinApi.append("https://");
        }
        if (env == 0) {
            kakinApi.append("dev.game-server.example");
        } else if (4 == env) {
            kakinApi.append("dev2.game-server.example");
        } else if (5 == env) {
            kakinApi.append("dev3.game-server.example");
        } else if (6 == env) {
            kakinApi.append("dev6.game-server.example");
        } else if (1 == env) {
            kakinApi.append("staging.game-server.example");
        } else if (3 == env) {
            kakinApi.append(BillingConstants.HOST);
        } else if (2 == env) {
            kakinApi.append("game-server.example");
        } else {
            kakinApi.append("game-server.example");
        }
        kakinApi.append("/api/kakin/android");
        Logger.log("------- builder ----------", "builder:" + kakinApi.toString());

        PrintStream ps = null;
        OutputStream outputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(kakinApi.toString()).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            outputStream = conn.getOutputStream();

            // The form body looks like "uuid=U&key=K&version=331&lang=ja&order_id=O&product_id=P".
            // Values are written without URL encoding.
            StringBuilder post = new StringBuilder();
            post.append("uuid=");
            post.append(currentUuid + "&");
            post.append("key=");
            post.append(KeyHasher.computeKey(currentUuid));
            post.append("&");
            post.append("version=");
            post.append("331");
            post.append("&");
            post.append("lang=");
            post.append(Locale.getDefault().getLanguage());
            post.append("&");
            post.append("order_id=");
            post.append(orderId);
            post.append("&");
            post.append("product_id=");
            post.append(productId);
            Logger.log(TAG, "postStr:" + post);

            ps = new PrintStream(outputStream);
            ps.print(post.toString());

            // getResponseCode sends the written body and waits, up to the 30 second timeouts set
            // above.
            int resCode = conn.getResponseCode();
            Logger.log(TAG, "resCode is " + resCode);

            if (200 <= resCode && resCode < 300) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                map.put("json_result_key", json.toString());
                Logger.log(TAG, "json:" + json);
            } else {
                map.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException e) {
            Logger.logError(TAG, e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return map;
    }

    /**
     * Posts the order with its signature and signed data to the purchase API and returns
     * "json_result_key" on a 2xx reply or "connection_error_key" on a non-2xx reply or timeout. A
     * bad URL or any other IO error only logs and returns an empty map.
     */
    private HashMap verifyPurchase(Context context, String orderId, String productId, String signedData, String signature) {
        Logger.log(TAG, "callBillingReflectionApi() start....");
        // The SQLCipher native libraries are loaded before UserDao reads the uuid, because this
        // can run on a background thread before checkUser has loaded them.
        SQLiteDatabase.loadLibs(context);
        HashMap map = new HashMap();
        String currentUuid = new UserDao().getUuid(context);
        Logger.log(TAG, "callBillingReflectionApi:uuid:" + currentUuid);

        int env = AppUtils.getDefaultEnvironment();
        StringBuilder kakinApi = new StringBuilder();
        String devHost;
        // For env 0, 4, 5 and 6, the scheme comes from the host preference: http if it contains
        // ":8080", https otherwise. Only env 0 also uses that host, while 4, 5 and 6 keep their
        // fixed hosts.
        if (env != 0 && 4 != env && 5 != env && 6 != env) {
            if (3 == env) {
                kakinApi.append("http://");
            } else {
                kakinApi.append("https://");
            }
            devHost = "";
        } else {
            devHost = PreferenceUtils.getDefaultPreferences(context).getString("host", context.getString(StringIds.host));
            Logger.log(TAG, "devHost:" + devHost);
            if (devHost.indexOf(":8080") < 0) {
                kakinApi.append("https://");
            } else {
                kakinApi.append("http://");
            }
        }
        if (env == 0) {
            kakinApi.append(devHost);
        } else if (4 == env) {
            kakinApi.append("dev2.game-server.example");
        } else if (5 == env) {
            kakinApi.append("dev3.game-server.example");
        } else if (6 == env) {
            kakinApi.append("dev6.game-server.example");
        } else if (3 == env) {
            kakinApi.append(BillingConstants.HOST);
        } else if (1 == env) {
            kakinApi.append("staging.game-server.example");
        } else if (2 == env) {
            kakinApi.append("game-server.example");
        } else {
            kakinApi.append("game-server.example");
        }
        kakinApi.append("/api/kakin/android");

        PrintStream ps = null;
        OutputStream outputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(kakinApi.toString()).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            outputStream = conn.getOutputStream();

            StringBuilder post = new StringBuilder();
            post.append("uuid=");
            post.append(currentUuid + "&");
            post.append("key=");
            post.append(KeyHasher.computeKey(currentUuid));
            post.append("&");
            post.append("version=");
            post.append("331");
            post.append("&");
            post.append("lang=");
            post.append(Locale.getDefault().getLanguage());
            post.append("&");
            post.append("order_id=");
            post.append(orderId);
            post.append("&");
            post.append("product_id=");
            post.append(productId);
            post.append("&");
            post.append("signature=");
            // Only the signature is URL-encoded. The signed data is appended as is.
            post.append(URLEncoder.encode(signature, "UTF-8") + "&");
            post.append("signedData=");
            post.append(signedData);
            Logger.log(TAG, "postStr:" + post);
            Logger.log(TAG, "[LOC] : callBillingReflectionApi : postBuilder = " + post);

            ps = new PrintStream(outputStream);
            ps.print(post.toString());

            int resCode = conn.getResponseCode();
            Logger.log(TAG, "resCode is " + resCode);

            if (200 <= resCode && resCode < 300) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                map.put("json_result_key", json.toString());
                Logger.log(TAG, "json:" + json);
            } else {
                map.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException e) {
            Logger.logError(TAG, e.getMessage(), e);
            map.put("connection_error_key", "connection_error");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return map;
    }

    /**
     * Posts the FCM token with uuid, device name, OS level, the playhaven preference and the
     * Android ID. hint, macAddress and imei are sent as the literal text "null". The reply code is
     * only logged, with no retry.
     */
    private void sendFcmRegistration(String uuid, String fcm_token, String deviceName, String osVersion) {
        Logger.log(TAG, ">>> callSendFcmRegistId start");
        Logger.log(TAG, ">>> FCM.param.uuid:" + uuid);
        Logger.log(TAG, ">>> FCM.param.registrationId:" + fcm_token);
        Logger.log(TAG, ">>> FCM.param.deviceName:" + deviceName);
        Logger.log(TAG, ">>> FCM.param.OSVersion:" + osVersion);

        int env = AppUtils.getDefaultEnvironment();
        StringBuilder deviceIdApi = new StringBuilder();
        if (3 == env) {
            deviceIdApi.append("http://");
        } else {
            deviceIdApi.append("https://");
        }
        // Same env-to-host mapping as the other API calls in this class.
        if (env == 0) {
            deviceIdApi.append("dev.game-server.example");
        } else if (4 == env) {
            deviceIdApi.append("dev2.game-server.example");
        } else if (5 == env) {
            deviceIdApi.append("dev3.game-server.example");
        } else if (6 == env) {
            deviceIdApi.append("dev6.game-server.example");
        } else if (1 == env) {
            deviceIdApi.append("staging.game-server.example");
        } else if (3 == env) {
            deviceIdApi.append(BillingConstants.HOST);
        } else if (2 == env) {
            deviceIdApi.append("game-server.example");
        } else {
            deviceIdApi.append("game-server.example");
        }
        deviceIdApi
                .append("/api/uuid/modifierandroid/")
                .append("331")
                .append("/")
                .append(Locale.getDefault().getLanguage())
                .append("/")
                .append(uuid);

        Logger.log(TAG, "deviceIdApi.path:" + deviceIdApi);

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(deviceIdApi.toString()).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            OutputStream outputStream = conn.getOutputStream();

            StringBuilder post = new StringBuilder();
            post.append("registrationId=" + fcm_token);
            post.append("&");
            post.append("uuid=" + uuid);
            post.append("&");
            post.append("hint=" + null);
            post.append("&");
            post.append("macAddress=" + null);
            post.append("&");
            post.append("imei=" + null);
            post.append("&");
            post.append("deviceName=" + deviceName);
            post.append("&");
            post.append("osVersion=" + osVersion);

            SharedPreferences phPrefs = getSharedPreferences("playhaven", Context.MODE_PRIVATE);
            String playhavenidText = phPrefs.getString("playhaven", "");
            Logger.log("-------------- send palyhaven ---------", "playhaven.param:" + playhavenidText);

            String androidId = android.provider.Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            post.append("&");
            post.append("playhaven=" + playhavenidText);
            post.append("&");
            post.append("androidId=" + androidId);

            Logger.log(TAG, "callSendFcmRegistId.postBuilder:" + post);

            // Closing the stream finishes the body before getResponseCode sends the request and
            // reads the reply.
            PrintStream ps = new PrintStream(outputStream);
            ps.print(post.toString());
            ps.close();

            int resCode = conn.getResponseCode();
            conn.disconnect();
            Logger.log(TAG, "kokoku.post.resCode:" + resCode);

        } catch (SocketTimeoutException e) {
            Logger.logError(TAG, e.getMessage(), e);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    /**
     * When billing is ready, asks the user to confirm and then launches the purchase, unless a
     * confirm dialog is already showing. When it is not ready, shows an error dialog. userId is
     * only logged.
     */
    public void showPurchaseConfirm(final String productId, final String userId) {
        Logger.log(TAG, "--- productId ---:" + productId);

        if(billingManager.isReady()) {
            if (purchaseDialog == null || purchaseDialog.isShowing() == false) {
                purchaseDialog = new AlertDialog.Builder(this)
                        .setTitle(StringIds.kakinTitle)
                        .setMessage(StringIds.kakinMsg)
                        .setPositiveButton(getString(StringIds.alert_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Logger.log(TAG, "productId:" + productId);
                                Logger.log(TAG, "userId:" + userId);

                                // Cleared before the billing flow starts. It is set true again on
                                // the next ready resume or when PurchaseVerifier handles signed
                                // data.
                                canPurchase = false;

                                Logger.log("---purcahse info---", "purchase product_id:" + productId);

                                billingManager.launchPurchase(productId);
                            }
                        })
                        .setNegativeButton(getString(StringIds.alert_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                purchaseDialog.show();
            }
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(StringIds.kakinTitle))
                    .setMessage(getString(StringIds.alert_kakin_error))
                    .setCancelable(false)
                    .setPositiveButton(getString(StringIds.alert_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            consumeSearchKey(alertDialog);
            alertDialog.show();
        }
    }

    /**
     * Receives the LOAD_PAGE broadcast sent after a successful purchase check and loads the
     * purchase-end page for the stored user. Env 3 uses BillingConstants.HOST and all others use
     * the host field.
     */
    private class ReloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null) {

                UserDao accounts = new UserDao();
                String uuid = accounts.getUuid(context);
                int env = AppUtils.getDefaultEnvironment();
                if (env == 0) {
                    webView.loadUrl(AppUtils.getPurchaseEndUrl(uuid, "331", "", KeyHasher.computeKey(uuid), AppUtils.getDefaultEnvironment(), host));
                } else if (3 == env) {
                    webView.loadUrl(AppUtils.getPurchaseEndUrl(uuid, "331", "", KeyHasher.computeKey(uuid), AppUtils.getDefaultEnvironment(), BillingConstants.HOST));
                } else {
                    webView.loadUrl(AppUtils.getPurchaseEndUrl(uuid, "331", "", KeyHasher.computeKey(uuid), AppUtils.getDefaultEnvironment(), host));
                }
            }
        }
    }

    /**
     * Posts the Android ID to the device-register API. It returns true only for a 2xx reply, and
     * any exception gives false, which makes RegistrationRetry try again after 4 seconds.
     */
    private boolean registerDevice(Context context, String uuid, String locale, String version) {

        Logger.log(TAG, "callSendDeviceIdApi start");

        int env = AppUtils.getDefaultEnvironment();
        StringBuilder deviceIdApi = new StringBuilder();
        if (3 == env) {
            deviceIdApi.append("http://");
        } else {
            deviceIdApi.append("https://");
        }
        if (env == 0) {
            deviceIdApi.append("dev.game-server.example");
        } else if (4 == env) {
            deviceIdApi.append("dev2.game-server.example");
        } else if (5 == env) {
            deviceIdApi.append("dev3.game-server.example");
        } else if (6 == env) {
            deviceIdApi.append("dev6.game-server.example");
        } else if (1 == env) {
            deviceIdApi.append("staging.game-server.example");
        } else if (3 == env) {
            deviceIdApi.append(BillingConstants.HOST);
        } else if (2 == env) {
            deviceIdApi.append("game-server.example");
        } else {
            deviceIdApi.append("game-server.example");
        }
        deviceIdApi
                .append("/api/uuid/registerandroid")
                .append("/")
                .append(version)
                .append("/")
                .append(locale)
                .append("/")
                .append(uuid);

        Logger.log(TAG, "deviceIdApi.path:" + deviceIdApi);

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(deviceIdApi.toString()).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            OutputStream outputStream = conn.getOutputStream();

            String androidId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            StringBuilder post = new StringBuilder();
            // deviceId is always sent as the literal text "null".
            post.append("deviceId=" + (null) + "&");
            post.append("androidId=" + androidId);
            Logger.log(TAG, "kokoku.post:" + post);

            PrintStream ps = new PrintStream(outputStream);
            ps.print(post.toString());
            ps.close();

            int resCode = conn.getResponseCode();
            conn.disconnect();
            Logger.log(TAG, "kokoku.post.resCode:" + resCode);

            if (200 <= resCode &&
                    resCode < 300) {
                return true;
            } else {
                return false;
            }
        } catch (SocketTimeoutException e) {
            Logger.logError(TAG, e.getMessage(), e);
            return false;
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Treats any package the PackageManager can describe as installed. An unknown name throws
     * NameNotFoundException, which gives false.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (ai != null) return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Expects {"uuid":{id,status,udid,hint,uuid,renewDate},"result":{message,code}}. Any missing
     * or mistyped field gives null, which checkUser shows as an error dialog.
     */
    private UserInfo parseUserInfo(JSONObject jsonObject) {
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject uuidObj = jsonObject.getJSONObject("uuid");
            userInfo.id = uuidObj.getInt("id");
            userInfo.status = uuidObj.getInt("status");
            userInfo.udid = uuidObj.getString("udid");
            userInfo.hint = uuidObj.getString("hint");
            userInfo.uuid = uuidObj.getString("uuid");

            long longDate = uuidObj.getLong("renewDate");
            userInfo.renewDate = AppUtils.formatTimeMillis(longDate);

            JSONObject resultObj = jsonObject.getJSONObject("result");
            userInfo.message = resultObj.getString("message");
            userInfo.code = resultObj.getInt("code");

            Logger.log(TAG, "id:" + userInfo.id);
            Logger.log(TAG, "status:" + userInfo.status);
            Logger.log(TAG, "udid:" + userInfo.udid);
            Logger.log(TAG, "hint:" + userInfo.hint);
            Logger.log(TAG, "uuid:" + userInfo.uuid);
            Logger.log(TAG, "renewDate:" + userInfo.renewDate);
            Logger.log(TAG, "code:" + userInfo.code);
            Logger.log(TAG, "message:" + userInfo.message);
        } catch (JSONException e) {
            Logger.logWarn(TAG, e.getMessage(), e);
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * Opens the default preferences on first use. onCreate and openVolumeWindow call it before
     * reading brightness or host.
     */
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = PreferenceUtils.getDefaultPreferences(this);
        }
    }

    /**
     * Pauses BGM and marks it paused, so onResume can restart the same player where it stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (bgmPlayer != null && bgmPlayer.isPlaying()) {
                bgmPlayer.pause();
                bgmPaused = true;
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage(), e);
            bgmPlayer.release();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Tears down in order: the WebView and its clients, then open dialogs and the popup, the
     * receiver, the service binding and both players. appReady is cleared so a new instance runs
     * the user check again. Other static fields keep their values.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
            webView = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (volumePopup != null && volumePopup.isShowing()) {
            volumePopup.dismiss();
            volumePopup = null;
        }

        // Unregistering a receiver that is not registered throws, and that exception is ignored
        // here.
        if (reloadReceiver != null) {
            try {
                unregisterReceiver(reloadReceiver);
            } catch (Exception e) {
            }
        }

        // Unbinds only after onServiceConnected ran, because unbinding a connection that never
        // bound throws.
        if (serviceBound && downloadService != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        releasePlayer(bgmPlayer);
        releasePlayer(sePlayer);

        appReady = false;

        Log.d(TAG, "Destroying helper.");
    }

    /**
     * Stops a playing player, then resets and releases it. The caller's field still points at the
     * released player, so it must be replaced before any use, as playBgm and playSe do.
     */
    private void releasePlayer(MediaPlayer player) {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.reset();
                player.release();
            }
        } catch(Exception e) {
            player.release();
        }
    }

    /**
     * Saves the request, then plays a raw resource named fileName or the file at filePath, looping
     * unless the name contains jingle, clear or complete. A request for the track already in
     * playingFile is skipped. For example, "bgm_jingle_01" plays once, and then its completion
     * listener clears playingFile.
     */
    private void playBgm(String filePath, String fileName, final String sdFileName) {

        bgmPaused = false;

        SharedPreferences settings = getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // The request is saved before the on/off check, so turning BGM on later replays the last
        // track asked for while it was off.
        editor.putString("last_play_path", filePath);
        editor.putString("last_play_local_filename", fileName);
        editor.putString("last_play_sd_filename", sdFileName);
        editor.commit();

        if (!settings.getBoolean("is_play", true)) return;

        if (fileName != null) {
            // Raw resources are compared by name and files by path, matching what is stored in
            // playingFile below.
            if (playingFile.equals(fileName)) {
                Logger.log("----- same file not play! ---", "localFileName:" + fileName + ",playingFileName:" + playingFile);
                return;
            }
        } else {
            if (filePath != null && playingFile.equals(filePath)) {
                Logger.log("----- same file not play! ---", "path:" + filePath + ",playingFileName:" + playingFile);
                return;
            }
        }

        // The old player is released before a new one is built, so two BGM tracks never overlap.
        releasePlayer(bgmPlayer);

        try {
            if (fileName != null) {
                // getIdentifier returns 0 for an unknown name, and nothing is played then.
                int resourceId = getResources().getIdentifier(fileName, "raw", this.getPackageName());
                if (resourceId != 0) {
                    Logger.log("----------- resourceId ------------", "" + resourceId);
                    bgmPlayer = MediaPlayer.create(this, resourceId);
                    playingFile = fileName;
                } else {
                    Logger.log(TAG, "no find local contents file・・・");
                    return;
                }
            } else {
                bgmPlayer = new MediaPlayer();
                // The data source is set from the file descriptor, and the stream is closed before
                // prepare, which reads synchronously.
                FileInputStream stream = new FileInputStream(filePath);
                bgmPlayer.setDataSource(stream.getFD());
                stream.close();
                bgmPlayer.prepare();
                playingFile = filePath;
            }

            Logger.log("-------- playBgm --------", "event2.playFileName:" + fileName);

            if (fileName != null && !(fileName.indexOf("jingle") != -1 || fileName.indexOf("clear") != -1 || fileName.indexOf("complete") != -1)) {
                Logger.log("------------ 2566 ----------", "event2.2566:" + fileName);

                bgmPlayer.setLooping(true);
            } else if (fileName == null && sdFileName != null && !(sdFileName.indexOf("jingle") != -1 || sdFileName.indexOf("clear") != -1 || sdFileName.indexOf("complete") != -1)) {
                Logger.log("------------ 2549 ----------", "event2.2549.sdFileName:" + sdFileName);

                bgmPlayer.setLooping(true);
            }
            bgmPlayer.start();
            // Fires only for tracks that do not loop. It frees the player and clears playingFile
            // so the same track can be requested again.
            bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    if (bgmPlayer != null) {
                        try {
                            bgmPlayer.stop();
                            bgmPlayer.reset();
                            bgmPlayer.release();
                            bgmPlayer = null;
                            playingFile = "";
                        } catch (Exception e) {
                            bgmPlayer.release();
                            bgmPlayer = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Each effect releases the one before it, so a new effect cuts off one still playing. The
     * release happens before the on/off check, so switching SE off also stops the current effect.
     */
    private void playSe(String filePath, String fileName) {

        releasePlayer(sePlayer);

        SharedPreferences seSettings = getSharedPreferences("play_se_setting", Context.MODE_PRIVATE);
        if (!seSettings.getBoolean("is_play", true)) return;

        try {
            if (fileName != null) {
                int resourceId = getResources().getIdentifier(fileName, "raw", this.getPackageName());
                if (resourceId != 0) {
                    Logger.log("----------- resourceId ------------", "" + resourceId);
                    sePlayer = MediaPlayer.create(this, resourceId);
                } else {
                    Logger.log(TAG, "no find local contents file・・・");
                    return;
                }
            } else {
                sePlayer = new MediaPlayer();
                FileInputStream stream = new FileInputStream(filePath);
                sePlayer.setDataSource(stream.getFD());
                stream.close();
                sePlayer.prepare();
            }

            sePlayer.start();
            sePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    if (sePlayer != null) {
                        try {
                            sePlayer.stop();
                            sePlayer.reset();
                            sePlayer.release();
                            sePlayer = null;
                        } catch (Exception e) {
                            sePlayer.release();
                            sePlayer = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Stores the newest intent so that hasNewQuery sees a link that arrived while the activity was
     * already running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private UserInfo loadUserInfo() {
        UserDao accounts = new UserDao();
        UserInfo userInfo = accounts.getUserInfo(getApplicationContext());
        return userInfo;
    }

    /**
     * Finds the user: it retries unfinished orders, reads the stored user or requests a new uuid,
     * then either marks the app ready and re-enters onResume, or shows a retry dialog that calls
     * checkUser again.
     */
    public class UserLoader {
        public UserLoader() {}

        public void checkUser() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        return true;
                    }
                    return false;
                }
            });
            progressDialog.setMessage(getString(StringIds.progress_wait));
            progressDialog.setCancelable(false);
            try {
                if (!isFinishing()) {
                    progressDialog.show();
                } else {
                    Toast.makeText(MainActivity.this, getString(StringIds.progress_wait), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, getString(StringIds.progress_wait), Toast.LENGTH_LONG).show();
            }

            // SQLCipher native libraries must be loaded before the encrypted user and order stores
            // are read below.
            SQLiteDatabase.loadLibs(MainActivity.this);

            retryIncompleteOrders();

            // prefs must already be open, which ensurePrefs in onCreate guarantees.
            host = prefs.getString("host", getString(StringIds.host));
            Logger.log(TAG, "mHost:" + host);

            UserInfo userInfo = loadUserInfo();

            if (userInfo != null && userInfo.uuid != null && !"".equals(userInfo.uuid)) {
                uuid = userInfo.uuid;
                // This message marks a user loaded from the local store, so the success path below
                // does not save the uuid a second time.
                userInfo.message = "not first boot";
            } else {
                Logger.log(TAG, "first boot");
                networkError = false;
                int env = AppUtils.getDefaultEnvironment();

                userInfo = requestUuid(env);
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only status 0 counts. With the UnknownHostException marker it shows the network
            // dialog, and otherwise it is the success path.
            if (userInfo != null && userInfo.status == 0) {
                if ("UnknownHostException".equals(userInfo.message)) {
                    // Sets networkError, which blocks page loads in onResume, and
                    // reloadDialogShown, which keeps onReceivedError from adding a second dialog.
                    networkError = true;
                    reloadDialogShown = true;

                    if (webView != null) {
                        webView.loadUrl("file:///android_asset/time_out.html");
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(StringIds.common_dialog_title_error))
                            .setMessage(getString(StringIds.saiwait_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(StringIds.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserLoader am = new UserLoader();
                                    am.checkUser();
                                }
                            })
                            .create();
                    consumeSearchKey(alertDialog);
                    try {
                        // If the dialog cannot be shown, a toast appears and the check runs again
                        // at once.
                        alertDialog.show();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(StringIds.saiwait_error), Toast.LENGTH_LONG).show();
                        UserLoader am = new UserLoader();
                        am.checkUser();
                    }
                } else {
                    uuid = userInfo.uuid;

                    // Only a uuid newly created by the server is saved.
                    if (!"not first boot".equals(userInfo.message)) {
                        saveUuid(userInfo.uuid);
                    }
                    sendLtvConversion();
                    appReady = true;

                    // After a network error the time-out page is still showing, so the access URL
                    // is loaded once to replace it.
                    if (reloadDialogShown == true) {
                        webView.loadUrl(AppUtils.getAccessUrl(userInfo.uuid, "331", "", KeyHasher.computeKey(userInfo.uuid), AppUtils.getDefaultEnvironment(), MainActivity.this));
                        reloadDialogShown = false;
                    }
                    RegistrationRetry dr = new RegistrationRetry();
                    // Device registration runs on the network looper and repeats until the server
                    // accepts it.
                    dr.schedule(uuid);

                    // Re-enters onResume with appReady set, so the game page loads now and not on
                    // the next resume.
                    onResume();
                }
            } else {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(StringIds.common_dialog_title_error))
                        .setMessage(getString(StringIds.saiwait_error))
                        .setCancelable(false)
                        .setPositiveButton(getString(StringIds.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserLoader am = new UserLoader();
                                am.checkUser();
                            }
                        })
                        .create();
                consumeSearchKey(alertDialog);
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(StringIds.saiwait_error), Toast.LENGTH_LONG).show();
                    UserLoader am = new UserLoader();
                    am.checkUser();
                }
            }
        }

        /**
         * Requests a new user with a GET to "/api/uuid/create/331/<lang>/null". A 200 reply is
         * parsed by parseUserInfo, and any other status gives null. Every exception, not only an
         * unknown host, gives a UserInfo with message "UnknownHostException".
         */
        private UserInfo requestUuid(int env) {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            StringBuilder uuidApi = new StringBuilder();

            if (3 == env) {
                uuidApi.append("http://");
            } else {
                uuidApi.append("https://");
            }
            if (env == 0) {
                uuidApi.append("dev.game-server.example");
            } else if (4 == env) {
                uuidApi.append("dev2.game-server.example");
            } else if (5 == env) {
                uuidApi.append("dev3.game-server.example");
            } else if (6 == env) {
                uuidApi.append("dev6.game-server.example");
            } else if (1 == env) {
                uuidApi.append("staging.game-server.example");
            } else if (2 == env) {
                uuidApi.append("game-server.example");
            } else if (3 == env) {
                uuidApi.append(BillingConstants.HOST);
            } else {
                uuidApi.append("game-server.example");
            }
            uuidApi.append("/api/uuid/create/");
            uuidApi.append("331/" + Locale.getDefault().getLanguage() + "/" + null);

            Logger.log(TAG, "access:" + uuidApi);

            HttpGet get = new HttpGet(uuidApi.toString());
            UserInfo userInfo = null;

            try {
                HttpResponse response = httpClient.execute(get);
                int status = response.getStatusLine().getStatusCode();
                if (200 == status) {

                    ByteArrayOutputStream raw = new ByteArrayOutputStream();

                    response.getEntity().writeTo(raw);
                    JSONObject json = new JSONObject(raw.toString());

                    userInfo = parseUserInfo(json);
                }
            } catch (UnknownHostException e) {
                Logger.log(TAG, e.getMessage());

                userInfo = new UserInfo();
                userInfo.message = "UnknownHostException";

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);

                userInfo = new UserInfo();
                userInfo.message = "UnknownHostException";
            }

            return userInfo;
        }

        /**
         * Calls registerDevice on the network looper: first at once, then every 4 seconds until it
         * returns true.
         */
        class RegistrationRetry {

            Handler handler = new Handler(networkLooper());
            Runnable task = null;

            public void schedule(final String uuid) {
                task = new Runnable() {
                    public void run() {
                        if (registerDevice(MainActivity.this, uuid, Locale.getDefault().getLanguage(), "331")) {
                            cancel();
                        } else {
                            handler.postDelayed(task, 4000);
                        }
                    }
                };
                handler.postDelayed(task, 0);
            }

            /**
             * Removing callbacks and setting the handler to null stops further posts, and a second
             * call does nothing.
             */
            public void cancel() {
                if (handler != null && task != null) {
                    handler.removeCallbacks(task);
                    handler = null;
                    task = null;
                }
            }
        }

    }

    /**
     * Repeats a server check until it succeeds, with no limit on attempts. new Handler() binds to
     * the creating thread's looper, so a scheduler made inside PurchaseVerifier runs on the
     * network thread, and one made from checkUser runs on the UI thread.
     */
    class RetryScheduler {

        Handler handler = new Handler();
        Runnable task = null;

        /**
         * Sends verifyPurchase every second. Only result code "0" or "100" ends the loop, which
         * then marks the order complete, reloads the page if the user started the purchase, and
         * consumes it.
         */
        public void scheduleVerifyRetry(final InstallRecord record, final Context context, final String signedData, final String signature, final boolean purchasing, final Purchase purchase) {

            task = new Runnable() {
                public void run() {
                    AppReceiver.retryPending = true;
                    Logger.log(TAG, "retry call...");

                    HashMap resMap = verifyPurchase(context, record.name, record.value, signedData, signature);

                    if (resMap.get("connection_error_key") != null) {
                        handler.postDelayed(task, 1000);
                    } else {
                        String resultCode = AppUtils.parseCheckResult((String) resMap.get("json_result_key"));

                        if (resultCode == null || "".equals(resultCode)) {
                            handler.postDelayed(task, 1000);
                        } else if ("0".equals(resultCode) || "100".equals(resultCode)) {
                            Logger.log(TAG, "runnable OK:" + resultCode);
                            new OrderDao().markOrderCompleted(context, record.name);
                            // stop() runs before the remaining success steps, so no further
                            // attempt is posted even if a later step throws.
                            stop();
                            if (purchasing == true) {
                                sendLoadPageBroadcast(context);
                                Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();
                            }

                            //購入後Consume
                            billingManager.consumePurchase(purchase);

                            AppReceiver.retryPending = false;
                            checkPendingOrder(context, record.name);

                        } else if ("200".equals(resultCode)) {
                            Logger.log(TAG, "runnable NG:" + resultCode);
                            handler.postDelayed(task, 1000);
                        } else {
                            handler.postDelayed(task, 1000);
                        }
                    }
                }
            };
            handler.postDelayed(task, 1000);
        }

        /**
         * Sends reportOrder for a stored incomplete order every 2 seconds until result code "0" or
         * "100", then marks it complete and clears orderRetryPending.
         */
        public void scheduleOrderRetry(final InstallRecord record) {

            task = new Runnable() {
                public void run() {
                    Logger.log(TAG, "retry call... orderId:" + record.name);
                    // The flag is set only when the first attempt runs, 2 seconds after
                    // scheduling.
                    orderRetryPending = true;
                    HashMap resMap = reportOrder(getApplicationContext(), record.name, record.value);

                    if (resMap.get("connection_error_key") != null) {
                        handler.postDelayed(task, 2000);
                    } else {
                        String resultCode = AppUtils.parseCheckResult((String) resMap.get("json_result_key"));

                        if (resultCode == null || "".equals(resultCode)) {
                            handler.postDelayed(task, 2000);
                        } else if ("0".equals(resultCode) || "100".equals(resultCode)) {
                            Logger.log("-----  MainActivity  -----", "runnable OK:" + resultCode);
                            new OrderDao().markOrderCompleted(MainActivity.this, record.name);
                            cancel();
                            orderRetryPending = false;
                        } else if ("200".equals(resultCode)) {
                            Logger.log("-----  MainActivity  -----", "runnable NG:" + resultCode);
                            handler.postDelayed(task, 2000);
                        } else {
                            handler.postDelayed(task, 2000);
                        }
                    }
                }
            };
            handler.postDelayed(task, 2000);
        }

        public void stop() {
            if (handler != null && task != null) {
                handler.removeCallbacks(task);
                handler = null;
                task = null;
            }
        }

        public void cancel() {
            if (handler != null && task != null) {
                handler.removeCallbacks(task);
                handler = null;
                task = null;
            }
        }
    }

    /**
     * Starts one retry loop per incomplete order, but only when no purchase verification retry and
     * no order retry is already running.
     */
    private void retryIncompleteOrders() {

        ArrayList list = new OrderDao().getIncompleteOrders(this);
        if (list != null && list.size() > 0) {
            if (!AppReceiver.retryPending && !orderRetryPending) {
                for (int i = 0; i < list.size(); i++) {
                    RetryScheduler retry = new RetryScheduler();
                    retry.scheduleOrderRetry((InstallRecord) list.get(i));
                }
            }
        }
    }


    /**
     * Sends the install event to Adjust once per install. The "install_tracking" flag is written
     * after tracking, so later calls only log.
     */
    private void sendLtvConversion() {
        try{
            SharedPreferences adjustPref= getSharedPreferences("AdjustSDK",MODE_PRIVATE);
            String tag = adjustPref.getString("install_tracking","");

            if (tag.equals("")) {
                Logger.log("Adjust AppAdForce" ,  ">>> Adjust AppAdForce: MainActivity sendLtvConversion " + "8301" );

                AdjustEvent adjustEvent = new AdjustEvent("install_event_token");
                adjustEvent.addCallbackParameter("ltvId", "8301");
                Adjust.trackEvent(adjustEvent);

                SharedPreferences.Editor editor = adjustPref.edit();
                editor.putString("install_tracking", "OK"); // タグに値を保存
                editor.commit(); // コミットする
            } else {
                Logger.log("Adjust AppAdForce" , ">>> Adjust AppAdForce: MainActivity sendLtvConversion not1st" );
            }

        }catch ( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a raw query on "&" and "=" without decoding. For example, "a=1&b" gives {a:"1",
     * b:""}, and "a=1=2" keeps only "1". A repeated key keeps its last value.
     */
    public static Map parseQuery(final String query) {
        final String[] params;

        params = query.split("&");

        Map map = new HashMap();
        for (final String param : params) {
            final String[] nameValue = param.split("=");

            map.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }

        return map;
    }

    /**
     * Sends a deep-link query with "code" and "cid" to the link-session API. A 200 reply is
     * checked for a message to show, and the query is marked handled. A non-200 reply or an
     * exception clears pendingQuery so the link is tried again on the next resume.
     */
    private void fetchSessionFromLink() {
        String pendingUrl = getPendingQuery();
        if (pendingUrl == null || pendingUrl.length() == 0) {
            return;
        }

        boolean showErrorDialog = false;

        Map urlMap = parseQuery(pendingUrl);

        if (urlMap.containsKey("code") && urlMap.containsKey("cid")) {
            String package_id = (String) urlMap.get("cid");
            String code = (String) urlMap.get("code");

            String urlScheme = getUrlScheme(package_id, code);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet(urlScheme);

            try {
                HttpResponse response = httpClient.execute(get);

                if (response.getStatusLine().getStatusCode() == 200) {
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    response.getEntity().writeTo(raw);
                    JSONObject json = new JSONObject(raw.toString());

                    handleErrorResponse(json);
                    queryHandled = true;
                } else {
                    showErrorDialog = true;
                }
            } catch (Exception e) {
                // An exception also sets a time-out message, which onResume toasts later in the
                // same call.
                errorMessage = getString(StringIds.socket_timeout_message);
                showErrorDialog = true;
            }

            if (showErrorDialog) {
                pendingQuery = null;
            }
        }
    }

    /**
     * Expects {"detail":{"message":...},"isShow":bool} and keeps the message for a toast only when
     * isShow is true. A malformed reply is only logged.
     */
    private void handleErrorResponse(JSONObject json) {
        try {
            JSONObject errorInfo = json.getJSONObject("detail");
            String message = errorInfo.getString("message");
            boolean isShow = json.getBoolean("isShow");

            if (isShow) {
                errorMessage = message;
            }
        } catch (JSONException e) {
            Logger.logWarn(TAG, "---> StackTrace: " + e.getMessage(), e);
        }
    }

    /**
     * Only a VIEW intent with a non-empty query different from the one already seen counts as new.
     * It is stored in pendingQuery and reset as unhandled.
     */
    private boolean hasNewQuery() {
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri == null) {
                return false;
            }

            String query = uri.getQuery();
            if (query != null && query.length() > 0 && !query.equals(pendingQuery)) {
                pendingQuery = query;
                queryHandled = false;
                return true;
            }
        }

        return false;
    }

    private void checkPendingOrder(Context context, String orderId) {
        // The price list is fetched once and kept in AppReceiver.pendingOrders for later calls.
        if (AppReceiver.pendingOrders == null) {
            AppReceiver.pendingOrders = AppUtils.fetchPurchasePrices();
        }

        for (Iterator iterator = AppReceiver.pendingOrders.iterator(); iterator.hasNext(); ) {
            KeyValuePair pair = (KeyValuePair) iterator.next();
            if (orderId.equals(pair.key)) {
                break;
            }
        }
    }

    /**
     * Needs a known uuid. The token request is async, and its callback sends the registration on a
     * new thread so the HTTP call stays off the UI thread.
     */
    private void registerFcmToken() {
        if (uuid == null || "".equals(uuid)) {
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.logError("FCM", ">>> getInstanceId failed", task.getException());
                } else {
                    fcmToken = task.getResult();
                }

                Logger.log("FCM", ">>> TOKEN getInstanceId() : " + fcmToken);

                new Thread(new Runnable() {
                    public void run() {
                        if (uuid != null && !"".equals(uuid)) {
                            sendFcmRegistration(uuid, fcmToken, Build.DEVICE + "_" + Build.MODEL, "" + Build.VERSION.SDK_INT);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Applies only to the UI thread, and penaltyLog only writes violations to the log.
     */
    private void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    /**
     * Asks the launcher, by the install-shortcut broadcast, for a home icon that opens
     * SplashActivity. The "shortCut" flag is saved right after sending, so the request is made
     * once per install even if the launcher ignores it.
     */
    private void createShortcut(Context ctx) {
        SharedPreferences pref = this.getSharedPreferences("is_short_cut", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String isShortcut = pref.getString("shortCut", null);

        Logger.log("-------------- isShortCut --------------", "pref.isShortcut:" + isShortcut);

        if (isShortcut != null && !"".equals(isShortcut)) {
            Logger.log("------------ not make shortcut ----------", "shortcut:already exists");
        } else {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setClassName(this, SplashActivity.class.getName());
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            Intent intent = new Intent();
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
                    DrawableIds.drawableIconSmall);

            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(StringIds.app_name));
            intent.putExtra("duplicate", false);

            sendBroadcast(intent);

            editor.putString("shortCut", "had made");
            editor.commit();
        }
    }

    /**
     * setPackage limits delivery to this app, which matches the non-exported ReloadReceiver
     * registered in onCreate.
     */
    private void sendLoadPageBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("jp.co.soltavex.gangroad.android.LOAD_PAGE");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Appends a fixed app marker to the WebView's default user agent, so server pages can tell
     * requests from the app.
     */
    private void appendUserAgent() {
        if (webView != null) {
            String userAgent = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(userAgent + " legend_android");

            Logger.log("USER_AGENT", "USER_AGENT = " + userAgent);
        }
    }

    /**
     * Opens an email app with a problem report. The first part must be "0" and the second is
     * passed to ProblemReport as the user code. Nothing opens if ProblemReport reports an error.
     */
    private void openMailScreen(String[] params) {
        Logger.log(TAG, "メール画面へ");
        String mailId = params[0];
        String userCode = params[1];
        if (!mailId.equals("0")) {
            Logger.log(TAG, "メール画面用情報に不備あり");
            return;
        }

        Logger.log(TAG, "メール画面用情報 mailID=" + mailId + " userName:" + userCode);

        ProblemReport problemReport = new ProblemReport();
        problemReport.collectInfo(getApplicationContext(), userCode);

        if (problemReport.isError()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{problemReport.getRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, problemReport.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, problemReport.buildBody());

        startActivity(intent);
    }

    /**
     * Makes the dialog swallow the search key. Every other key passes through.
     */
    private void consumeSearchKey(AlertDialog alertDialog) {
        if (alertDialog != null) {
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (KeyEvent.KEYCODE_SEARCH == keyCode);
                }
            });
        }
    }

}
