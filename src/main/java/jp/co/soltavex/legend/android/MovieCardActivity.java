/*
 * Plays a looping full-screen video for the file named in the "FILENAME" extra, after checking
 * that file against a remote JSON list. onCreate builds the local path under the app's external
 * files folder, rejects names that resolve outside that folder, records whether the file already
 * exists, and starts LoadMovieListTask. That task fetches and parses the list on a background
 * thread. Back on the UI thread it either plays the local copy, when its MD5 matches the listed
 * one, or starts DownloadMovieTask. DownloadMovieTask reports through mListener, which shows a
 * cancellable progress dialog and then plays the video or closes the activity. mFileName, mStrage
 * and fileExist are set in onCreate before either task starts, and both tasks read them.
 */
package jp.co.soltavex.legend.android;

import app.referrer.InstallCallback;
import app.referrer.LayoutIds;
import app.referrer.ReferrerInfo;
import app.referrer.ViewIds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.VideoView;

import app.util.AppUtils;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MovieCardActivity extends Activity {

	private static String TAG = MovieCardActivity.class.getSimpleName();
	private Context mContext;
	private String mFileName = null; // ファイル名
	private String mStrage = null; // ストレージパス
	/**
	 * Taken once in onCreate; a download finished later does not update it, so the MD5 comparison
	 * only runs for files present at start.
	 */
	private boolean fileExist = false;
	private VideoView videoView = null;
	/**
	 * Created in onStartBackgroundTask and read by the end and cancel callbacks, which therefore
	 * rely on onPreExecute having run first.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Kept so the dialog's Cancel button can cancel the running download.
	 */
	DownloadMovieTask mStartBackgroundTask;

	/*
	 * JSONのファイル名リスト取得処理
	 */
	private ArrayList<ReferrerInfo> fetchMovieList() {
		// Stays null when the status is not 200; onPostExecute handles null the same as an empty
		// list and closes the activity.
		ArrayList<ReferrerInfo> DataInfoArrayList = null;

		// ダウンロードするJsonファイル▲
		String Json_URL = "http://cdn.example/1aedt/audio/card_movie/updateCardMovieResources.json";
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(Json_URL);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			Logger.debug(TAG, "movieCard.HttpResponse_Status:" + status);
			if (status == HttpStatus.SC_OK) { //Statsuコードが成功（200）だった場合
				// The whole body is buffered in memory, then decoded with the platform default
				// charset by toString().
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				HttpEntity entity = response.getEntity(); //レスポンスのContent部分を抜き出す。
				entity.writeTo(ostream);
				String json = ostream.toString();
				DataInfoArrayList = AppUtils.parseFileItemList(json);
			}
		}catch (UnknownError e) { // 通信APIでエラー発生
			Logger.error(TAG, e.getMessage(), e);
			DataInfoArrayList = new ArrayList<ReferrerInfo>();
			ReferrerInfo error = new ReferrerInfo();
			error.errorMessage = e.getMessage();
			DataInfoArrayList.add(error);
			return DataInfoArrayList;
		} catch (Exception e) { // その他処理中にエラー発生
			Logger.error(TAG, e.getMessage(), e);
			DataInfoArrayList = new ArrayList<ReferrerInfo>();
			ReferrerInfo error = new ReferrerInfo();
			error.errorMessage = e.getMessage();
			DataInfoArrayList.add(error);
			return DataInfoArrayList;
		} finally {
			// Runs on both the normal and the early error returns, so the client's connections are
			// released either way.
			httpClient.getConnectionManager().shutdown();
		}
		return DataInfoArrayList;
	}

	/**
	 * Runs fetchMovieList off the UI thread, then picks play, download or close in onPostExecute
	 * on the UI thread.
	 */
	class LoadMovieListTask extends AsyncTask<Void, Void, ArrayList<ReferrerInfo>> {
		/*
		 * タイムラインの情報を非同期で取得
		 */
		@Override
		protected ArrayList<ReferrerInfo> doInBackground(Void... arg0) {
			ArrayList<ReferrerInfo> DataInfoArrayList = fetchMovieList();
			Logger.debug(TAG, "moviecCard.background.list:" + DataInfoArrayList);
			return DataInfoArrayList;
		}

		public void startDownload(ReferrerInfo movieInfo){
			String str = movieInfo.urlScheme + "://" + movieInfo.filePath + "/" + movieInfo.dataName;
			String[] value = new String[]{str};
			//非同期処理でプログレスバー付きのデータのダウンロード処理を実行▲
			mStartBackgroundTask = new DownloadMovieTask(mListener);
			mStartBackgroundTask.execute(value);
		}

		@Override
		protected void onPostExecute(ArrayList<ReferrerInfo> DataInfoArrayList) {
			Logger.debug(TAG, "movieCard.onPostExecute:" +DataInfoArrayList);
			if (DataInfoArrayList != null && DataInfoArrayList.size() > 0 ) {
				// Only the first element is checked, which matches the single-entry error list
				// built by fetchMovieList.
				String error = DataInfoArrayList.get(0).errorMessage;
				if (error!=null && !"".equals(error)) {
					Toast.makeText(MovieCardActivity.this, "Unable to connect to server.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				// The first entry whose dataName equals mFileName wins; the return below skips any
				// later duplicates.
				for(int i=0; i<DataInfoArrayList.size() ; i++){
					ReferrerInfo movieInfo = DataInfoArrayList.get(i);

					if( movieInfo.dataName.equals(mFileName) ){
						if( fileExist == true  ){
							// ファイルが既に存在する場合
							Logger.debug(TAG,"STRAGEPATH:ファイルがすでに存在します");
							String castMd5 = null;
							try{
								// The whole file is read into memory to compute its hash.
								byte[] bytes = AppUtils.readFileBytes(mStrage);
								castMd5 = AppUtils.md5Hex(bytes);
								Logger.debug(TAG,"MOVIECARDMD5 :" +castMd5);
								Logger.debug(TAG, "movieCard.md5:" + movieInfo.md5);
								//md5が同じ場合は即時再生、違う場合は再ダウンロード
								if( movieInfo.md5.equals(castMd5)){
									// ファイルが既に存在する場合、同じmd5の場合は再生▲
									Logger.debug(TAG,"Same MD5");
									// A matching hash plays the local copy without downloading
									// anything.
									playVideo();
								}else{
									// md5が違う場合は、再ダウンロードで上書きする
									Logger.debug(TAG,"Different MD5");
									// A mismatched hash downloads again and overwrites the local
									// file.
									startDownload(movieInfo);
								}
							}catch(NoSuchAlgorithmException e){
							}
						}else{
							// ファイルが存在しない場合,新しくダウンロード
							Logger.debug(TAG,"DOQNLOAD:ファイルが存在しません");
							startDownload(movieInfo);
						}
						// Leaving here skips the finish() that handles the no-match case.
						return;
					}
				}
				// Jsonに一致するファイル名が記載されていない場合の処理
				Logger.debug(TAG,"jsonに一致するファイル名が記載されていません。");
				finish();
			}else{
				Logger.debug(TAG,"jsonファイルがない、または空です。");
				finish();
			}
		}
	}

	/**
	 * These callbacks are invoked from the task's onPreExecute, onPostExecute and onCancelled, so
	 * they run on the UI thread and may touch views.
	 */
	private InstallCallback mListener = new InstallCallback(){
		@Override //DownloadMovieTask.onPreExecuteから呼ばれる処理
		public void onStartBackgroundTask() {
			Logger.debug(TAG, "mListener:onStartBackgroundTask");
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setTitle("Please wait");
			mProgressDialog.setMessage("Downloading data...");
			// Back cannot dismiss the dialog; only the Cancel button ends the wait.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dl, int which) {
							// キャンセル時の処理
							dl.cancel();
							// After cancel(true), AsyncTask calls onCancelled instead of
							// onPostExecute, so a cancelled download never reaches playVideo.
							mStartBackgroundTask.cancel(true);
							finish();
						}
					});
			mProgressDialog.show();
		}
		@Override
		public void onProgressUpdate(int index) {
			Logger.debug(TAG, "mListener:onProgressUpdate");
		}
		@Override
		public void onEndBackgroundTask(Long result) {
			Logger.debug(TAG, "mListener:onEndBackgroundTask");
			// Guards against the dialog having already been closed by the Cancel button.
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			playVideo();
		}
		@Override
		public void onCancelledTask() {
			Logger.debug(TAG, "mListener:onCancelledTask");
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			finish();
		}
	};

	/*
	 * ファイルダウンロードの処理
	 */ //ファイルをダウンロードするためのタスク▼★
	public class DownloadMovieTask extends AsyncTask<String, Integer, Long> {
		public DownloadMovieTask(InstallCallback callbackListener) {
		}
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the dialog exists
			// before any end or cancel callback.
			mListener.onStartBackgroundTask();
		}
		@Override
		protected Long doInBackground(String... values) {
			Logger.debug(TAG, "doInBackground - " + values[0]);
			// values[0] is the URL built by startDownload, and the file is written to mStrage.
			Boolean flag = AppUtils.downloadFile(values[0],mStrage);
			if( flag ){
				Logger.debug(TAG,"DOWNLOAD:ダウンロードが成功しました。");
			}else{
				Logger.debug(TAG,"DOWNLOAD:ダウンロードに失敗しました。");
				// Cancelling here makes AsyncTask deliver onCancelled rather than onPostExecute,
				// so a failed download closes through onCancelledTask instead of playing.
				cancel(false);
				finish();
			}
			long timestamp = Long.valueOf(123);
			return timestamp;
		}
		@Override
		protected void onProgressUpdate(Integer... changedValues) {
			//Publish the progress.
			notifyProgress(changedValues);
		}
		@Override
		protected void onPostExecute(Long result) {
			notifyFinished(result);
		}
		protected void notifyProgress(Integer... progresses) {
			mListener.onProgressUpdate(progresses[0]);
		}
		protected void notifyFinished(Long timestamp) {
			mListener.onEndBackgroundTask(timestamp);
		}
		@Override
		protected void onCancelled() {
			mListener.onCancelledTask();
		}
	}

	/*
	 * 動画再生処理
	 */
	private void playVideo() {
		Logger.debug(TAG,"playVideo");
		// Depends on the layout set in onCreate containing this view.
		videoView = (VideoView) this.findViewById(ViewIds.video);
		videoView.setVideoPath(mStrage);
		videoView.start();

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 動画をループさせるためにに、以下を使う
				videoView.seekTo(0);
				// Rewinding and restarting on every completion makes the video loop without end.
				videoView.start();
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				Intent intent = new Intent();
				// Any touch returns result code 999 with an empty intent to the caller and closes
				// the activity.
				setResult(999, intent);
				finish();
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		mContext = this;
		Intent intent = this.getIntent();
		mFileName = intent.getStringExtra("FILENAME");
		/*
		 * 非動期処理でlistにJSONのファイル名を取得
		 */
		String movieFolder = AppUtils.getExternalFilesPath(this) + "/download/info/mi";
		mStrage = movieFolder + "/" + mFileName;
		Logger.debug(TAG,"STRAGEPATH:"+mStrage);
		// A name such as "../x.mp4" resolves to ".../download/info/x.mp4", which lies outside
		// ".../mi/", so the activity closes before anything is downloaded or written.
		if (!isInsideFolder(movieFolder, mStrage)) {
			Logger.debug(TAG,"STRAGEPATH:保存先フォルダ外のパスです");
			finish();
			return;
		}
		fileExist = AppUtils.isExistingFile(mStrage);//　checks existence.
		LoadMovieListTask task = new LoadMovieListTask();
		task.execute();

		// Must be called before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try
		{
			setContentView(LayoutIds.activity_movie_card);
		}catch(OutOfMemoryError e){
		}catch (InflateException e) {
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}

	/**
	 * Canonical paths resolve ".." and symbolic links first. The trailing separator stops a
	 * sibling like ".../mi2/a" from matching ".../mi", and the folder itself is rejected. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String basePath = new File(folder).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
