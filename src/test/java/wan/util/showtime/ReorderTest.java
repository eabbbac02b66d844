/*
 * Opens the reorder list from the settings screen, then moves and toggles its rows and checks that
 * the preferences, the list, the clock text and the screen's checkbox follow. Setup goes through
 * the screen's click, so the list activity is built from the very intent, with request code 1,
 * that the screen sent, and its result can later go back to the screen.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** ShowTimeDragListActivity reorders and toggles the clock's items; the screen follows. */
@RunWith(RobolectricTestRunner.class)
public class ReorderTest {
    SharedPreferences prefs = Screens.prefs();
    ShowTimeConfigActivity screen;
    Intent started;
    ShowTimeDragListActivity drag;
    ListView list;

    @Before
    public void openReorder() {
        screen = Screens.open();
        // Battery is switched on so the clock has a battery line to move.
        prefs.edit().putBoolean("key_showtime_show_battery", true).commit();
        screen.onPreferenceClick(screen.findPreference("key_showtime_reorder"));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        started = request.intent;
        drag = Robolectric.buildActivity(ShowTimeDragListActivity.class, started).setup().get();
        list = drag.findViewById(R.id.drag_list);
    }

    @Test
    public void moveStoresOrderAndClockFollows() {
        // A long press picks row 4 up, and the UP over row 1 below drops it there.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(4), 4, 4);
        View over = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Y is one pixel below row 1's top, so the drop lands inside that row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, over.getTop() + 1, 0));
        // Row 4 goes to slot 1 and rows 1 to 3 shift down one, so the stored order becomes 4, 1,
        // 2, 3.
        assertEquals(4, prefs.getInt("key_order_item1", -1));
        assertEquals(1, prefs.getInt("key_order_item2", -1));
        assertEquals(2, prefs.getInt("key_order_item3", -1));
        assertEquals(3, prefs.getInt("key_order_item4", -1));
        // Runs pending main-looper work before the redrawn row is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = list.getChildAt(1).findViewById(R.id.drag_item_label);
        assertEquals("Battery", label.getText().toString());

        ShowTimeService service = Screens.startService();
        String[] lines = service.textView.getText().toString().split("\n");
        // The battery text, which ends in "%)", now opens the clock, and the next line has no
        // percent sign.
        assertTrue(lines[0].endsWith("%)"));
        assertFalse(lines[1].contains("%"));
    }

    @Test
    public void tapTogglesAndScreenFollows() {
        View timeRow = list.getChildAt(2);
        list.performItemClick(timeRow, 2, 2);
        assertFalse(prefs.getBoolean("key_showtime_time_on", true));
        list.performItemClick(timeRow, 2, 2);
        assertTrue(prefs.getBoolean("key_showtime_time_on", false));
        // A third tap leaves the time item off, the value the screen must then show.
        list.performItemClick(timeRow, 2, 2);

        drag.onBackPressed();
        assertTrue(drag.isFinishing());
        // Hands the finished list's result back to the screen under the intent it started, as the
        // system would.
        shadowOf(screen).receiveResult(started, shadowOf(drag).getResultCode(), shadowOf(drag).getResultIntent());
        assertFalse(((CheckBoxPreference) screen.findPreference("key_showtime_time_on")).isChecked());
    }
}
