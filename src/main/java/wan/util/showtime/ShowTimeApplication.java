/*
 * Creates two notification channels at process start and keeps their ids and the notification
 * manager in static fields. It also provides a static setLocale helper that turns a saved language
 * index into a Locale. That Locale is applied to the JVM default and to the resources of both the
 * given context and its application context.
 */
package wan.util.showtime;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class ShowTimeApplication extends Application {
    static String lowImportanceChannelId;
    static String minImportanceChannelId;
    static NotificationManager notificationManager;

    public static void setLocale(Context context, int type) {
        String systemLocale = Resources.getSystem().getConfiguration().locale.toString();
        // The index maps straight into this array. For example, type 1 gives "en" and type 3 gives
        // "zh_CN", which is split into Locale("zh", "CN"). An index outside 0 to 17 throws
        // ArrayIndexOutOfBoundsException.
        String[] languageType = {" ", "en", "ko", "zh_CN", "zh_TW", "ja", "de", "es", "fr", "it", "pl", "pt", "vi", "tr", "ru", "ar", "th", "in"};

        // index 0 follows the system locale
        languageType[0] = systemLocale;

        // For index 0 the system locale string is used, so a value such as "en_US" is also split
        // at the underscore into language and country.
        Locale locale = languageType[type].contains("_") ? new Locale(languageType[type].split("_")[0], languageType[type].split("_")[1]) : new Locale(languageType[type]);
        Locale.setDefault(locale);

        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        // The application context has its own Resources, so it is updated separately. Otherwise
        // strings loaded through it would keep the old locale.
        Configuration config2 = context.getApplicationContext().getResources().getConfiguration();
        config2.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config2, context.getApplicationContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each channel has its own id, so both channels are created.
        lowImportanceChannelId = getString(R.string.str_app_name);
        // The " min" suffix keeps this id distinct from the low-importance one. Each channel's
        // visible name equals its id.
        minImportanceChannelId = getString(R.string.str_app_name) + " min";
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel API exists only on Android O and later. On older versions the ids are still
        // stored, but no channel is created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel lowImportanceChannel = new NotificationChannel(lowImportanceChannelId, lowImportanceChannelId, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(lowImportanceChannel);

            NotificationChannel minImportanceChannel = new NotificationChannel(minImportanceChannelId, minImportanceChannelId, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(minImportanceChannel);
        }
    }
}
