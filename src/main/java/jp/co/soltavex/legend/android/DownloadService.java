/*
 * Keeps three sets of downloaded content in step with lists fetched from a server: audio files
 * directly under download/info, plus two image sets in its ei and li subfolders. A bound client
 * gets the service through LocalBinder and calls startDownload, which stores the context and runs
 * DownloadTask. The task fetches all three JSON lists and downloads each entry whose recorded file
 * is missing or whose MD5 differs. Each file is saved under its MD5 as the name, a name-to-MD5
 * entry is recorded in that set's SharedPreferences file, and unlisted files are deleted. Any
 * failure clears downloadSucceeded; only a fully successful run sends statistics, stops the
 * service and sets MainActivity.completeFlag.
 */
package jp.co.soltavex.legend.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.referrer.DeepLinkData;
import app.referrer.SecondaryDeepLinkData;
import app.util.AppUtils;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service {
	private final static String logTag = DownloadService.class.getSimpleName();
    private Context context;
	/**
	 * Chooses the debug list paths in the three fetch methods instead of the normal ones.
	 */
	public static boolean debugMode = false;
    /**
     * Shared by every step of DownloadTask; any failed download, hash check or list fetch sets it
     * false, and onPostExecute reads it to decide whether the run counts as complete.
     */
    private boolean downloadSucceeded = true;
    /**
     * These three preference files are created lazily by getKeyList, getKeyListImg and
     * getKeyListLoadingImg, not in onCreate.
     */
    private SharedPreferences contentsPrefs;
    private SharedPreferences imgPrefs;
    private SharedPreferences loadingImgPrefs;
  	/**
  	 * Static, so other classes can see that a task is running; it is true from onPreExecute until
  	 * onPostExecute.
  	 */
  	public static boolean downloading = false;

    /**
     * Hands the running service instance to a bound client so it can call startDownload directly.
     */
    class LocalBinder extends Binder {
    	DownloadService getService() {
            return DownloadService.this;
        }
    }
    
    /**
     * OGGファイルのダウンロードを実行するThread
     *
     */
    class DownloadTask extends AsyncTask<Void, Integer, Void> {
    	
    	 @Override
    	 protected void onPreExecute() {
    	  super.onPreExecute();
    	  
    	  // Set on the UI thread before doInBackground starts, so the flag is already true once
    	  // execute() returns.
    	  downloading = true;
    	 }
    	 
        /**
         * 非同期処理にて
         * サーバーよりOGGファイルのダウンロードを実行する
         */
         @Override
         protected Void doInBackground(Void... values) {
        	 
        	// 保存用ディレクトリを作成
     		AppUtils.ensureDirExists(AppUtils.getExternalFilesPath(context) + "/download/info" + "/ei");    	
     		// Both image subfolders are created before any download, because the save methods
     		// write straight into them.
     		AppUtils.ensureDirExists(AppUtils.getExternalFilesPath(context) + "/download/info" + "/li");    	
        	 
         	// Reset here because the field belongs to the service and a previous run may have left
         	// it false.
         	downloadSucceeded = true;
         	
        	Logger.debug("------------ download start !!!! --------", "start");
        	// These three calls also create the preference fields when they are null; without them
        	// contentsPrefs, imgPrefs and loadingImgPrefs stay null and the loops below throw.
        	Logger.debug("--------- keyList --------", "" + getKeyList(context));
        	Logger.debug("--------- keyListImg --------", "" + getKeyListImg(context));
        	Logger.debug("--------- keyListLoadingImg --------", "" + getKeyListLoadingImg(context));

        	// Resets the counters that sendDownloadStats later reads to report size and elapsed
        	// time for this run.
        	AppUtils.downloadedBytes = 0l;
    	 	AppUtils.downloadStartTime = System.currentTimeMillis();
        	 
            // All three lists are fetched before any of them is processed. A null or empty list
            // skips that set without counting as a failure.
            ArrayList<DeepLinkData> serverResources = fetchResourceList();
 			ArrayList<SecondaryDeepLinkData> serverResourcesImg = fetchImgResourceList();
 			ArrayList<SecondaryDeepLinkData> serverResourcesLoadingImg = fetchLoadingImgResourceList();

            // The fetch methods signal failure with a single element carrying errorMessage, so
            // only index 0 is checked. Returning here leaves every set untouched and onPostExecute
            // sees false.
            if (serverResources != null && serverResources.size() > 0 && serverResources.get(0).errorMessage != null && !"".equals(serverResources.get(0).errorMessage)) {
            	
            	downloadSucceeded = false;
            	return null;
            }

            if (serverResources != null && serverResources.size() > 0) {
            	
            	// ダウンロードしたファイルリスト
            	HashMap<String, String>fileList = new HashMap<String, String>();
            	
            	// dataName ogg又はpng
            	for (int i = 0; i < serverResources.size(); i++) {
            		
            		DeepLinkData resource = serverResources.get(i);
                	// Used as a set of MD5s that are still listed; the value is only a non-empty
                	// marker, so the deletion loop below treats null or empty as "not listed".
                	fileList.put(resource.md5, "exist");
                	
            		if (resource.dataName == null) {            			
            			// A missing name becomes "", which makes the preference key "" as well.
            			resource.dataName = "";
            		}
            	
            		// 拡張子を取る
                	String key = resource.dataName.replace(".ogg", "");

                    // DBからファイルのMD5を取得
                	String existing_file_name = contentsPrefs.getString(key, "");
                	
            		// An empty value means this name was never recorded, so it is downloaded. For
            		// example "bgm01.ogg" is looked up under the key "bgm01".
            		if (existing_file_name == null || "".equals(existing_file_name)) {
            			// ファイルが存在しない
            			Logger.debug(logTag, "A file does not exist in DB fileName:" + resource.dataName);
            			saveResource(resource);
            		} else if (AppUtils.isExistingFile(AppUtils.getExternalFilesPath(context) + "/download/info" + "/" + existing_file_name)) {
                    	// ファイルが存在する場合はmd5をチェック
                        try {
                            // The stored value is the MD5 of the last good download and also the
                            // file name, so the file's real bytes are hashed and compared with the
                            // server's MD5. A read or hash exception is only logged: the file is
                            // kept and downloadSucceeded is not changed.
                            String realMd5 = AppUtils.md5Hex(AppUtils.readFileBytes(AppUtils.getExternalFilesPath(context) + "/download/info" + "/" + existing_file_name));

                            if (!resource.md5.equals(realMd5)) {
                                // md5が違うので再ダウンロードする
                                Logger.debug(logTag, "md5 difference !! downloading fileName:" + resource.dataName);
                                saveResource(resource);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage(), e);
                        }
            		} else {
            			// ファイルが存在しない
            			Logger.debug(logTag, "file does not exist fileName:" + resource.dataName);
                        
                        // The name is recorded but its file is gone, so it is fetched again.
                        saveResource(resource);
            		}
            	}
            	
                // 余分な音声ファイルは削除する。
        		// DL済みファイルからチェック
            	ArrayList<String> fileNames = AppUtils.listFileNames("/download/info", context);

            	if (fileNames != null && fileNames.size() > 0) {
	            	for (int i = 0; i <fileNames.size(); i++) {
	            		// Files here are named by MD5, so this lookup tests whether the file is
	            		// still in the server list.
	            		String key = fileList.get(fileNames.get(i));
	            		if (key == null || "".equals(key)) {
	            			// Any name other than "ei" that is not a listed MD5 is deleted; the
	            			// "ei" folder is skipped by name.
	            			if (!"ei".equals(fileNames.get(i))) {
	            				AppUtils.deleteFileIfExists(AppUtils.getExternalFilesPath(context) + "/download/info" + "/" + fileNames.get(i));
	            				Logger.debug("--------- delete file -----------", "del.bgm:" + fileNames.get(i));
	            			}
	            		}
					}
            	}
            }

//-------- <effect img download> ------------
            if (serverResourcesImg != null && serverResourcesImg.size() > 0 && serverResourcesImg.get(0).errorMessage != null && !"".equals(serverResourcesImg.get(0).errorMessage)) {
            	
            	// If this fails, the audio set has already been synced, but the image sets are
            	// left as they are and the run is marked failed.
            	downloadSucceeded = false;
            	return null;
            }

            if (serverResourcesImg != null && serverResourcesImg.size() > 0) {
            	
            	// ダウンロードしたファイルリスト
            	HashMap<String, String> fileList = new HashMap<String, String>();
            	
            	// Image files of this set are stored and checked here, and the preference keys
            	// come from AppUtils.stripImageExtension.
            	String downloadPath = AppUtils.getExternalFilesPath(context) + "/download/info" + "/ei";
        		
            	for (int i = 0; i < serverResourcesImg.size(); i++) {
            		
            		SecondaryDeepLinkData imgResource = serverResourcesImg.get(i);
                	fileList.put(imgResource.md5, "exist");

            		if (imgResource.dataName == null) {            			
            			imgResource.dataName = "";
            		}

                    // DBからファイルのMD5を取得
            		String existing_file_name = imgPrefs.getString(AppUtils.stripImageExtension(imgResource.dataName), "");
            		
            		// The same three cases as for audio: never recorded, recorded with its file
            		// present and its hash checked, or recorded with its file missing.
            		if (existing_file_name == null || "".equals(existing_file_name)) {
            			// ファイルが存在しない
            			Logger.debug(logTag, "A file does not exist in DB fileName:" + imgResource.dataName);

            			saveImgResource(imgResource);
            		} else if (AppUtils.isExistingFile(downloadPath + "/" + existing_file_name)) {
                    	// ファイルが存在する場合はmd5をチェック
                        try {
                            String realMd5 = AppUtils.md5Hex(AppUtils.readFileBytes(downloadPath + "/" + existing_file_name));

                            if (!imgResource.md5.equals(realMd5)) {
                                // md5が違うので再ダウンロードする
                                Logger.debug(logTag, "md5 difference !! downloading fileName:" + imgResource.dataName + " real md5:" + realMd5);

                                saveImgResource(imgResource);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage(), e);
                        }
            		} else {
            			// ファイルが存在しない
            			Logger.debug(logTag, "file does not exist fileName:" + imgResource.dataName);
                        
                        saveImgResource(imgResource);
            		}
            	}

                // 余分な画像ファイルは削除する。
        		// DL済みファイルからチェック
            	File dir = new File(downloadPath);
            	// File.listFiles returns null if the folder is missing or cannot be read, so the
            	// null check skips cleanup then.
            	File[] files = dir.listFiles();
            	
            	if (files != null) {
            		for (File file : files) {
            			String key = fileList.get(file.getName());
            			if (key == null || "".equals(key)) {
            				// Anything in the folder not named by a listed MD5 is removed; the
            				// result of delete is not checked.
            				file.delete();
            			}
					}
            	}
            }

//-------- </effect img download> ------------

//-------- <loading img download> ------------
            if (serverResourcesLoadingImg != null && serverResourcesLoadingImg.size() > 0 && serverResourcesLoadingImg.get(0).errorMessage != null && !"".equals(serverResourcesLoadingImg.get(0).errorMessage)) {
            	
            	downloadSucceeded = false;
            	return null;
            }

            // Same flow as the ei set, but against the li folder and loadingImgPrefs.
            if (serverResourcesLoadingImg != null && serverResourcesLoadingImg.size() > 0) {
            	
            	// ダウンロードしたファイルリスト
            	HashMap<String, String> fileList = new HashMap<String, String>();
            	
            	String downloadPath = AppUtils.getExternalFilesPath(context) + "/download/info" + "/li";
        		
            	for (int i = 0; i < serverResourcesLoadingImg.size(); i++) {
            		
            		SecondaryDeepLinkData imgResource = serverResourcesLoadingImg.get(i);
                	fileList.put(imgResource.md5, "exist");

            		if (imgResource.dataName == null) {            			
            			imgResource.dataName = "";
            		}

                    // DBからファイルのMD5を取得
            		String existing_file_name = loadingImgPrefs.getString(AppUtils.stripImageExtension(imgResource.dataName), "");
            		
            		if (existing_file_name == null || "".equals(existing_file_name)) {
            			// ファイルが存在しない
            			Logger.debug(logTag, "A file does not exist in DB fileName:" + imgResource.dataName);

            			saveLoadingImgResource(imgResource);
            		} else if (AppUtils.isExistingFile(downloadPath + "/" + existing_file_name)) {
                    	// ファイルが存在する場合はmd5をチェック
                        try {
                            String realMd5 = AppUtils.md5Hex(AppUtils.readFileBytes(downloadPath + "/" + existing_file_name));

                            if (!imgResource.md5.equals(realMd5)) {
                                // md5が違うので再ダウンロードする
                                Logger.debug(logTag, "md5 difference !! downloading fileName:" + imgResource.dataName + " real md5:" + realMd5);

                                saveLoadingImgResource(imgResource);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage(), e);
                        }
            		} else {
            			// ファイルが存在しない
            			Logger.debug(logTag, "file does not exist fileName:" + imgResource.dataName);
                        
                        saveLoadingImgResource(imgResource);
            		}
            	}

                // 余分な画像ファイルは削除する。
        		// DL済みファイルからチェック
            	File dir = new File(downloadPath);
            	File[] files = dir.listFiles();
            	
            	if (files != null) {
            		for (File file : files) {
            			String key = fileList.get(file.getName());
            			if (key == null || "".equals(key)) {
            				file.delete();
            			}
					}
            	}
            }

//-------- </loading img download> ------------
            
            return null;
         }
         
         /**
          * OGGを保存
          * 
          * @param link
          */
         private void saveResource (DeepLinkData link) {
        	 
	        	// Audio goes directly into download/info, named by the MD5 from the list.
	        	String dirPath = AppUtils.getExternalFilesPath(context) + "/download/info";
	        	// The MD5 becomes a path component, so it is checked first; a value that resolves
	        	// outside dirPath is refused and counts as a failure.
	        	if (!isInsideDir(dirPath, link.md5)) {
	        		downloadSucceeded = false;
	        		return;
	        	}
	        	// The record is written only when the download reports success and the file's hash
	        	// matches. Otherwise the old entry stays, so the next run sees a missing or
	        	// mismatched file and tries again.
	        	if (AppUtils.downloadFile(link.buildUrl(), dirPath + "/" + link.md5) && hasListedMd5(dirPath + "/" + link.md5, link.md5)) {

	        		SharedPreferences.Editor edit = contentsPrefs.edit();

                    // Must match the key doInBackground looks up, or the entry would never be
                    // found and the file would be downloaded on every run.
                    String key = link.dataName.replace(".ogg", "");
	        		edit.putString(key, link.md5);

	        		// Commit the edits!
	            	edit.commit();
	            	
	            	Logger.debug("----- file path -----", "filePath:" +  link.filePath);
	                Logger.debug("----- data name -----", "dataName:" +  key);
	                Logger.debug("----- md5 ------", "md5:" + link.md5);
	        	} else {
	        		// A failed download or failed hash check makes the whole run count as
	        		// incomplete.
	        		downloadSucceeded = false;
	        	}
         }

         /**
          * 画像を保存
          * 
          * @param link
          */
         private void saveImgResource (SecondaryDeepLinkData link) {
        	 
	        	// Same steps as saveResource, but the file goes into the ei folder and the key
	        	// uses stripImageExtension.
	        	String dirPath = AppUtils.getExternalFilesPath(context) + "/download/info" + "/ei";
	        	if (!isInsideDir(dirPath, link.md5)) {
	        		downloadSucceeded = false;
	        		return;
	        	}
	        	if (AppUtils.downloadFile(link.buildUrl(), dirPath + "/" + link.md5) && hasListedMd5(dirPath + "/" + link.md5, link.md5)) {

	        		SharedPreferences.Editor edit = imgPrefs.edit();

                    String key = AppUtils.stripImageExtension(link.dataName);
	        		edit.putString(key, link.md5);

	        		// Commit the edits!
	            	edit.commit();
	            	
	            	Logger.debug("----- file path -----", "filePath:" +  link.filePath);
	                Logger.debug("----- data name -----", "dataName:" +  key);
	                Logger.debug("----- md5 ------", "md5:" + link.md5);
	        	} else {
	        		downloadSucceeded = false;
	        	}
         }

         /**
          * 画像を保存
          * 
          * @param link
          */
         private void saveLoadingImgResource (SecondaryDeepLinkData link) {
        	 
	        	// Same steps as saveImgResource, but for the li folder and loadingImgPrefs.
	        	String dirPath = AppUtils.getExternalFilesPath(context) + "/download/info" + "/li";
	        	if (!isInsideDir(dirPath, link.md5)) {
	        		downloadSucceeded = false;
	        		return;
	        	}
	        	if (AppUtils.downloadFile(link.buildUrl(), dirPath + "/" + link.md5) && hasListedMd5(dirPath + "/" + link.md5, link.md5)) {

	        		SharedPreferences.Editor edit = loadingImgPrefs.edit();

                    String key = AppUtils.stripImageExtension(link.dataName);
	        		edit.putString(key, link.md5);

	        		// Commit the edits!
	            	edit.commit();
	            	
	            	Logger.debug("----- file path -----", "filePath:" +  link.filePath);
	                Logger.debug("----- data name -----", "dataName:" +  key);
	                Logger.debug("----- md5 ------", "md5:" + link.md5);
	        	} else {
	        		downloadSucceeded = false;
	        	}
         }
         
         /**
          * ダウンロードしたファイルのMD5が一覧のMD5と一致するかを判定 (一致しなければ削除)
          */
         private boolean hasListedMd5(String path, String md5) {
        	 // Returns true only when the file's MD5 equals the listed one. A mismatch or any read
        	 // or hash exception deletes the file at path, so no unverified file stays under an
        	 // MD5 name.
        	 try {
        		 if (md5.equals(AppUtils.md5Hex(AppUtils.readFileBytes(path)))) {
        			 return true;
        		 }
        	 } catch (Exception e) {
        		 Logger.error(logTag, e.getMessage(), e);
        	 }
        	 AppUtils.deleteFileIfExists(path);
        	 return false;
         }

         /**
          * 保存先ファイルが指定ディレクトリ内に収まるかを判定
          */
         private boolean isInsideDir(String dirPath, String fileName) {
        	 try {
        		 // Canonical paths resolve ".." and symbolic links before the two are compared.
        		 File dir = new File(dirPath).getCanonicalFile();
        		 File target = new File(dirPath + "/" + fileName).getCanonicalFile();
        		 // The trailing separator stops a sibling folder from matching. For dirPath
        		 // ".../info" and fileName "../x", the target resolves to ".../x", which lacks the
        		 // ".../info/" prefix, so the result is false.
        		 return target.getPath().startsWith(dir.getPath() + File.separator);
        	 } catch (IOException e) {
        		 // A path that cannot be resolved is treated as outside the folder.
        		 return false;
        	 }
         }

         /**
          * アップデートの通信時に統計情報をサーバーに送信
          */
         void sendDownloadStats(){
         	
         	// Nothing is reported when the byte counter is still zero.
         	if (AppUtils.downloadedBytes == 0) return;
         	
         	// Also skipped when the environment value is 3.
         	if (AppUtils.getDefaultEnvironment() == 3) return;
         	
         	String postStr = "";
         	URL url;
         	HttpsURLConnection conn = null;
         	OutputStream out = null;
         	PrintStream ps = null;
     		
             try
             {
            	   url = new URL(MainActivity.getRegistDownloadUrl());
                   conn = (HttpsURLConnection)url.openConnection();
                   // Enabling output makes HttpsURLConnection send a POST; the body is the
                   // form-encoded string built below.
                   conn.setDoOutput(true);
                   conn.setConnectTimeout(30000);
             	   conn.setReadTimeout(30000);
                   out = conn.getOutputStream();

       			   String userId;
             
                   StringBuilder strBuilder = new StringBuilder();
  	          	   // The userId field is always sent as the literal text "null".
  	          	   userId = "null";
         		   strBuilder.append("userId=");
             	   strBuilder.append(userId);
             	   
             	   strBuilder.append("&");
             	   strBuilder.append("osVersion=");
             	   strBuilder.append(Build.VERSION.RELEASE);

             	   strBuilder.append("&");
             	   strBuilder.append("deviceName=");
             	   strBuilder.append(Build.MODEL);
             	   
             	   strBuilder.append("&");
             	   strBuilder.append("downloadKB=");
             	   // Whole kilobytes by integer division, with 0 raised to 1: 500 bytes gives 0
             	   // and is sent as 1, while 3000 bytes gives 2.
             	   long cnt = AppUtils.downloadedBytes / 1024;
             	   strBuilder.append("" + (cnt == 0 ? 1 : cnt));

             	   strBuilder.append("&");
             	   strBuilder.append("downloadMilliSecond=");
             	   // Elapsed time since doInBackground recorded the start time, so it covers the
             	   // list fetches, checks and cleanup as well as the downloads.
             	   strBuilder.append("" + (System.currentTimeMillis() - AppUtils.downloadStartTime));

             	   strBuilder.append("&");
             	   strBuilder.append("accessType=");
             	 	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	       			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
	       			
	       			// accessType is left empty when there is no connected network or the type is
	       			// neither Wi-Fi nor mobile.
	       			if(netInfo != null && netInfo.isConnected()) { 
	       			  // WIFIの場合   
	       			  if( netInfo.getType() == ConnectivityManager.TYPE_WIFI ) {   
	       				  strBuilder.append("WIFI");
	       			    // モバイルネットワークからのアクセスの場合   
	       			  } else if( netInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {   
	       		   	    strBuilder.append("MOBILE");
	       			  }   
	       			}
	       	   	
	       			strBuilder.append("&");
	       			strBuilder.append("volumePercent=");
	       			AudioManager audio = (AudioManager)getSystemService (Service.AUDIO_SERVICE);
	       			float maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	       			float nowVol  = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	       			// Current music volume as a truncated percentage of the maximum; for example 7
	       			// of 15 gives 46.66, sent as 46.
	       			strBuilder.append("" + (int)((nowVol / maxVol) * 100));
       			   
       			   postStr = strBuilder.toString();
                   
                   Logger.debug(logTag, "postStr:" + strBuilder);

                   ps = new PrintStream(out);
                   ps.print(postStr);
                   
                   // response
                   int resCode = conn.getResponseCode();
                   // Only the response code is read, which also sends the request; the body is
                   // ignored and errors are just printed.
                   Logger.debug(logTag, "resCode is " + resCode);
                } 
                catch (MalformedURLException e)
                {
                   e.printStackTrace();
                }
                catch (IOException e)
                {
                   e.printStackTrace();
                }
                finally
                {
                	// Closing the PrintStream also closes the stream it wraps, so the later close
                	// of out has no further effect.
                	try {
                		if(ps != null){
                			ps.close();
						}
                		if(out != null){
                			out.close();
						}
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
                }
         	
        }
 
         @Override
         protected void onPostExecute(Void result) {

            // ダウンロードの成功判定
            if (downloadSucceeded) {
            	Logger.debug(logTag, "download compleate !!");
                
            	// Statistics are sent only for a fully successful run, before the service stops
            	// itself.
            	sendDownloadStats();
                
                // ダウンロード完了したのでサービス終了
            	// ダウンロード完了フラグを立てる
            	DownloadService.this.stopSelf();
            	// Set only on success; after a failure the service keeps running and this flag
            	// stays as it was.
            	MainActivity.completeFlag=true;
            }

	        // Cleared after both success and failure, so a new run can be started.
	        downloading = false;
         }
    }

    /**
     * ダウンロード前に既に存在するファイルリストを取得
     * 
     * @return
     */
    private ArrayList<String> getKeyList(Context con) {

        // Lazily opens the audio preference file; doInBackground depends on this call to set
        // contentsPrefs.
        if (contentsPrefs == null ) {
        	contentsPrefs = con.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
        }

        Map<String, ?> keys = contentsPrefs.getAll();
        
    	// Returns null instead of an empty list when nothing is recorded; the caller only logs the
    	// result.
    	if (keys == null || keys.size() <= 0) return null;

        ArrayList<String> keyList = new ArrayList<String>();
        for (String string : keys.keySet()) {
			keyList.add(string);
		}

        return keyList;
    }

    /**
     * ダウンロード前に既に存在する画像ファイルリストを取得
     * 
     * @return
     */
    private ArrayList<String> getKeyListImg(Context con) {

        // Lazily opens the preference file for the ei image set.
        if (imgPrefs == null ) {
        	imgPrefs = con.getSharedPreferences("legend_contents_ei", Context.MODE_PRIVATE);
        }

        Map<String, ?> keys = imgPrefs.getAll();
        
    	if (keys == null || keys.size() <= 0) return null;

        ArrayList<String> keyList = new ArrayList<String>();
        for (String string : keys.keySet()) {
			keyList.add(string);
		}
        
        return keyList;
    }

    /**
     * ダウンロード前に既に存在する画像ファイルリストを取得
     * 
     * @return
     */
    private ArrayList<String> getKeyListLoadingImg(Context con) {
    	
    	// Lazily opens the preference file for the li image set.
    	if (loadingImgPrefs == null) {
    		loadingImgPrefs = con	.getSharedPreferences("legend_contents_li",
    				Context.MODE_PRIVATE);
    	}
    	
    	Map<String, ?> keys = loadingImgPrefs.getAll();
    	
    	if (keys == null || keys.size() <= 0)
    		return null;
    	
    	ArrayList<String> keyList = new ArrayList<String>();
    	for (String string : keys.keySet()) {
    		keyList.add(string);
    	}
    	
    	return keyList;
    }

    /**
     * ダウンロードするファイルのリストをサーバーより取得
     * 
     * @return ダウンロードするファイルリスト
     */
    private ArrayList<DeepLinkData> fetchResourceList() {
    	
    	// Stays null only if the parser returns null; every other path yields a list, with a
    	// single errorMessage element on failure.
    	ArrayList<DeepLinkData> resultList = null;

        // Create the HttpClient.
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request;
        
        // debugMode selects a separate list path for debug builds.
        if(debugMode){
        	request = new HttpGet("https://cdn.example/1aedt/android/debug/json/updateResources.json");
        }else{
        	request = new HttpGet("https://cdn.example/1aedt/android/updateResources.json");
        }

        try {
			// リクエスト発行
			HttpResponse response = httpclient.execute(request);

			// HTTPレスポンス
			StatusLine statusLine = response.getStatusLine();

			// Only status 200 is parsed; any other status becomes the "status ng" failure marker
			// that doInBackground checks at index 0.
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				// リクエストの結果をJSONデータをString型として取得
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);
				resultList = AppUtils.parseFileInfoList(ostream.toString());
			}else{
				// サーバーからNGが返っている
				resultList = new ArrayList<DeepLinkData>();
				DeepLinkData failedResource = new DeepLinkData();
				failedResource.errorMessage = "status ng";
				resultList.add(failedResource);
			}
		} catch (UnknownHostException e) {
	 		Logger.warn(logTag, e.getMessage(), e);
			resultList = new ArrayList<DeepLinkData>();
			DeepLinkData failedResource = new DeepLinkData();
			failedResource.errorMessage = "exception";
			resultList.add(failedResource);
		} catch (Exception e) {
	 		Logger.warn(logTag, e.getMessage(), e);
			resultList = new ArrayList<DeepLinkData>();
			DeepLinkData failedResource = new DeepLinkData();
			failedResource.errorMessage = "exception";
			resultList.add(failedResource);
		}

		return resultList;
	}

    /**
     * ダウンロードするファイルのリストをサーバーより取得
     * 
     * @return ダウンロードするファイルリスト
     */
    private ArrayList<SecondaryDeepLinkData> fetchImgResourceList() {
    	
    	// Same contract as fetchResourceList, but the body is parsed with parseDataFileList into
    	// SecondaryDeepLinkData entries.
    	ArrayList<SecondaryDeepLinkData> resultList = null;

        // Create the HttpClient.
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request;
        
        if(debugMode){
        	request = new HttpGet("https://cdn.example/1aedt/android/debug/json/updateImgResources.json");
        }else{
        	request = new HttpGet("https://cdn.example/1aedt/android/loc_image/updateImgResources.json");
        }
        
        try {
			// リクエスト発行
			HttpResponse response = httpclient.execute(request);

			// HTTPレスポンス
			StatusLine statusLine = response.getStatusLine();

			// A non-200 status again yields a single "status ng" element.
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				// リクエストの結果をJSONデータをString型として取得
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);
				resultList = AppUtils.parseDataFileList(ostream.toString());
			}else{
				// サーバーからNGが返っている
				resultList = new ArrayList<SecondaryDeepLinkData>();
				SecondaryDeepLinkData failedResource = new SecondaryDeepLinkData();
				failedResource.errorMessage = "status ng";
				resultList.add(failedResource);
			}
		} catch (UnknownHostException e) {
	 		Logger.warn(logTag, e.getMessage(), e);
	 		resultList = new ArrayList<SecondaryDeepLinkData>();
	 		SecondaryDeepLinkData failedResource = new SecondaryDeepLinkData();
	 		failedResource.errorMessage = "exception";
	 		resultList.add(failedResource);
		} catch (Exception e) {
	 		Logger.warn(logTag, e.getMessage(), e);
			resultList = new ArrayList<SecondaryDeepLinkData>();
			SecondaryDeepLinkData failedResource = new SecondaryDeepLinkData();
			failedResource.errorMessage = "exception";
			resultList.add(failedResource);
		}

		return resultList;
	}

    /**
     * ダウンロードするファイルのリストをサーバーより取得
     * 
     * @return ダウンロードするファイルリスト
     */
    private ArrayList<SecondaryDeepLinkData> fetchLoadingImgResourceList() {
    	
    	// Same contract again, for the li image list.
    	ArrayList<SecondaryDeepLinkData> resultList = null;
    	
    	// Create the HttpClient.
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpGet request;
    	
    	if(debugMode){
    		request = new HttpGet("https://cdn.example/1aedt/android/debug/json/updateLoadingImgResources.json");
    	}else{
    		request = new HttpGet("https://cdn.example/1aedt/android/loading_image/updateLoadingImgResources.json");
    	}
    	
    	try {
    		// リクエスト発行
    		HttpResponse response = httpclient.execute(request);
    		
    		// HTTPレスポンス
    		StatusLine statusLine = response.getStatusLine();
    		
    		// A non-200 status yields the "status ng" marker; exceptions below yield "exception".
    		if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
    			// リクエストの結果をJSONデータをString型として取得
    			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    			response.getEntity().writeTo(ostream);
    			resultList = AppUtils.parseDataFileList(ostream.toString());
    		}else{
    			// サーバーからNGが返っている
    			resultList = new ArrayList<SecondaryDeepLinkData>();
    			SecondaryDeepLinkData failedResource = new SecondaryDeepLinkData();
    			failedResource.errorMessage = "status ng";
    			resultList.add(failedResource);
    		}
    	} catch (UnknownHostException e) {
    		Logger.warn(logTag, e.getMessage(), e);
    		resultList = new ArrayList<SecondaryDeepLinkData>();
    		SecondaryDeepLinkData failedResource = new SecondaryDeepLinkData();
    		failedResource.errorMessage = "exception";
    		resultList.add(failedResource);
    	} catch (Exception e) {
    		Logger.warn(logTag, e.getMessage(), e);
    		resultList = new ArrayList<SecondaryDeepLinkData>();
    		SecondaryDeepLinkData failedResource = new SecondaryDeepLinkData();
    		failedResource.errorMessage = "exception";
    		resultList.add(failedResource);
    	}
    	
    	return resultList;
    }

    /**
     * ダウンロードの実行
     * 
     * @param cont
     * @param isBgService
     */
    public void startDownload(Context cont, boolean isBgService) {
    	
		// Must be set before the task runs, because doInBackground builds every path from this
		// context.
		context = cont;
		
		DownloadTask dtask = new DownloadTask();
		// Each call creates a new DownloadTask, since an AsyncTask instance can only be executed
		// once.
		dtask.execute();

	}

    @Override
    public IBinder onBind(Intent arg0) {
        // A new binder is returned on each bind; each one refers to this same service instance.
        return new LocalBinder();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }	
	
}
