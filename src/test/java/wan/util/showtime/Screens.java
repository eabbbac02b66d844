package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Opens the app's parts as the system does, for the tests. */
final class Screens {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The settings screen, opened by a user who granted "draw over other apps". */
    static ShowTimeConfigActivity open() {
        // Static fields can carry over from an earlier test, and a leftover sync offset would
        // shift the clock's text.
        ShowTimeService.appContext = null;
        ShowTimeService.ntpOffsetMillis = 0;
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
    }

    /** Runs the service that was asked for last, or a new one. */
    static ShowTimeService startService() {
        // Takes the intent the screen started. Tests that open no screen get a plain intent for
        // the service instead.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), ShowTimeService.class);
        }
        return Robolectric.buildService(ShowTimeService.class, intent).create().startCommand(0, 1).get();
    }
}
