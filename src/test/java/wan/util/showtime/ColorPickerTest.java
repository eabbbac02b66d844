/*
 * Drives the text-colour preference's picker dialog with synthetic touches. It checks what reaches
 * the stored preference, the summary and the running clock service. openPicker grants overlay
 * permission, opens the settings screen and clicks the colour preference. It then takes the
 * dialog's views after the main looper has laid them out. One test confirms a touch-chosen colour
 * with OK. The other drags the alpha bar and cancels, expecting the live preference write to be
 * undone.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    private SharedPreferences prefs;
    private ShowTimeColorPicker pref;
    private ColorPickerDialog dialog;
    private ShowTimeColorPickerView picker;
    private ShowTimeColorPickerPanelView newPanel;

    @Before
    public void openPicker() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
        pref = (ShowTimeColorPicker) screen.findPreference("key_showtime_text_color");
        // Both tests start from opaque white and compare against it.
        assertEquals("#FFFFFFFF", pref.getSummary());
        pref.performClick(screen.getPreferenceScreen());
        dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // lays the dialog out
        picker = dialog.findViewById(R.id.color_picker_view);
        newPanel = dialog.findViewById(R.id.new_color_panel);
    }

    private void touch(int action, float x, float y) {
        // Down and event times are 0, meta state 0; x and y are in the picker view's own
        // coordinates.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchAndOkSetTheClockColour() {
        // Setting up the settings screen queued a service start; building the service from that
        // same intent gives the clock whose colour is checked.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ShowTimeService service = Robolectric.buildService(ShowTimeService.class, started).create().startCommand(0, 1).get();
        assertEquals(Color.WHITE, service.textView.getCurrentTextColor());

        // Left middle of the saturation/value square: little saturation, half value, so a grey.
        float x = picker.getDrawingOffset() + 10;
        touch(MotionEvent.ACTION_DOWN, x, picker.getHeight() / 3f);
        touch(MotionEvent.ACTION_UP, x, picker.getHeight() / 3f);
        int chosen = newPanel.getColor();
        assertNotEquals(Color.WHITE, chosen);
        assertEquals(chosen, picker.getColor());

        dialog.findViewById(R.id.buttonOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(chosen, prefs.getInt("key_showtime_text_color", 0));
        // The summary is the colour as eight hex digits with alpha first, so opaque white reads
        // #FFFFFFFF.
        assertEquals(String.format("#%08X", chosen), pref.getSummary());
        // The clock view is refreshed before its colour is read, so the check sees the stored
        // value.
        service.refreshDisplay();
        assertEquals(chosen, service.textView.getCurrentTextColor());
    }

    @Test
    public void alphaDragIsLiveAndCancelRestores() {
        // Down in the alpha bar, then a drag beyond its left end: fully transparent.
        float y = picker.getHeight() - picker.getDrawingOffset() - 2;
        touch(MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, y);
        touch(MotionEvent.ACTION_MOVE, -50, y);
        // White RGB with alpha 0 is 0x00FFFFFF. The preference already holds it before UP or OK,
        // so the drag writes through as it moves.
        assertEquals(0x00FFFFFF, newPanel.getColor());
        assertEquals(0x00FFFFFF, prefs.getInt("key_showtime_text_color", 0));
        touch(MotionEvent.ACTION_UP, -50, y);

        // Cancel is expected to put back the colour from before the dialog opened, both in the
        // preference and in the summary.
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Color.WHITE, prefs.getInt("key_showtime_text_color", 0));
        assertEquals("#FFFFFFFF", pref.getSummary());
    }
}
