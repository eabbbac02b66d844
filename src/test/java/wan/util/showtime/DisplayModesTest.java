/*
 * Checks each way the floating clock is shown or hidden: full-screen apps, shaking, the
 * notification switch, a chosen app in front, and the burn-in shift. It also checks how the
 * settings screen stops the service or asks for usage access. Each test writes preferences, starts
 * the service through Screens, changes state through Robolectric shadows, then reads visibility
 * through shown. The state changed covers system UI flags, sensor events, usage events and the
 * main looper's clock. clockOff turns key_showtime_on off before each test, so a test that needs
 * it on sets it itself.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayModesTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clockOff() {
        Screens.prefs().edit().putBoolean("key_showtime_on", false).commit();
    }

    static boolean shown(ShowTimeService service) {
        // Refreshing first makes visibility reflect whatever changed since the last update.
        service.refreshDisplay();
        return service.textView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void fullScreenAppShowsTheClock() {
        Screens.prefs().edit().putBoolean("key_showtime_fullscreen_on", true).commit();
        ShowTimeService service = Screens.startService();
        assertFalse(shown(service));
        // The flag change is dispatched to the clock view itself: FULLSCREEN is expected to show
        // it, and flags 0 to hide it again.
        service.textView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(shown(service));
        service.textView.dispatchSystemUiVisibilityChanged(0);
        assertFalse(shown(service));
    }

    @Test
    public void shakeAboveTheLevelShowsTheClockForAFewSeconds() {
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Screens.prefs().edit().putBoolean("key_showtime_shake_on", true).putString("key_showtime_shake_level", "1").commit();
        ShowTimeService service = Screens.startService();
        // At level 1, a reading of magnitude 15 leaves the clock hidden. A reading of about 21.6,
        // the square root of 144+324, shows it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 15}).build());
        assertFalse(shown(service));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 12, 18}).build());
        assertTrue(shown(service));
        // Six seconds of looper time must be enough for the timed hide to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(shown(service));
    }

    @Test
    public void notificationSwitchTogglesTheClock() {
        Screens.prefs().edit().putBoolean("key_showtime_switch_on", true).commit();
        ShowTimeService service = Screens.startService();
        assertTrue(shown(service));
        // The service runs in the foreground with a notification on the low-importance channel,
        // and the notification's tap intent is the toggle.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(ShowTimeApplication.lowImportanceChannelId, notification.getChannelId());
        Intent toggle = shadowOf(notification.contentIntent).getSavedIntent();
        // Each delivery of that same intent flips the clock; start ids 2 and 3 only differ from
        // the first start.
        service.onStartCommand(toggle, 0, 2);
        assertFalse(shown(service));
        service.onStartCommand(toggle, 0, 3);
        assertTrue(shown(service));
    }

    @Test
    public void chosenAppInFrontShowsTheClock() throws Exception {
        // A boolean preference keyed by package name marks that app as chosen.
        Screens.prefs().edit().putBoolean("key_showtime_app_list_on", true).putBoolean("com.example.mail", true).commit();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE));
        ShowTimeService service = Screens.startService();
        usage.addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The short sleep puts the event's timestamp behind the time at which the service is
        // checked.
        Thread.sleep(2);
        assertTrue(shown(service));
        usage.addEvent("com.example.game", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Thread.sleep(2);
        assertFalse(shown(service));
    }

    @Test
    public void turningOffTheLastModeStopsTheServiceButNotWhileTheClockIsOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Screens.prefs().edit().putBoolean("key_showtime_shake_on", true).commit();
        ShowTimeConfigActivity screen = Screens.open();
        screen.findPreference("key_showtime_shake_on").performClick(screen.getPreferenceScreen());
        // With the accelerometer present and shake the only mode, clicking it off is expected to
        // stop the service.
        assertNotNull(shadowOf(app).getNextStoppedService());

        Screens.prefs().edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_switch_on", true).commit();
        screen = Screens.open();
        screen.findPreference("key_showtime_switch_on").performClick(screen.getPreferenceScreen());
        // With the clock itself on, turning the switch mode off must leave the service running.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void burnInShiftMovesTheWindowEachIntervalAndBack() {
        Screens.prefs().edit().putBoolean("key_showtime_on", true).putString("key_burn_interval", "1").putString("key_burn_distance", "1").commit();
        ShowTimeService service = Screens.startService();
        int x = service.params.x, y = service.params.y;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // With interval and distance both 1, after 61 s the window's x and y shifts must sum to 5.
        // After 180 s more, it must be back at the start.
        assertEquals(5, Math.abs(service.params.x - x) + Math.abs(service.params.y - y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(x, service.params.x);
        assertEquals(y, service.params.y);
    }

    @Test
    public void appListNeedsUsageAccessThenListsLaunchableAppsToCheck() {
        ShowTimeConfigActivity screen = Screens.open();
        // Without usage access, the change is refused and the usage-access settings are opened for
        // a result.
        assertFalse(screen.onPreferenceChange(screen.findPreference("key_showtime_app_list_on"), true));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        shadowOf((UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(System.currentTimeMillis() - 1000).setLastTimeStamp(System.currentTimeMillis()).build());
        shadowOf(screen).receiveResult(settings, 0, null);
        // Once usage stats exist for a package and the settings result comes back, the same change
        // is accepted and opens the app list.
        assertTrue(screen.onPreferenceChange(screen.findPreference("key_showtime_app_list_on"), true));
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ShowTimeAppListActivity.class.getName(), list.getComponent().getClassName());

        PackageInfo hidden = new PackageInfo();
        hidden.packageName = "com.example.service";
        // This package has no launcher entry; the list is still expected to hold one row, so it
        // must be left out.
        shadowOf(app.getPackageManager()).installPackage(hidden);
        // AsyncTask work runs inline, so the list fills during setup and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShowTimeAppListActivity appList = Robolectric.buildActivity(ShowTimeAppListActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = appList.getListView();
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        listView.performItemClick(row, 0, 0);
        assertTrue(((CheckBox) row.findViewById(R.id.app_check)).isChecked());
        // Clicking row 0 checks it and stores true under that row's package name, here the app's
        // own.
        assertTrue(Screens.prefs().getBoolean(app.getPackageName(), false));
    }
}
