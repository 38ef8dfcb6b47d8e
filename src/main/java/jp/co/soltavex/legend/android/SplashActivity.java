/*
 * Splash screen shown before MainActivity. onCreate checks the device against a remote terminal
 * list when the telephony software version is null, and clears the cache directory when the stored
 * image cache version is below 6.2. It then either opens MainActivity after 300 ms when
 * MainActivity.skipSplash is set, or starts Adjust tracking. onResume finishes at once if a
 * BlueStacks sensor is found. Otherwise it advances the flipper and, 3500 ms later, plays a random
 * intro video followed by an opening video; a touch skips either. Every exit starts MainActivity
 * only while launchOnFinish is true, then finishes.
 */
package jp.co.soltavex.legend.android;

import app.referrer.AttrIds;
import app.referrer.LayoutIds;
import app.referrer.ReportFields;
import app.referrer.ViewIds;
import app.util.AppUtils;
import app.util.Logger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SplashActivity extends Activity implements SensorEventListener {

	private final String[] environments = {"dev", "staging", "本番", "local", "dev2", "dev3", "dev6"};

	private CustViewFlipper flipper = null;
	private SensorManager sensorManager;

	private static String logTag = "SplashActivity";
	
	/**
	 * Exclusive upper bound for the random intro number used by randomIntroName.
	 */
	private static int variantCount = 5;
	/**
	 * Public and static; IntroRunnable sets it to 2 whenever the intro starts.
	 */
	public static int splashStage = 2;
	private AlertDialog dialog = null;
	private VideoView videoView = null;
	/**
	 * Together with pendingStart, holds the 3500 ms intro start posted in onResume so onPause and
	 * onDestroy can cancel it.
	 */
	private Handler delayHandler;
	private Runnable pendingStart;
	/**
	 * Checked before each startActivity of MainActivity. It starts true, and onSensorChanged only
	 * sets it to true again.
	 */
	private boolean launchOnFinish = true;
	/**
	 * Static, so the lifecycle callbacks are registered with the Application once per process
	 * rather than once per splash.
	 */
	private static AdjustLifecycleCallbacks adjustCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// 端末起動1回目起動チェック
		checkDeviceRegistration();

		// The title feature must be requested before setContentView. Out-of-memory and inflate
		// errors are swallowed, and the activity carries on without its layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(LayoutIds.activity_splash);

		} catch (OutOfMemoryError e) {
		} catch (InflateException e) {
		}

		// 画像ファイルのキャッシュバージョンをチェックし、必要であれば既存ファイルを全てクリア
		SharedPreferences pref = this.getSharedPreferences("legend_contents_img_cash", MODE_PRIVATE);
		// An empty value means no version is stored, so nothing is cleared. "6.1" parses below 6.2
		// and clears the cache directory; "6.2" or a non-number leaves it alone.
		String imgCacheVersion = pref.getString("version", "");

		if(!imgCacheVersion.equals("")) {
			try {
				double imgCacheVersionDouble = Double.parseDouble(imgCacheVersion);
				Logger.info(logTag, "imgCacheVersionDouble=" + imgCacheVersionDouble);

				if (imgCacheVersionDouble < 6.2) {
					AppUtils.clearAppFiles(getCacheDir());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With skipSplash set, the flipper is hidden and MainActivity opens after 300 ms without
		// any Adjust setup.
		if (MainActivity.skipSplash) {
			View view = findViewById(ViewIds.flipper);
			view.setVisibility(View.INVISIBLE);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this, MainActivity.class);
					if (launchOnFinish) { startActivity(intent); }
					finish();
				}
			}, 300);
		} else {
			// Any failure in the Adjust setup is logged, and the splash continues.
			MainActivity.launchFlag = false;
			try {
				Logger.info("Adjust AppAdForce", ">>> Adjust AppAdForce: SplashActivity sendConversion(\"default\")");
				String appToken = "YOUR_ADJUST_APP_TOKEN";
				String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
				AdjustConfig config = new AdjustConfig(this, appToken, environment);
				Adjust.onCreate(config);
				// Guarded by the static field so Adjust.onResume and onPause are not forwarded
				// twice per activity.
				if (adjustCallbacks == null) {
					adjustCallbacks = new AdjustLifecycleCallbacks();
					getApplication().registerActivityLifecycleCallbacks(adjustCallbacks);
				}
				Intent sourceIntent = getIntent();
				Uri uri = sourceIntent.getData();
				// Hands the launching intent's data URI to Adjust.
				Adjust.appWillOpenUrl(uri, getApplicationContext());
			} catch (Exception e) {
				Logger.warn(logTag, "in advertisement function err!!", e);
			}
		}
	}

	/** 端末起動1回目の起動チェック */
	private void checkDeviceRegistration() {
		// Only a null software version triggers the terminal check. A stored OK returns early and
		// so also skips the sensor registration below.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String softwareVersion = telephonyManager.getDeviceSoftwareVersion();

		Logger.info("------- softwareVersion ---------", "terminal.val:" +  softwareVersion);

		if(softwareVersion == null) {
			SharedPreferences pref = this.getSharedPreferences("terminal_chk", MODE_PRIVATE);
			String deviceChk = pref.getString("device_chk", null);

			Logger.info("------------ deviceChk ----------", "terminal.deviceChk:" +  deviceChk);

			if(deviceChk != null && "OK".equals(deviceChk)) {
				Logger.info("------------ already OK ----------", "terminal.already.OK");
				return;
			} else {
				// The task runs in the background and may finish the activity later; sensors are
				// still registered in the meantime.
				TerminalListTask task = new TerminalListTask();
				task.execute();
			}
		}

		// センサーの登録
		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		// Both listeners are removed in onPause, and onSensorChanged only sets launchOnFinish.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Fetches the terminal list in the background, then on the UI thread stores device_chk as OK
	 * when Build.DEVICE and Build.MODEL both match an entry.
	 */
	class TerminalListTask extends AsyncTask<Void, Void, ArrayList<ReportFields>> {
		@Override
		protected ArrayList<ReportFields> doInBackground(Void... params) {
			ArrayList<ReportFields> list = fetchTerminalList();

			Logger.info("------------ doInBackground() ----------", "terminal.background.list:" + list);

			return list;
		}

		protected void onPostExecute(ArrayList<ReportFields> list) {
			Logger.info("------------ onPostExecute() ----------", "terminal.onPostExecute:" + list);

			if(list != null && list.size() > 0) {
				ReportFields bean = list.get(0);

				// fetchTerminalList signals a failure with a single entry carrying errorMessage.
				// That case shows a toast and finishes the activity, yet the loop below still runs
				// over the entry.
				if(bean.errorMessage != null && !"".equals(bean.errorMessage)) {
					Toast.makeText(SplashActivity.this, "Unable to connect to server.", Toast.LENGTH_LONG).show();
					SplashActivity.this.finish();
				}

				String deviceName = android.os.Build.DEVICE;
				String deviceModel = android.os.Build.MODEL;

				for(int i = 0; i < list.size(); i ++) {
					ReportFields terminalBean = list.get(i);
					// Without a match nothing is stored, so the check repeats on the next launch.
					if(deviceName.equals(terminalBean.device) && deviceModel.equals(terminalBean.model)) {
						SharedPreferences pref = SplashActivity.this.getSharedPreferences("terminal_chk", MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("device_chk", "OK");
						edit.commit();

						Logger.info("------------- first chk OK ---------", "terminal.firstChk.OK");
						break;
					}
				}
			} else {
				// A null or empty list also finishes the splash without storing anything.
				SplashActivity.this.finish();
			}
		}
	}

	/**
	 * Returns the parsed list on HTTP 200 and null for any other status. When the request or
	 * parsing throws, it returns a one-element list with errorMessage set. The connection manager
	 * is shut down in every case.
	 */
	private ArrayList<ReportFields> fetchTerminalList() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://cdn.example/android/terminal_list.json");
		ArrayList<ReportFields> list = null;

		try{
			HttpResponse terminalResponse = httpclient.execute(httpget);
			final int status = terminalResponse.getStatusLine().getStatusCode();

			Logger.info("------------- status code -----------", "terminal.status:" + status);

			if(status == HttpStatus.SC_OK) {
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				terminalResponse.getEntity().writeTo(res);
				list = AppUtils.parseTerminalList(res.toString());
			}

		} catch (UnknownError e) {
			Logger.error(logTag, e.getMessage(), e);
			list = new ArrayList<ReportFields>();
			ReportFields bean = new ReportFields();
			bean.errorMessage = e.getMessage();
			list.add(bean);
		} catch (Exception e) {
			Logger.error(logTag, e.getMessage(), e);
			list = new ArrayList<ReportFields>();
			ReportFields bean = new ReportFields();
			bean.errorMessage = e.getMessage();
			list.add(bean);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return list;
	}

	/**
	 * Scans every sensor for a name containing BlueStacks. onResume finishes on a match, and
	 * onDestroy then skips its cleanup.
	 */
	private boolean isEmulator(){
		final SensorManager manager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		final List<Sensor> list = manager.getSensorList(Sensor.TYPE_ALL);
		boolean result = false;
		for(Sensor sensor : list){
			if(sensor.getName() != null && sensor.getName().indexOf("BlueStacks")!=-1){
				result = true;
				break;
			}
		}
		return result;
	}

	private void playRandomIntro() {
		// Fades the flipper to its next child and blanks the summary image before the video view
		// is used.
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, AttrIds.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, AttrIds.fade_out));
		flipper.showNext();
		ImageView imageView = (ImageView)findViewById(ViewIds.summaryId);
		imageView.setBackgroundDrawable(null);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setVisibility(View.INVISIBLE);

		videoView = (VideoView) findViewById(ViewIds.video);
		String name = randomIntroName();
		// Resolves the raw resource id by name and plays it through an android.resource URI built
		// from the package name and that id.
		int id = getResources().getIdentifier(name, "raw", getPackageName());
		videoView.setVideoURI( Uri.parse("android.resource://" + getPackageName() + "/" + id) );

		// Playback begins 1000 ms later through startVideoDelayed, and setZOrderOnTop places the
		// video surface above the window.
		startVideoDelayed(flipper, videoView);
		videoView.setZOrderOnTop(true);

		// When the intro ends, the opening video follows. A touch at any time opens MainActivity
		// and finishes instead.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				arg0.stop();
				playOpeningVideo();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				if (launchOnFinish) { startActivity(intent); }
				finish();
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});
	}

	private void playOpeningVideo() {
		// Hidden here and made visible again 1000 ms later by startVideoDelayed.
		videoView.setVisibility(View.INVISIBLE);
		int id = getResources().getIdentifier("opening02", "raw", getPackageName());
		final Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + id);
		videoView.setVideoURI( video );
		startVideoDelayed(flipper, videoView);
		videoView.setZOrderOnTop(true);
		// Completion of the opening video is the normal end of the splash.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				if (launchOnFinish) { startActivity(intent); }
				finish();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				if (launchOnFinish) { startActivity(intent); }
				finish();
				return false;
			}
		});
	}

	/**
	 * Each call posts to a new Handler that is not stored, so onPause and onDestroy cannot cancel
	 * these delayed starts.
	 */
	private void startVideoDelayed(final ViewFlipper flipper, final VideoView video) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				video.setVisibility(View.VISIBLE);
				video.start();
			}
		}, 1000);
	}

	public String randomIntroName() {
		String path = "loc";
		// nextInt(5) yields 0 to 4 and %1$02d pads it to two digits, so 3 becomes loc03.
		int storyId = new Random().nextInt(variantCount);
		StringBuilder builder = new StringBuilder(path);
		Formatter formatter = new Formatter(builder);
		formatter.format("%1$02d", storyId);
		return builder.toString();
	}

	/**
	 * Forwards every resume and pause of any activity in the app to Adjust; all other lifecycle
	 * events are ignored.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}
		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}
		@Override
		public void onActivityStopped(Activity activity) {}
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override
		public void onActivityStarted(Activity activity) {}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override
		public void onActivityDestroyed(Activity activity) {}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On a BlueStacks device the rest of the cleanup is skipped, because onResume has already
		// finished the activity.
		if (isEmulator()) { return; }
		if (delayHandler != null) {
			if (pendingStart != null) {
				// Cancels a pending intro start. The fields are cleared only when both were set.
				delayHandler.removeCallbacks(pendingStart);
				delayHandler = null;
				pendingStart = null;
			}
		}
		if (dialog != null) {
			// The dialog is dismissed and cleared only while it is showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
		// Drops the summary image background, then stops any video still playing.
		ImageView imageView = (ImageView)findViewById(ViewIds.summaryId);
		imageView.setBackgroundDrawable(null);
		if (videoView != null) {
			if (videoView.isPlaying()) { videoView.stopPlayback(); }
			videoView = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reaching the running activity hands its data URI to Adjust, as onCreate
		// does for the first intent.
		Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// センサーの解除
		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		// Cancels the intro start but keeps the fields; onResume posts a fresh one.
		if (delayHandler != null && pendingStart != null) {
			delayHandler.removeCallbacks(pendingStart);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info(logTag, "onResume");
		// An emulator match ends the splash before anything is shown.
		if (isEmulator()) {
			finish();
			return;
		}
		// With skipSplash set, onCreate has already scheduled the jump to MainActivity.
		if (MainActivity.skipSplash) { return; }

		flipper = (CustViewFlipper) findViewById(ViewIds.flipper);
		Animation animation = AnimationUtils.loadAnimation(this, AttrIds.fade_in);
		flipper.setAnimation(animation);
		flipper.showNext();
		delayHandler = new Handler();
		pendingStart = new IntroRunnable();
		// After 3500 ms, IntroRunnable plays the random intro.
		delayHandler.postDelayed(pendingStart, 3500);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		launchOnFinish = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through the home button runs the onDestroy cleanup directly, then finishes.
		this.onDestroy();
		this.finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Posted from onResume; it resets splashStage and starts the intro sequence.
	 */
	class IntroRunnable implements Runnable {
		@Override
		public void run() {
			splashStage = 2;
			playRandomIntro();
		}
	}
}
