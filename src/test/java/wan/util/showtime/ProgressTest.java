/*
 * Drives the position and second-adjustment rows of the settings screen the way a finger would,
 * through seek bar callbacks and touches on the plus and minus buttons. It checks what lands in
 * the shared preferences, in the row's value text and in the running service's window params.
 * row() asks a ShowTimeProgress preference for a view, and the asserts read that same view after
 * each change.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    SharedPreferences prefs;
    ShowTimeConfigActivity screen;
    ShowTimeService service;

    @Before
    public void start() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Committed synchronously before the activity is built, so setup already reads it as on.
        prefs.edit().putBoolean("key_showtime_text_pos_on", true).commit();
        screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
        // Built from the intent that the screen's setup handed to the app, with flags 0 and start
        // id 1.
        service = Robolectric.buildService(ShowTimeService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
    }

    View row(String key) {
        return ((ShowTimeProgress) screen.findPreference(key)).getView(null, new ListView(screen));
    }

    static void touch(View view, int action) {
        // Times and coordinates are all 0, so only the action counts; a DOWN without its UP keeps
        // a hold going.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.progress_value)).getText().toString();
    }

    // The slider and "+" store the offsets, the clock moves by them, and a new gravity sets both back to 0.
    @Test
    public void sliderAndButtonMoveClock() {
        View x = row("key_showtime_text_pos_x");
        View y = row("key_showtime_text_pos_y");
        SeekBar bar = x.findViewById(R.id.progress_seekbar);
        // With fromUser true, progress 520 gives a 20 px offset: the slider's middle, 500, stands
        // for 0, as the reset to 500 below shows.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 520, true);
        touch(y.findViewById(R.id.progress_plus), MotionEvent.ACTION_DOWN);
        touch(y.findViewById(R.id.progress_plus), MotionEvent.ACTION_UP);
        // The window params take the stored offsets only on a refresh: x is 20 from the slider,
        // and y is 1 from a single press.
        service.refreshDisplay();
        assertEquals(20, service.params.x);
        assertEquals(1, service.params.y);
        assertEquals("20px", text(x));

        // Gravity value "4" clears both offsets to 0 and moves the same row view back to the
        // middle.
        screen.onPreferenceChange(screen.findPreference("key_showtime_text_gravity"), "4");
        assertEquals(0, prefs.getInt("key_showtime_text_pos_x", -1));
        assertEquals(0, prefs.getInt("key_showtime_text_pos_y", -1));
        assertEquals(500, bar.getProgress());
        assertEquals("0px", text(x));
    }

    // Holding "-" steps at once, after 400 ms and every 100 ms, until released.
    @Test
    public void holdRepeats() {
        View minus = row("key_showtime_text_pos_x").findViewById(R.id.progress_minus);
        touch(minus, MotionEvent.ACTION_DOWN);
        // 650 ms covers the step on press and the repeats at 400, 500 and 600 ms, four in all; the
        // idle after release shows that no more follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        touch(minus, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-4, prefs.getInt("key_showtime_text_pos_x", 0));
    }

    // The second adjustment shows tenths, and steps stop at its max (5.0 s).
    @Test
    public void floatShowsTenths() {
        View row = row("key_showtime_adjust_second");
        SeekBar bar = row.findViewById(R.id.progress_seekbar);
        // Progress 55 stores 5, counted in tenths of a second, so this slider's middle is 50.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 55, true);
        assertEquals(5, prefs.getInt("key_showtime_adjust_second", 0));
        assertEquals("0.5s", text(row));
        // Progress 100 is the top, 50 tenths; the press after it must leave the value there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        touch(row.findViewById(R.id.progress_plus), MotionEvent.ACTION_DOWN);
        touch(row.findViewById(R.id.progress_plus), MotionEvent.ACTION_UP);
        assertEquals(50, prefs.getInt("key_showtime_adjust_second", 0));
        assertEquals("5.0s", text(row));
    }
}
