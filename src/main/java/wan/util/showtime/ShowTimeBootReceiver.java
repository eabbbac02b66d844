/*
 * Starts ShowTimeService after device boot when either the restart or the show-time preference is
 * on, provided the overlay permission is held. If the permission is missing on Android M and
 * later, a toast is shown and the service is not started.
 */
package wan.util.showtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class ShowTimeBootReceiver extends BroadcastReceiver {

    public ShowTimeBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean restartOn = pref.getBoolean("key_showtime_restart_on", true);
            boolean showTimeOn = pref.getBoolean("key_showtime_on", true);

            // Either flag is enough to start the service. Both default to true when they have
            // never been saved, so a fresh install starts it.
            if(restartOn || showTimeOn) {
                boolean checkPermission = false;

                // Before Android M the overlay permission is granted at install, so it is treated
                // as held.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(Settings.canDrawOverlays(context)) {
                        checkPermission = true;
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
                    }
                } else {
                    checkPermission = true;
                }

                if(checkPermission) {
                    // On Android O and later, startForegroundService is used so the start is
                    // allowed from the background. The service must then call startForeground
                    // within the platform time limit.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent i = new Intent(context, ShowTimeService.class);
                        context.startForegroundService(i);
                    } else {
                        Intent i = new Intent(context, ShowTimeService.class);
                        context.startService(i);
                    }
                }
            }
        }
    }
}
