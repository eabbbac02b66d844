/*
 * Runs ShowTimeService under Robolectric and checks what reaches its overlay window: when the
 * window is added and removed, the text built from order, prefixes and suffixes, and the colors,
 * font, gravity and rotation. It also checks when the boot receiver starts the service.
 * Preferences are committed before Screens.startService builds the service, and refreshDisplay is
 * called by hand to rebuild the text after a change.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the views attached to the service's window manager through Robolectric's shadow of it.
     */
    static List<View> windows(ShowTimeService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    @Test
    public void clockTurnedOnFromTheScreenShowsItsWindowUntilEveryFeatureIsOff() {
        // The clock is off at the start, so opening the screen must request no service.
        Screens.prefs().edit().putBoolean("key_showtime_on", false).commit();
        ShowTimeConfigActivity screen = Screens.open();
        assertNull(shadowOf(app).getNextStartedService());
        screen.findPreference("key_showtime_on").performClick(screen.getPreferenceScreen());
        ShowTimeService service = Screens.startService();
        assertTrue(windows(service).contains(service.textView));
        assertEquals(View.VISIBLE, service.textView.getVisibility());
        assertTrue(service.textView.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d\n\\d+:\\d\\d"));
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        // The foreground notification uses the app's channel registered at minimum importance.
        assertEquals(ShowTimeApplication.minImportanceChannelId, channel);
        assertEquals(NotificationManager.IMPORTANCE_MIN, ShowTimeApplication.notificationManager.getNotificationChannel(channel).getImportance());

        screen.findPreference("key_showtime_on").performClick(screen.getPreferenceScreen());
        // Robolectric only records the stop request, so onDestroy is called directly to check the
        // teardown.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.onDestroy();
        assertFalse(windows(service).contains(service.textView));
        assertNull(ShowTimeService.appContext);
        assertFalse(Screens.prefs().getBoolean("key_showtime_restart_on", true));
    }

    @Test
    public void textFollowsOrderPrefixesAndSuffixes() {
        // Items 0 and 4 swap places, putting battery first and date last; battery gets "<" in
        // front, date gets "!" after, and the first line break is off.
        Screens.prefs().edit().putInt("key_order_item0", 4).putInt("key_order_item4", 0)
                .putBoolean("key_showtime_show_battery", true).putString("key_pre_battery", "<")
                .putString("key_post_date", "!").putBoolean("key_showtime_line_break1_on", false).commit();
        ShowTimeService service = Screens.startService();
        // Sends level 57 on a scale of 100; the idle lets the service's receiver take it before
        // the text is rebuilt.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        service.refreshDisplay();
        // Expected text: "<57%)", then the time, then the date and "!", with no line break between
        // them.
        assertTrue(service.textView.getText().toString().matches("<57%\\)\\d+:\\d\\d\\d{4}-\\d\\d-\\d\\d!"));
    }

    @Test
    public void lookSettingsReachTheWindow() {
        // Opaque green text, blue outline and red shadow; the asserts below map font "3", gravity
        // "8" and rotation "1" to monospace, bottom right and 90 degrees.
        Screens.prefs().edit().putInt("key_showtime_text_color", 0xFF00FF00).putInt("key_showtime_text_outline_color", 0xFF0000FF)
                .putInt("key_showtime_text_shadow_color", 0xFFFF0000)
                .putString("key_showtime_text_font", "3").putString("key_showtime_text_gravity", "8")
                .putString("key_showtime_text_rotation", "1").commit();
        ShowTimeService service = Screens.startService();
        assertEquals(0xFF00FF00, service.textView.getCurrentTextColor());
        assertEquals(0xFF0000FF, service.textView.outlineColor);
        assertEquals(0xFFFF0000, service.textView.getShadowColor());
        assertEquals(Typeface.MONOSPACE, service.textView.getTypeface());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, service.params.gravity);
        Screens.prefs().edit().putBoolean("key_showtime_text_color_rainbow", true).commit();
        service.refreshDisplay();
        int rainbow = service.textView.getCurrentTextColor();
        // Each refresh moves the rainbow color, so two refreshes in a row give different colors.
        service.refreshDisplay();
        assertNotEquals(rainbow, service.textView.getCurrentTextColor());
        assertEquals(90, service.textView.rotation);
        // A spec of 0 is UNSPECIFIED with size 0, so the view takes its natural size.
        service.textView.measure(0, 0);
        int width = service.textView.getMeasuredWidth(), height = service.textView.getMeasuredHeight();
        service.textView.rotation = 0;
        // requestLayout forces the next measure to run again instead of reusing the result cached
        // for the same specs.
        service.textView.requestLayout();
        service.textView.measure(0, 0);
        // At 90 degrees the measured width and height are those of the upright text, swapped.
        assertEquals(width, service.textView.getMeasuredHeight());
        assertEquals(height, service.textView.getMeasuredWidth());
    }

    @Test
    public void bootStartsTheClockOnlyWithTheOverlayPermission() {
        ShowTimeBootReceiver receiver = new ShowTimeBootReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without the overlay permission the boot starts nothing and shows the no-permission
        // toast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.str_no_permission), ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ShowTimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
