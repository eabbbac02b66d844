/*
 * Opens the settings screen and checks two summaries set at start: the text position shows the
 * third array option, and the timer shows 00:10:00.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void settingsScreenOpensWithSummariesFromItsOptions() {
        ShowTimeConfigActivity screen = Screens.open();
        String[] positions = screen.getResources().getStringArray(R.array.str_array_text_position_options);
        assertEquals(positions[2], screen.findPreference("key_showtime_text_gravity").getSummary());
        assertEquals("00:10:00", screen.findPreference("key_timer_time").getSummary());
    }
}
