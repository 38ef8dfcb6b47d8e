/*
 * Starts MainActivity and presses the menu key, then works the sound popup it shows. Unchecking
 * the BGM and SE boxes must write false into their preference files, and the Mute button must
 * bring the music stream to zero. A back key press must then raise the exit dialog, with the
 * activity still running.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import app.referrer.StringIds;
import app.referrer.ViewIds;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu key's volume and brightness popup, and the back key's exit dialog. */
@RunWith(AppTestRunner.class)
public class MainActivityMenuTest {

    @Test
    public void menuKeyOpensSoundPopupAndBackKeyAsksToQuit() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before setup, so a bind to DownloadService made while the activity starts
        // receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called directly rather than dispatched, to reach the activity's own menu-key handling.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();

        ((CheckBox) content.findViewById(ViewIds.checkbox_bgm)).setChecked(false);
        ((CheckBox) content.findViewById(ViewIds.checkbox_se)).setChecked(false);
        // The default is true, so these pass only if false was actually written under is_play.
        assertFalse(main.getSharedPreferences("play_bgm_setting", Context.MODE_PRIVATE).getBoolean("is_play", true));
        assertFalse(main.getSharedPreferences("play_se_setting", Context.MODE_PRIVATE).getBoolean("is_play", true));

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 5 shows that the Mute click is what brings the stream to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ArrayList<View> mute = new ArrayList<>();
        // The button is found by its label, and the first match is clicked.
        content.findViewsWithText(mute, "Mute", View.FIND_VIEWS_WITH_TEXT);
        mute.get(0).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Both the down and the up event are sent, as a real back press would be.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(StringIds.alert_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse("the exit dialog waits for the answer", main.isFinishing());
    }
}
