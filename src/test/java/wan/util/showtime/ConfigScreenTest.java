/*
 * Exercises the settings screen's jobs one per test. Each test calls the screen's click and change
 * handlers directly, then reads the results from Robolectric shadows: the latest alert dialog, the
 * next started activity, requested permissions and toasts. Helpers idle, dialog, title and started
 * wrap those shadow lookups. setUp clears three static fields of ShowTimeService before each test,
 * because statics carry over between tests in one process. The rate and update-check tests set two
 * of them.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's own jobs: prefix/suffix dialog, links, prompts, back, SSID, theme, language, update check. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = Screens.prefs();

    @Before
    public void setUp() {
        ShowTimeService.keyguardWasShown = false;
        ShowTimeService.userPresent = false;
        ShowTimeService.appContext = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    CharSequence title() {
        return shadowOf(dialog()).getTitle();
    }

    Intent started() {
        // Each call takes one intent off the started-activity queue, so consecutive calls see
        // launches in the order they happened.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void prefixSuffixDialogStoresBothTextsAndSummary() {
        ShowTimeConfigActivity screen = Screens.open();
        screen.onPreferenceClick(screen.findPreference("key_prepost_battery"));
        // Children 0 and 2 of the dialog's view are taken as the two text fields; the checks rely
        // on that layout.
        ViewGroup row = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) row.getChildAt(0)).setText("<");
        ((EditText) row.getChildAt(2)).setText(">");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("<", prefs.getString("key_pre_battery", null));
        assertEquals(">", prefs.getString("key_post_battery", null));
        // The summary wraps the label in the two texts: "<" + "Battery" + ">" gives "<Battery>".
        assertEquals("<Battery>", screen.findPreference("key_prepost_battery").getSummary().toString());
        assertFalse(dialog().isShowing());

        // An input that onConfirm refuses keeps the dialog open.
        new TwoFieldInputDialog(screen, R.string.str_prepost_symbol, R.string.str_prepost_date, "", "") {
            // Refusing every input tests the path where confirmation is rejected.
            public boolean onConfirm(String firstText, String secondText) {
                return false;
            }
        }.show().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With onConfirm false, the dialog must still be showing after the looper has run the
        // click.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void mailShareRateAndOtherStartTheirIntents() {
        ShowTimeConfigActivity screen = Screens.open();
        screen.onPreferenceClick(screen.findPreference("config_etc_email"));
        // Mail comes wrapped: the started intent carries a SENDTO intent with a mailto URI as its
        // EXTRA_INTENT.
        Intent inner = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, inner.getAction());
        assertEquals("mailto", inner.getData().getScheme());
        screen.onPreferenceClick(screen.findPreference("config_etc_share"));
        // Share starts a chooser around a SEND intent whose text includes the store page URL from
        // resources.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        String google = screen.getString(R.string.str_config_etc_google_url);
        assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT).contains(google));

        screen.onPreferenceClick(screen.findPreference("config_etc_rate"));
        // Rate and other-apps each start an intent whose data is their market URL from resources.
        assertEquals(screen.getString(R.string.str_config_etc_market_url), started().getDataString());
        screen.onPreferenceClick(screen.findPreference("config_etc_other"));
        assertEquals(screen.getString(R.string.str_config_etc_market_other_url), started().getDataString());

        // No store app for market: the Google page opens in a browser.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "web";
        browser.activityInfo.name = "web.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(google)), browser);
        screen.onPreferenceClick(screen.findPreference("config_etc_rate"));
        assertEquals(google, started().getDataString());

        // After a locked keyguard the user picks the store.
        ShowTimeService.keyguardWasShown = true;
        // With keyguardWasShown set, rate shows a selection dialog instead of starting anything;
        // its positive and negative buttons name the two stores.
        screen.onPreferenceClick(screen.findPreference("config_etc_rate"));
        assertEquals(screen.getString(R.string.str_select), title());
        assertEquals("One Store", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Google Play", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void ratePromptAndBatteryPromptFollowRunCount() {
        // RUN 9 with RATING_DONE true shows no dialog. The same count with RATING_DONE false
        // brings the rate prompt. RUN 6 brings the battery-optimisation prompt.
        prefs.edit().putInt("RUN", 9).putBoolean("RATING_DONE", true).commit();
        Screens.open();
        assertNull(dialog());
        prefs.edit().putInt("RUN", 9).putBoolean("RATING_DONE", false).commit();
        ShowTimeConfigActivity screen = Screens.open();
        assertEquals(screen.getString(R.string.str_rate_title), title());
        prefs.edit().putInt("RUN", 6).commit();
        screen = Screens.open();
        assertEquals(screen.getString(R.string.str_battery_optimization_title), title());
    }

    @Test
    public void backTwiceCloses() {
        ShowTimeConfigActivity screen = Screens.open();
        // The first back press only toasts and leaves the screen open; the second, with no looper
        // time passing, finishes it.
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ssidLocationPermissionFlow() {
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Both providers are off, so the screen finds location disabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShowTimeConfigActivity screen = Screens.open();
        screen.ssidPref.setChecked(true);
        // setChecked followed by onPreferenceChange acts like a user turning SSID on; the screen
        // is expected to request fine location.
        screen.onPreferenceChange(screen.ssidPref, true);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(perms, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Location is off: the location dialog comes with the request.
        AlertDialog first = dialog();
        assertEquals(screen.getString(R.string.str_showtime_ssid_on), title());
        // A cancelled request brings no results.
        screen.onRequestPermissionsResult(12, new String[0], new int[0]);
        // Empty permission and result arrays must leave SSID unchecked.
        assertFalse(screen.ssidPref.isChecked());
        screen.ssidPref.setChecked(true);
        // On denial, both the stored value and the check box go off.
        screen.onRequestPermissionsResult(12, perms, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("key_showtime_ssid_on", true));
        assertFalse(screen.ssidPref.isChecked());

        screen.onRequestPermissionsResult(12, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granted while location is still off: a new location dialog is expected, distinct from
        // the first one.
        assertNotSame(first, dialog());
        assertEquals(screen.getString(R.string.str_showtime_ssid_on), title());
    }

    @Test
    public void themeRecreatesAndLanguageSwitchesBothResources() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ShowTimeConfigActivity> controller = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup();
        ShowTimeConfigActivity screen = controller.get();
        screen.onPreferenceChange(screen.themePref, "1");
        idle();
        // After a recreate, controller.get returns the new instance, so assertNotSame proves the
        // theme change recreated the activity.
        assertNotSame(screen, controller.get());

        screen = controller.get();
        screen.onPreferenceChange(screen.languagePref, "2");
        // Language value 2 must switch both the activity's and the application's resources to
        // Korean.
        assertEquals("ko", screen.getResources().getConfiguration().locale.getLanguage());
        assertEquals("ko", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void updateCheckWithoutNewerBuildShowsNoDialog() throws Exception {
        ShowTimeConfigActivity screen = Screens.open();
        ShowTimeService.userPresent = true;
        screen.startUpdateCheck();
        // join waits for the check's background thread, and idle then runs anything it posted to
        // the main thread, before the no-dialog check.
        screen.updateThread.join();
        idle();
        assertNull(dialog());
    }
}
