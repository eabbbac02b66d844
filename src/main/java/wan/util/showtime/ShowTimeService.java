/*
 * Keeps an overlay window showing the composed clock text and refreshes it about once a second.
 * onCreate reads preferences, adds the non-touchable overlay, registers the battery and screen
 * receiver, and makes the first refresh. refreshDisplay brings the shake sensor and notification
 * in line with preferences, runs due jobs, decides visibility, composes and styles the text, then
 * schedules message 0 for the next second. Battery values arrive through the receiver and shake
 * times through the accelerometer. The shown time adds the stored network offset to the local
 * clock.
 */
package wan.util.showtime;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the clock in a window over every other app and redraws it about once a second.
 */
public class ShowTimeService extends Service implements SensorEventListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
	 */
	static Context appContext;
	static boolean keyguardWasShown;
	static boolean userPresent;
	/** Network time minus local time, in milliseconds. */
	static long ntpOffsetMillis;
	static final String ACTION_TOGGLE = "wan.util.showtime.TOGGLE";
	static final int NOTIFICATION_ID = 1;
	static final long SHAKE_SHOW_MILLIS = 5000;
	/**
	 * Thresholds in multiples of g. The preference "key_showtime_shake_level" picks one; its
	 * default "1" means 2.0 g.
	 */
	static final float[] shakeLevels = {1.5f, 2.0f, 2.7f};
	/**
	 * The nine positions in reading order, indexed by "key_showtime_text_gravity". Its default "2"
	 * is top right.
	 */
	static final int[] gravities = {
			Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
			Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT
	};
	static final Typeface[] fonts = {Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE, Typeface.DEFAULT_BOLD};
	/**
	 * Index 0 holds 0 seconds, which turns the burn-in shift off.
	 */
	static final int[] burnIntervalSeconds = {0, 60, 300, 600, 1800};
	static final int[] burnDistances = {2, 5, 10, 20};
	static final int[] autoSyncHours = {1, 6, 12, 24};

	SharedPreferences prefs;
	WindowManager windowManager;
	WindowManager.LayoutParams params;
	ShowTimeTextView textView;
	ServiceHandler handler;
	SensorManager sensorManager;
	boolean shakeListening = false;
	/**
	 * Level is a percentage, temperature is in tenths of a degree Celsius as BatteryManager
	 * reports it, and plugged is its plug-type bit value.
	 */
	int batteryLevel, batteryTemperature, batteryPlugged;
	boolean fullscreenApp = false;
	boolean switchShown = true;
	boolean notificationSwitch;
	/**
	 * Starts one show period in the past, so elapsedRealtime − shakeMillis is already at least
	 * 5000 and a shake check cannot show the clock before any shake.
	 */
	long shakeMillis = -SHAKE_SHOW_MILLIS;
	/**
	 * Start of the next usage-events query; each query moves it up to its own end time.
	 */
	long usageQueryMillis;
	String foregroundPackage = "";
	float hue = 0;
	long timerRungMillis = 0;
	Date shownDate;
	/**
	 * Starting at 0 makes the first refresh with auto sync on begin a sync at once.
	 */
	long nextAutoSyncMillis = 0;
	/**
	 * Index into NtpSyncThread.servers, persisted under "NTP" and advanced after each failed sync.
	 */
	int ntpIndex;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// Scales to a percentage: level 45 with scale 50 gives 90.
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				keyguardWasShown = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				userPresent = false;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				userPresent = true;
			}
		}
	};

	/** Stores whether the clock should come back after a reboot; the boot receiver reads it. */
	static void setServiceActive(Context context, boolean active) {
		// commit writes synchronously, so the flag is stored before this returns.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("key_showtime_restart_on", active);
		editor.commit();
	}

	/** Whether the item of this index (an index of OrderListAdapter.itemKeys) is on. */
	static boolean isItemOn(SharedPreferences prefs, int item) {
		// Items 0 and 5 are string-valued choices where "0" means off. All other items are
		// booleans, and only item 1 defaults to on.
		if (item == 0 || item == 5) {
			return !prefs.getString(OrderListAdapter.itemKeys[item], "0").equals("0");
		}
		return prefs.getBoolean(OrderListAdapter.itemKeys[item], item == 1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With false, the XML defaults are applied only if they have never been applied before, so
		// user settings are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.config, false);
		ShowTimeApplication.setLocale(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		if (prefs.getBoolean("key_showtime_sync_on", false)) {
			// When sync is off, the static offset is left as it is.
			ntpOffsetMillis = prefs.getLong("key_showtime_sync_sec", 0);
		}
		ntpIndex = prefs.getInt("NTP", 0);
		// The first foreground-app lookup covers the last hour of usage events.
		usageQueryMillis = System.currentTimeMillis() - 3600000;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		textView = new ShowTimeTextView(this);
		textView.setPadding(8, 4, 8, 4);
		// When a full-screen app hides the status bar, this flag can bring the clock up through
		// the fullscreen option.
		textView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				fullscreenApp = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
				refreshDisplay();
			}
		});
		// Not focusable and not touchable, so key and touch input pass through to the app
		// underneath.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(textView, params);

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Mirrors the preference so refreshDisplay can tell when it changes and rebuild the
		// notification.
		notificationSwitch = prefs.getBoolean("key_showtime_switch_on", false);
		startForeground(NOTIFICATION_ID, buildNotification());
		// The handler must exist before refreshDisplay, which removes and posts its messages.
		handler = new ServiceHandler(this);
		refreshDisplay();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification's toggle intent flips switchShown. This only matters while
		// "key_showtime_switch_on" is set.
		if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
			switchShown = !switchShown;
			refreshDisplay();
		}
		// START_STICKY asks the system to recreate the service after it is killed. The intent may
		// then be null, which the check above allows for.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending ticks are dropped first, so no refresh runs after the view has been removed.
		handler.removeMessages(0);
		sensorManager.unregisterListener(this);
		unregisterReceiver(receiver);
		windowManager.removeView(textView);
		appContext = null;
		setServiceActive(this, false);
	}

	Notification buildNotification() {
		// With the switch on, the notification uses the low-importance channel and tapping it
		// toggles the clock. Otherwise it uses the min-importance channel with no action.
		Notification.Builder builder = new Notification.Builder(this, notificationSwitch ? ShowTimeApplication.lowImportanceChannelId : ShowTimeApplication.minImportanceChannelId)
				.setSmallIcon(android.R.drawable.ic_menu_recent_history)
				.setContentTitle(getString(R.string.str_app_name))
				.setOngoing(true);
		if (notificationSwitch) {
			Intent toggle = new Intent(this, ShowTimeService.class).setAction(ACTION_TOGGLE);
			builder.setContentText(getString(R.string.str_notification_switch))
					.setContentIntent(PendingIntent.getService(this, 0, toggle, PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The magnitude of the acceleration in g. A phone at rest reads about 1, so only a clear
		// jolt crosses a 1.5–2.7 threshold.
		float force = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (force > shakeLevels[Integer.parseInt(prefs.getString("key_showtime_shake_level", "1"))]) {
			shakeMillis = SystemClock.elapsedRealtime();
			refreshDisplay();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** The package of the app in front, from the usage events since the last look. */
	String findForegroundPackage(long now) {
		UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
		// Only the events since the last query are read, and the last MOVE_TO_FOREGROUND among
		// them wins. With no new events, the previous package is returned.
		UsageEvents events = usageStatsManager.queryEvents(usageQueryMillis, now);
		UsageEvents.Event event = new UsageEvents.Event();
		while (events != null && events.getNextEvent(event)) {
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				foregroundPackage = event.getPackageName();
			}
		}
		usageQueryMillis = now;
		return foregroundPackage;
	}

	boolean isClockShown(long now) {
		// Any one enabled condition shows the clock. In the app-list case, the foreground package
		// name itself is looked up as a boolean preference key.
		return prefs.getBoolean("key_showtime_on", true)
				|| (prefs.getBoolean("key_showtime_fullscreen_on", false) && fullscreenApp)
				|| (prefs.getBoolean("key_showtime_shake_on", false) && SystemClock.elapsedRealtime() - shakeMillis < SHAKE_SHOW_MILLIS)
				|| (prefs.getBoolean("key_showtime_switch_on", false) && switchShown)
				|| (prefs.getBoolean("key_showtime_app_list_on", false) && prefs.getBoolean(findForegroundPackage(now), false));
	}

	String itemText(int item, long now) {
		switch (item) {
			case 0:
				// The date pattern is picked from the resource array by the index stored in
				// "key_showtime_date_on". Item 0 is on only when that index is not "0".
				String pattern = getResources().getStringArray(R.array.str_array_date_options)[Integer.parseInt(prefs.getString("key_showtime_date_on", "0"))];
				return prefs.getString("key_pre_date", "") + new SimpleDateFormat(pattern).format(shownDate) + prefs.getString("key_post_date", "");
			case 2:
				String second = prefs.getBoolean("key_showtime_show_second", false) ? ":ss" : "";
				// 24-hour mode wins over the AM/PM flag. For example, 24-hour with seconds gives
				// "HH:mm:ss", and 12-hour with AM/PM gives "a h:mm".
				String format = prefs.getBoolean("key_showtime_show_24hour", false) ? "HH:mm" + second
						: (prefs.getBoolean("key_showtime_show_ampm", false) ? "a h:mm" + second : "h:mm" + second);
				return prefs.getString("key_pre_time", "") + new SimpleDateFormat(format).format(shownDate) + prefs.getString("key_post_time", "");
			case 4:
				return prefs.getString("key_pre_battery", "(") + batteryLevel + "%" + prefs.getString("key_post_battery", ")");
			case 5:
				boolean celsius = prefs.getString("key_showtime_temperature_on", "1").equals("1");
				// The raw value is tenths of a degree Celsius. 300 shows as 30.0°C, or as 300 × 9
				// / 50 + 32 = 86.0°F.
				String temperature = celsius ? String.format("%.1f°C", batteryTemperature / 10f) : String.format("%.1f°F", batteryTemperature * 9 / 50f + 32);
				return prefs.getString("key_pre_temperature", "[") + temperature + prefs.getString("key_post_temperature", "]");
			case 6:
				// Maps the plug bit to an array index. 0 gives 0, 1 gives 1, 2 gives 2, and 4
				// gives 3.
				int plug = (batteryPlugged == 0) ? 0 : Integer.numberOfTrailingZeros(batteryPlugged) + 1;
				return prefs.getString("key_pre_plug", "[") + getResources().getStringArray(R.array.str_array_plug_options)[plug] + prefs.getString("key_post_plug", "]");
			case 8:
				NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				String network = (info != null && info.isConnected()) ? info.getTypeName() : "-";
				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && prefs.getBoolean("key_showtime_ssid_on", false)) {
					// The quotation marks around the SSID are removed before it is shown.
					network += " " + ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
				}
				return prefs.getString("key_pre_network", "(") + network + prefs.getString("key_post_network", ")");
			case 10:
				return prefs.getString("key_pre_memo", "") + prefs.getString("key_showtime_memo", getString(R.string.str_showtime_memo)) + prefs.getString("key_post_memo", "");
			case 12:
				// Seconds left until the timer ends, never below 0. For example, 3725 s shows as
				// 01:02:05.
				long left = Math.max(0, ShowTimeConfigActivity.timerEndMillis - now) / 1000;
				return prefs.getString("key_pre_timer", "[") + String.format("%02d:%02d:%02d", left / 3600, (left % 3600) / 60, left % 60) + prefs.getString("key_post_timer", "]");
			case 13:
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
				// availMem is in bytes; dividing by 1048576 gives whole megabytes.
				return prefs.getString("key_pre_memory", "(RAM:") + (memoryInfo.availMem / 1048576) + prefs.getString("key_post_memory", "MB)");
			case 14:
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				// The default suffix includes the music stream's maximum volume, for example
				// "/15)".
				return prefs.getString("key_pre_volume", "(Vol:") + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
						+ prefs.getString("key_post_volume", "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ")");
			default:
				// Every other item index (1, 3, 7, 9, 11) becomes a line break between the text
				// items.
				return "\n";
		}
	}

	String composeText(long now) {
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < OrderListAdapter.itemKeys.length; row++) {
			// Row n shows the item stored under "key_order_item" + n. Without a stored order, row
			// n shows item n.
			int item = prefs.getInt("key_order_item" + row, row);
			if (isItemOn(prefs, item)) {
				text.append(itemText(item, now));
			}
		}
		return text.toString();
	}

	void applyLook() {
		if (prefs.getBoolean("key_showtime_text_color_rainbow", false)) {
			// Each refresh moves the hue 15°, so the colors cycle every 24 refreshes.
			hue = (hue + 15) % 360;
			textView.setTextColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
		} else {
			textView.setTextColor(prefs.getInt("key_showtime_text_color", Color.WHITE));
		}
		textView.outlineColor = prefs.getInt("key_showtime_text_outline_color", Color.BLACK);
		textView.setShadowLayer(4, 2, 2, prefs.getInt("key_showtime_text_shadow_color", Color.TRANSPARENT));
		textView.setTypeface(fonts[Integer.parseInt(prefs.getString("key_showtime_text_font", "0"))]);
		// The stored choice counts quarter turns: "1" gives 90 degrees.
		textView.rotation = 90 * Integer.parseInt(prefs.getString("key_showtime_text_rotation", "0"));
		params.gravity = gravities[Integer.parseInt(prefs.getString("key_showtime_text_gravity", "2"))];
		params.x = 0;
		params.y = 0;
		if (prefs.getBoolean("key_showtime_text_pos_on", false)) {
			params.x = prefs.getInt("key_showtime_text_pos_x", 0);
			params.y = prefs.getInt("key_showtime_text_pos_y", 0);
		}
		// Burn-in shift: each interval the window takes the next corner of a square and comes back.
		int interval = burnIntervalSeconds[Integer.parseInt(prefs.getString("key_burn_interval", "0"))];
		if (interval > 0) {
			int distance = burnDistances[Integer.parseInt(prefs.getString("key_burn_distance", "1"))];
			// Each interval advances the step. 0 leaves the position, 1 shifts right, 2 shifts
			// right and down, 3 shifts down, then it repeats. With 60 s this is one corner a
			// minute.
			long step = (SystemClock.elapsedRealtime() / (interval * 1000L)) % 4;
			params.x += (step == 1 || step == 2) ? distance : 0;
			params.y += (step >= 2) ? distance : 0;
		}
	}

	/** Runs the timer's end sound and the automatic sync when they are due. */
	void runDueJobs(long now) {
		// timerRungMillis remembers which end time already rang, so the sound plays once per end
		// time. A new end time rings again.
		if (prefs.getBoolean("key_timer_on", false) && ShowTimeConfigActivity.timerEndMillis != 0
				&& now >= ShowTimeConfigActivity.timerEndMillis && timerRungMillis != ShowTimeConfigActivity.timerEndMillis) {
			timerRungMillis = ShowTimeConfigActivity.timerEndMillis;
			if (prefs.getBoolean("key_timer_sound_on", false)) {
				Ringtone tone = RingtoneManager.getRingtone(this, Uri.parse(prefs.getString("key_timer_sound", "content://settings/system/notification_sound")));
				if (tone != null) {
					tone.play();
				}
			}
		}
		long elapsed = SystemClock.elapsedRealtime();
		if (prefs.getBoolean("key_auto_sync_on", false) && elapsed >= nextAutoSyncMillis) {
			// The next time is set before the thread starts, so a failed sync waits a full
			// interval too. Choice "0" means one hour, 3600000 ms.
			nextAutoSyncMillis = elapsed + autoSyncHours[Integer.parseInt(prefs.getString("key_auto_sync_interval", "0"))] * 3600000L;
			new NtpSyncThread(new Handler() {
				public void handleMessage(Message msg) {
					SharedPreferences.Editor editor = prefs.edit();
					if (msg.what == 0) {
						// The network time minus the local time when the reply is handled.
						long ntpOffset = ((Date) msg.obj).getTime() - System.currentTimeMillis();
						// Rounded the same way as the settings screen does.
						ntpOffset = ntpOffset - ((ntpOffset%1000) - (((ntpOffset%1000)/500)*500)) + 500;
						ntpOffsetMillis = ntpOffset;
						editor.putLong("key_showtime_sync_sec", ntpOffset);
						// A new sync replaces the offset, so the manual adjustment is reset to 0.
						editor.putInt("key_showtime_adjust_second", 0);
					} else {
						// On failure, the next sync tries the next server, wrapping after the last
						// one.
						ntpIndex = (ntpIndex + 1) % NtpSyncThread.servers.length;
						editor.putInt("NTP", ntpIndex);
					}
					editor.commit();
				}
			}, 5000, ntpIndex).start();
		}
	}

	/** Recomposes and redraws the clock, then asks for the next tick at the next full second. */
	public void refreshDisplay() {
		// Drops any pending tick, so calls from the toggle, a shake or a UI change do not stack
		// extra ticks.
		handler.removeMessages(0);
		long now = System.currentTimeMillis();
		boolean shakeOn = prefs.getBoolean("key_showtime_shake_on", false);
		if (shakeOn != shakeListening) {
			shakeListening = shakeOn;
			if (shakeOn) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			} else {
				sensorManager.unregisterListener(this);
			}
		}
		if (prefs.getBoolean("key_showtime_switch_on", false) != notificationSwitch) {
			notificationSwitch = !notificationSwitch;
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		runDueJobs(now);
		// The adjustment is counted in tenths of a second: 5 adds 500 ms.
		shownDate = new Date(now + ntpOffsetMillis + prefs.getInt("key_showtime_adjust_second", 0) * 100L);
		if (isClockShown(now)) {
			textView.setText(composeText(now));
			applyLook();
			textView.setVisibility(View.VISIBLE);
			windowManager.updateViewLayout(textView, params);
		} else {
			textView.setVisibility(View.GONE);
		}
		// Aims the next tick at the next full shown second. A shown time of x.300 gives a delay of
		// 700 ms.
		handler.sendEmptyMessageDelayed(0, 1000 - (shownDate.getTime() % 1000));
	}
}
