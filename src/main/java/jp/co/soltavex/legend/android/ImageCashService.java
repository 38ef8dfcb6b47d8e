/*
 * Copies a listed set of asset images into SharedPreferences as data-URI strings, keyed by their
 * file names without extension, once per app version. onStart runs cacheImages on a new thread and
 * stops the service when it returns. cacheImages compares the stored "version" entry with the
 * current version name and rebuilds the entries only when they differ.
 */
package jp.co.soltavex.legend.android;

import app.referrer.LayoutIds;
import app.util.AppUtils;
import app.util.Logger;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.IBinder;

import java.io.IOException;

public class ImageCashService extends Service {
	private final static String logTag = ImageCashService.class.getSimpleName();

    private SharedPreferences prefs;

    /**
     * アセット内の画像のキャッシュを実行
     */
    private void cacheImages(){
    	
    	Logger.debug(logTag, "setImgCash start");
    	AssetManager am = getApplication().getAssets();
    	SharedPreferences.Editor edit;
    	
    	String appVersionName = AppUtils.getAppVersionName(getPackageManager());
		
		if(prefs == null ){
			// Opened lazily on the worker thread that calls cacheImages.
			prefs = getSharedPreferences("legend_contents_img_cash", MODE_PRIVATE);
		}
		
		String prevVersion = prefs.getString("version", "");
		
		// If the version matches, nothing is read or written, so the cache is rebuilt only when
		// the version name changes.
		if(!prevVersion.equals(appVersionName)){
			
			Logger.debug(logTag, "new version!!!");
    		edit = prefs.edit();

    		for (String imageFile : getResources().getStringArray(LayoutIds.cache_images)) {
    			
    			String fileStr;
    			try {
    				fileStr = AppUtils.readStreamToString(am.open("image/" + imageFile));
    			} catch (IOException e) {
    				e.printStackTrace();
    				// An unreadable asset is skipped, but the version is still recorded below, so
    				// it is not retried until the version changes again.
    				continue;
    			}

    			// DataURI形式で保存
    			String dataUriStr = AppUtils.getDataUriPrefix(imageFile) + fileStr;

                String imageId = AppUtils.stripImageExtension(imageFile);
    			// The stripped file name is the key, so two assets that differ only in extension
    			// overwrite each other.
    			edit.putString(imageId, dataUriStr);
    		}
    		
    		// バージョンﾉ設定
    		edit.putString("version", appVersionName);
    		// The version is written in the same commit as the images, so an interrupted run
    		// leaves the old version and is redone.
    		edit.commit();
		}
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");
    }

    /**
     * 使わなくなったらサービスを終了する
     * @param intent
     * @param startId
     */
    @Override
    public void onStart(Intent intent, final int startId) {
    	Logger.debug(logTag, "onStart");
        super.onStart(intent, startId);

    	// アセット内の画像をキャッシュ
       	new Thread(new Runnable(){
       		public void run(){
       			cacheImages();
       			// Stops the service once caching ends, even if nothing needed to be written.
       			stopSelf();
       		}
       	}).start();
    }

}
