/*
 * Gates the app on runtime permissions before SplashActivity starts. The permissions array is
 * walked by index: a granted entry moves on to the next, a missing one is requested. A denial, or
 * a case where the system would show a rationale, shows a toast and opens this app's settings
 * page. Returning from settings restarts the walk at index 0. When every entry is granted,
 * SplashActivity starts and this activity finishes.
 */
package jp.co.soltavex.legend.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

public class BootActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    private static final String TAG = "BootActivity";

    /**
     * Checked strictly in array order; adding an entry adds one more step to the chain.
     */
    private String[] permissions = {"android.permission.READ_PHONE_STATE"};
    /**
     * Also used as the request code for both the permission request and the settings screen, so a
     * returning result can be matched to the step that asked.
     */
    private int checkPermissionIndex = 0;


    //必要な権限が与えられているかチェック
    private void checkPermission() {
        // An index out of range only logs, so the chain stops without reaching SplashActivity.
        if(0 <= checkPermissionIndex && checkPermissionIndex < permissions.length){
            String permission = permissions[checkPermissionIndex];
            Log.d("checkPermission", permission + "  checkSelfPermission =" + PermissionChecker.checkSelfPermission(this, permission));
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission))
            {
                checkNextPermission();
            }
            else
            {
                // After an earlier denial this returns true, and the user is sent straight to
                // settings instead of being asked again.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                {
                    showPermissionDenied();
                }else
                {
                    Log.d("requestPermissions", permission);
                    ActivityCompat.requestPermissions(this, new String[]{permission}, checkPermissionIndex);
                }
            }
        } else {
            Log.d("checkPermission", "error   checkPermissionIndex =" + checkPermissionIndex);
        }
    }

    private void checkNextPermission(){
        Log.d("checkPermissionNext", "checkPermissionIndex =" + checkPermissionIndex);
        checkPermissionIndex++;

        if(checkPermissionIndex < permissions.length)
        {
            checkPermission();
        }
        else
        {
            startSplashActivity();
        }
    }

    private void showPermissionDenied()
    {
        Log.d("noPermission", "checkPermissionIndex =" + checkPermissionIndex);

        Toast.makeText(this, "このゲームを遊ぶには許可が必要です。", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // The result code from settings is ignored; onActivityResult simply rechecks everything.
        startActivityForResult(intent, checkPermissionIndex);
    }

    private void startSplashActivity(){
        Log.d("startSplashActivity", "");
        Intent intent = new Intent();
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from the splash does not
        // return here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("onActivityResult", "checkPermissionIndex =" + checkPermissionIndex);
        // Restarting at 0 rechecks every permission, since any of them may have changed in
        // settings.
        if (requestCode == checkPermissionIndex) {
            checkPermissionIndex = 0;
            checkPermission();
        }
    }

    /**
     * アクティビティ開始時に走る該当メソッド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreate", "checkPermissionIndex =" + checkPermissionIndex);

        checkPermissionIndex = 0;
        checkPermission();
    }

    /**
     * アクティビティ終了時に走る該当メソッド
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy", "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause", "");
    }

    /**
     * パーミッションのリクエストの結果を受け取る
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "checkPermissionIndex =" + checkPermissionIndex);
        // Results carrying another request code are ignored. An empty grantResults array, from a
        // cancelled request, is treated as a denial.
        if (requestCode == checkPermissionIndex) {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // 許可された時の処理

                checkNextPermission();
            } else {

                // 許可されなかった時の処理
                showPermissionDenied();
            }
            return;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume", "checkPermissionIndex =" + checkPermissionIndex);
    }

    /**
     * アクティビティ開始時に走る該当メソッド
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onStart", "checkPermissionIndex =" + checkPermissionIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("onStop", "checkPermissionIndex =" + checkPermissionIndex);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d("onUserLeaveHint", "");
    }
}
