/*
 * Sets a countdown through the settings screen's time picker dialog, starts the timer, and checks
 * the clock text and the timer sound. The service is built from the intent that the screen sent.
 * Each MediaPlayer that Robolectric creates is collected, so the test can count how often the
 * sound starts.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    // Pick a duration in the dialog, start the timer: the clock counts down and the sound plays once at zero.
    @Test
    public void pickDurationThenCountDownAndRing() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The static end time is reset so that no timer is still running when the test begins.
        ShowTimeConfigActivity.timerEndMillis = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("key_timer_sound_on", true).commit();
        ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
        ShowTimeService service = Robolectric.buildService(ShowTimeService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();

        Preference timePref = screen.findPreference("key_timer_time");
        screen.onPreferenceClick(timePref);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShowTimeTimePicker picker = (ShowTimeTimePicker) shadowOf(dialog).getView();
        // The picker opens on ten minutes.
        assertEquals("0:10:0", picker.getHour() + ":" + picker.getMinute() + ":" + picker.getSecond());
        // 1 h 2 min 5 s is 3600 + 120 + 5 = 3725 s.
        picker.setTime(1, 2, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3725, prefs.getInt("key_timer_time_sec", 0));
        assertEquals("01:02:05", timePref.getSummary());

        // The timer's sound (the notification sound by default) is a 60 s clip here, and the ring
        // volume is up: a Ringtone on a muted stream does not play.
        ((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Registers the notification sound URI as 60000 ms long with no preparation delay, so a
        // player built for it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("content://settings/system/notification_sound")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // One second left, so the countdown reaches zero within the test.
        prefs.edit().putInt("key_timer_time_sec", 1).commit();
        screen.findPreference("key_timer_on").performClick(screen.getPreferenceScreen());
        service.refreshDisplay();
        assertTrue(service.textView.getText().toString().contains("[00:00:01]"));
        assertEquals(0, players.size());
        // Sleeps in real time past the one second left.
        Thread.sleep(1600);
        service.refreshDisplay();
        // A second refresh at zero must not start another player, so exactly one is created.
        service.refreshDisplay();
        assertTrue(service.textView.getText().toString().contains("[00:00:00]"));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
