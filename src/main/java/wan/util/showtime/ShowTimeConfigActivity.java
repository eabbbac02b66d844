/*
 * Runs the settings screen for ShowTimeService, a service that needs permission to draw over other
 * apps and shows items such as time, date and battery. The screen loads the preference tree, keeps
 * each summary in step with SharedPreferences, and starts or stops the service as the feature
 * switches change. Edits arrive through onPreferenceChange and onPreferenceClick, which veto
 * changes that still need overlay or usage access and open system screens whose answers come back
 * through onActivityResult and onRequestPermissionsResult, keyed by fixed request codes. The store
 * version check and the network time sync run on background threads and report through Handlers
 * created on the UI thread. A launch counter stored under "RUN" paces the rating and
 * battery-optimization prompts shown from onResume.
 */
package wan.util.showtime;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShowTimeConfigActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * Set to this activity in onCreate and used as the Context for dialogs, toasts and ringtone
	 * lookups, including from inner listeners. Being public static, it can be reached from outside
	 * this class.
	 */
	public static Context activityContext;
	/**
	 * Kept static. showTimeOnPref is forced to match the stored key_showtime_on in onResume and
	 * onActivityResult, and syncPref's summary carries the last time-sync result.
	 */
	static CheckBoxPreference showTimeOnPref, syncPref, timerPref, appListPref;
	private WanAds wanAds;
	/**
	 * Launch-count pacing. The rating prompt is due when runCount is a multiple of
	 * rateCheckInterval. Offline it is pushed back by rateDeferStep, and cancelling the dialog
	 * pushes it back by rateDecrement; for example, runCount 20 offline becomes 15, so the next
	 * check fires five launches later. The battery prompt uses batteryCheckInterval the same way
	 * on SDK 23 and up.
	 */
	static int rateCheckInterval = 10;
	static int rateDeferStep = 5;
	static int rateDecrement = 5;
	static int batteryCheckInterval = 7;
	/**
	 * Shared by every method here. Most writers assign a fresh editor to prefsEditor before
	 * putting values and committing.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	ShowTimeColorPicker textColorPref;
	CheckBoxPreference rainbowPref;
	CheckBoxPreference fullscreenPref;
	CheckBoxPreference showAmPmPref;
	CheckBoxPreference shakePref, show24HourPref, textPosPref, switchPref, ssidPref, autoSyncPref;
	ListPreference gravityPref, rotationPref, fontPref, temperaturePref, datePref, shakeLevelPref, themePref, burnIntervalPref, burnDistancePref, languagePref, autoSyncIntervalPref;
	RingtonePreference timerSoundPref;
	ShowTimeProgress textPosXPref, textPosYPref;
	/**
	 * Static handle on the manual seconds adjustment, which a successful time sync resets to zero
	 * in both the preference and the widget.
	 */
	static ShowTimeProgressFloat adjustSecondPref;
	Preference emailPref, sharePref, ratePref, otherPref, memoPref, timerTimePref, reorderPref, batteryOptPref;
	/**
	 * Each pre/post entry opens a two-field dialog for the text shown before and after one display
	 * item; its summary reads pre + item label + post, using the strings held in the fields below.
	 */
	Preference prePostDatePref, prePostTimePref, prePostBatteryPref, prePostTemperaturePref, prePostPlugPref, prePostNetworkPref, prePostMemoPref, prePostTimerPref, prePostMemoryPref, prePostVolumePref;
	String memoText;
	String preDate, postDate, preTime, postTime, preBattery, postBattery, preTemperature, postTemperature, prePlug, postPlug, preNetwork, postNetwork, preMemo, postMemo, preTimer, postTimer, preMemory, postMemory, preVolume, postVolume;
	/**
	 * Option label arrays indexed by the string value of the matching ListPreference. For example,
	 * a stored value "2" shows textPositionOptions[2] as the summary.
	 */
	String[] textPositionOptions,rotationOptions,fontOptions,temperatureOptions,dateOptions,shakeOptions,themeOptions,burnIntervalOptions,burnDistanceOptions,languageOptions, autoSyncIntervalOptions;
	/**
	 * Theme chosen at creation: 0 selects the white theme and 1 the black one. The timer picker
	 * switches on the same value.
	 */
	static int themeIndex;
	/**
	 * Installed and store version codes, written by UpdateCheckThread off the UI thread and read
	 * by showUpdateDialog once the handler message arrives.
	 */
	int deviceVersionCode = 0;
	int latestVersionCode = 0;
	/**
	 * Timer length in seconds (default 600) and the wall-clock millisecond at which the running
	 * timer ends, or 0 when it is off. They are set in onCreate, by the timer toggle and by the
	 * picker.
	 */
	static int timerSeconds;
	static long timerEndMillis;
	Handler handler;
	UpdateCheckThread updateThread;
	/**
	 * Index handed to NtpSyncThread. On each failed sync it advances modulo ntpMaxIndex and is
	 * saved under "NTP", so attempts cycle through 0 to 6, and onCreate resumes from the saved
	 * value.
	 */
	int ntpIndex = 0;
	int ntpMaxIndex = 7;
	/**
	 * Launch counter mirrored from the "RUN" preference; incrementRunCount wraps it with the
	 * modulo by maxRunCount.
	 */
	int runCount = 1;
	int maxRunCount = 16777215;
	/**
	 * Last network time received; startNtpSync clears it before each query.
	 */
	Date ntpDate = null;
	/**
	 * Time of the previous unconfirmed back press. Starting at 0 makes the first press only show
	 * the toast.
	 */
	private long lastBackPressMillis = 0;
	
    /**
     * Checks the store for a newer version on a background thread: fetches the store's version
     * number, compares it with the installed versionCode, and then with UPDATE_DONE, the version
     * the user last declined. It posts what=1 only when the store version is higher than both. Any
     * exception, including a network failure, leaves what at 0, so no dialog appears. Both codes
     * are written to the outer fields before the message is sent.
     */
    class UpdateCheckThread extends Thread {
    	Handler handler;
    	
    	UpdateCheckThread(Handler handler) {
    		this.handler = handler;
    	}
    	public void run() {
        	Message msg = new Message();
    		msg.what = 0;
    		try {
    			latestVersionCode = fetchLatestVersion();
    			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
    			deviceVersionCode = pi.versionCode;
    			// Example: store 45, installed 42 and UPDATE_DONE 44 leads to the dialog. If 45
    			// had been declined (UPDATE_DONE 45), the check stays silent until 46 appears. A
    			// failed fetch returns 0, which never passes the first test.
    			if (latestVersionCode > deviceVersionCode) {
            		int updateDone = prefs.getInt("UPDATE_DONE", 0);
    				if (latestVersionCode > updateDone) {
    					msg.what = 1;
    				}
    			}
            } catch(Exception e) {
            }
        	// The message is sent even on failure. The handler on the UI thread shows the dialog
        	// only for what == 1.
        	handler.sendMessage(msg);
    	}
    }
    
	/**
	 * Opens a mail chooser addressed to the feedback address. The subject reads "[app name]
	 * subject", and the body ends with a block of package, app version, Android release, device
	 * model and screen size lines between rows of asterisks.
	 */
	private void sendFeedbackEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@developer.example", null));
		String sName = getResources().getString(R.string.str_config_etc_email_subject);
		String sMsg = getResources().getString(R.string.str_config_etc_email_message);
        String sLabel = getResources().getString(R.string.str_config_etc_email);
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        // Screen size is written height first, e.g. "Screen Size : 1920 x 1080".
        String sScreenSize = "Screen Size : " + getWindowManager().getDefaultDisplay().getHeight() + " x " + screenWidth + "\n";
        String sAppPackage = "";
        String sAppVersion = "";
        // If the package lookup fails, the package and version lines stay empty and the mail is
        // still composed.
        try {
        	PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        	sAppPackage = "Package : " + pi.packageName + "\n";
        	sAppVersion = "App Version : " + pi.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        String sAndroidVersion = "Android Version : "+ Build.VERSION.RELEASE + "\n";
        String sDeviceName = "Deivce : "+ Build.MODEL + "\n";
        
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.str_app_name) +"] " + sName);
		intent.putExtra(Intent.EXTRA_TEXT, "\n************************\n" + sMsg + sAppPackage + sAppVersion + sAndroidVersion + sDeviceName + sScreenSize + "************************\n");
		// When no app can take the chooser, the exception is swallowed and nothing is shown.
		try {
            startActivity(Intent.createChooser(intent, sLabel));
        } catch (Exception e) {
        }
	}
	
    /**
     * Shares plain text made of "[app name]", one store URL and the share message through a
     * chooser. ShowTimeService.keyguardWasShown decides whether str_config_etc_tstore_url or
     * str_config_etc_google_url is used.
     */
    private void shareApp() {
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	
    	String sStore = "";
        if (ShowTimeService.keyguardWasShown) {
        	sStore = getResources().getString(R.string.str_config_etc_tstore_url) + '\n';
        } else {
        	sStore = getResources().getString(R.string.str_config_etc_google_url) + '\n';
        }
		String sAppName = getResources().getString(R.string.str_app_name);
    	String sName = getResources().getString(R.string.str_config_etc_share_subject);
    	String sMsg = getResources().getString(R.string.str_config_etc_share_message);
        String sLabel = getResources().getString(R.string.str_config_etc_share);
        intent.putExtra(Intent.EXTRA_SUBJECT, "[" + sAppName + "] " + sName);
		intent.putExtra(Intent.EXTRA_TEXT, "[" + sAppName + "]\n" + sStore + sMsg);
		
    	try {
            startActivity(Intent.createChooser(intent, sLabel));
        } catch (Exception e) {
        }
    }
    
    /**
     * With fine location granted, reads the current Wi-Fi connection and takes the SSID only once
     * the supplicant state is COMPLETED. Without the permission, it asks for it with request code
     * 12, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkWifiSsid() {
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
        	ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 12);
        } else {
        	WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        	WifiInfo info = mWifiManager.getConnectionInfo();
        	if (info.getSupplicantState() == SupplicantState.COMPLETED) {
        		String sSsid = info.getSSID();
        		System.out.println(sSsid);
	        }
        }
    }

    /**
     * Rating prompt shown from onResume. The "later" and "done" buttons both call cancel(), so the
     * cancel listener runs for them as well as for a back press: runCount drops by rateDecrement
     * and is saved. The prompt therefore does not return on the next resume with the same count.
     * The rate button instead goes through openStoreLink, which raises the count.
     */
    public void showRateDialog() {
 		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
  		dlg.setOnCancelListener(new OnCancelListener() {
  			public void onCancel(DialogInterface dialog) {
  		   		// Example: runCount 30 becomes 25, so the next check at a multiple of 10 comes
  		   		// five launches later.
  		   		ShowTimeConfigActivity.this.runCount -= ShowTimeConfigActivity.rateDecrement;
  		   		ShowTimeConfigActivity.this.prefsEditor = ShowTimeConfigActivity.this.prefs.edit();
  		   		ShowTimeConfigActivity.this.prefsEditor.putInt("RUN", ShowTimeConfigActivity.this.runCount);
  		   		ShowTimeConfigActivity.this.prefsEditor.commit();
  			}
  		});
		dlg.setTitle(getResources().getString(R.string.str_rate_title));
		dlg.setMessage(getResources().getString(R.string.str_rate_msg));
		dlg.setNegativeButton(getResources().getString(R.string.str_rate_stars), new OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {		     
				openStoreLink(activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		    }
		});
	 	dlg.setPositiveButton(getResources().getString(R.string.str_rate_later), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
			}
		});
	 	dlg.setNeutralButton(getResources().getString(R.string.str_rate_done), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
				// Runs after cancel(), so the count has already been lowered. RATING_DONE then
				// stops onResume from showing the prompt again.
				ShowTimeConfigActivity.this.prefsEditor = ShowTimeConfigActivity.this.prefs.edit();
				ShowTimeConfigActivity.this.prefsEditor.putBoolean("RATING_DONE", true);
				ShowTimeConfigActivity.this.prefsEditor.commit();
			}
		});
	    dlg.show();
    }
	
	/**
	 * Starts a permission flow by request code. Codes 10 and 11 open the overlay-permission
	 * settings page on SDK 23 and up when permission is missing, and code 12 goes to
	 * checkWifiSsid. Only code 11 has a follow-up in onActivityResult, which applies the outcome
	 * to the main switch.
	 */
	public void requestPermissionFor(int requestCode) {
		switch(requestCode) {
			case 10:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent,requestCode);
					}
				}
			break;
			case 11:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent,requestCode);
					}
				}
			break;
			case 12:
				checkWifiSsid();
			break;
		}
	}
	
	/**
	 * Re-reads "RUN" from preferences (default 1) instead of trusting the field, adds one, wraps
	 * with maxRunCount and stores it. The first launch therefore stores 2. A stored maxRunCount -
	 * 1 wraps to 0, which is a multiple of both check intervals.
	 */
	public void incrementRunCount(Context context) {
		runCount = prefs.getInt("RUN", 1);
		runCount = (runCount+1)%maxRunCount;
		prefsEditor = prefs.edit();
		prefsEditor.putInt("RUN", runCount);
		prefsEditor.commit();	
	}

	/**
	 * Opens a store page; the URL arguments are string resource ids. When
	 * ShowTimeService.keyguardWasShown is false, it goes straight to the market URL and falls back
	 * to the google URL; otherwise it asks which store to use, and context is used only to build
	 * that dialog. Each successful start adds one to the run count.
	 */
	public void openStoreLink(final Context context, final int marketUrlId, final int googleUrlId, final int tstoreUrlId) {
		if (ShowTimeService.keyguardWasShown == false) {
        	String sUrl = getResources().getString(marketUrlId);
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        	// FLAG_ACTIVITY_NEW_TASK starts the store in its own task. If startActivity throws
        	// because nothing handles the market URL, the catch retries with the google URL, and a
        	// second failure is ignored.
        	try {
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
        		incrementRunCount(this.getBaseContext());
        	} catch (Exception e){
                String gUrl = getResources().getString(googleUrlId);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gUrl));
            	try {
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(intent);
            		incrementRunCount(this.getBaseContext());
            	} catch (Exception ex){
            	}
        	}			
        	// Returning here means the store-choice dialog is used only when keyguardWasShown is
        	// true.
        	return;
		}
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
  		dlg.setOnCancelListener(new OnCancelListener() {
  			public void onCancel(DialogInterface dialog) {
  		   		dialog.cancel();
  			}
  		});
  		dlg.setTitle(context.getResources().getString(R.string.str_select));
		// First choice: the market URL, then the google URL on failure. cancel() runs only after a
		// successful start, while the dismiss() at the end closes the dialog in every case.
		dlg.setNegativeButton(context.getResources().getString(R.string.str_google_play), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {		     
	            String sUrl = getResources().getString(marketUrlId);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
	        	try {
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(intent);
	        		dialog.cancel();
	        		incrementRunCount(getBaseContext());
	        	} catch (Exception e){
	                String gUrl = getResources().getString(googleUrlId);
	                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gUrl));
	            	try {
	            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(intent);
	            		dialog.cancel();
	            		incrementRunCount(getBaseContext());
	            	} catch (Exception ex){
	            	}
	        	}			
				dialog.dismiss();
			}
		});
		// Second choice: the tstore URL, then the market URL, then the google URL, each tried only
		// if the previous startActivity threw.
		dlg.setPositiveButton(context.getResources().getString(R.string.str_one_store), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	String sUrl = getResources().getString(tstoreUrlId);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
	        	try {
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(intent);
	        		dialog.cancel();
	        		incrementRunCount(getBaseContext());
	        	} catch (Exception e){
	        		sUrl = getResources().getString(marketUrlId);
	        		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
	            	try {
	            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(intent);
	            		dialog.cancel();
	            		incrementRunCount(getBaseContext());
	            	} catch (Exception ex){
	                    String gUrl = getResources().getString(googleUrlId);
	                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gUrl));
		            	try {
		            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            		startActivity(intent);
		            		dialog.cancel();
		            		incrementRunCount(getBaseContext());
		            	} catch (Exception exe){
		            	}
	            	}			
	        	}
				dialog.dismiss();
			}
		});
	    dlg.show();
	}
	
	/**
	 * Update prompt opened by the version-check handler. Each version is shown after a fixed
	 * "0.8." prefix, so device 42 and latest 45 read 0.8.42 and 0.8.45. "Now" opens the store and
	 * "later" only closes. "No" saves latestVersionCode as UPDATE_DONE, so UpdateCheckThread stays
	 * quiet until a higher code is published.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder dlg = null;
		// Uses the Holo light dialog theme on API 11 and up; older releases get the default
		// builder theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dlg = new AlertDialog.Builder(activityContext,AlertDialog.THEME_HOLO_LIGHT);
		} else {
			dlg = new AlertDialog.Builder(activityContext);
		}
  		dlg.setOnCancelListener(new OnCancelListener() {
  			public void onCancel(DialogInterface dialog) {
  			}
  		});
		dlg.setTitle(getResources().getString(R.string.str_update_title));
		dlg.setMessage(getResources().getString(R.string.str_update_msg) + "\n" +
				       getResources().getString(R.string.str_update_device_version) + ": 0.8." + deviceVersionCode + "\n" +
				       getResources().getString(R.string.str_update_latest_version)  + ": 0.8." + latestVersionCode);
		dlg.setNegativeButton(getResources().getString(R.string.str_update_now), new OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {		     
				openStoreLink(activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		    }
		});
	 	dlg.setPositiveButton(getResources().getString(R.string.str_update_later), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
			}
		});
	 	dlg.setNeutralButton(getResources().getString(R.string.str_update_no), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
				SharedPreferences.Editor updateEditor = prefs.edit();
				updateEditor.putInt("UPDATE_DONE", latestVersionCode);
				updateEditor.commit();
			}
		});
	    dlg.show();
	}

	/**
	 * Battery-optimization prompt, shown from onResume and from the preference entry. The settings
	 * button opens the system list of battery-optimization exemptions, and "later" only closes.
	 * "Done" stores battery_optimization_done in the default preferences, the same file prefs
	 * reads, so onResume stops asking.
	 */
	@SuppressLint("NewApi")
	public void showBatteryOptimizationDialog(final Context context) {
		AlertDialog.Builder dlg = null;
		// On SDK 23 and up the dialog is built on activityContext with the Holo light theme; below
		// that it uses the context passed in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			dlg = new AlertDialog.Builder(activityContext, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			dlg = new AlertDialog.Builder(context);
		}
  		dlg.setOnCancelListener(new OnCancelListener() {
  			public void onCancel(DialogInterface dialog) {
  			}
  		});
		dlg.setTitle(getString(R.string.str_battery_optimization_title));
		dlg.setMessage(getString(R.string.str_battery_optimization_message));
		dlg.setNegativeButton(getString(R.string.str_battery_optimization_setting), new OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {		     
		    	startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		    }
		});
	 	dlg.setPositiveButton(getString(R.string.str_rate_later), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
			}
		});
	 	dlg.setNeutralButton(getString(R.string.str_rate_done), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
		        SharedPreferences.Editor prefsEd = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		        prefsEd.putBoolean("battery_optimization_done", true);
		        prefsEd.commit();
			}
		});
	    dlg.show();
	}

	public boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = false;
		try {
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		boolean isNetworkEnabled = false;
		try {
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		// Location counts as enabled when the GPS or the network provider is on. A provider that
		// throws is treated as off.
		return isGPSEnabled || isNetworkEnabled;
	}

    /**
     * Downloads the page named by str_config_etc_google_url line by line into one string, then
     * extracts the build number from it. Any failure in the download or the parse returns 0. The
     * reader is closed in finally whether or not reading succeeded.
     */
    int fetchLatestVersion() {
    	int latestVersion = 0;
    	StringBuilder everything = new StringBuilder();
    	BufferedReader in = null;
    	try {
        	URL full = new URL(getResources().getString(R.string.str_config_etc_google_url));
        	URLConnection yc = full.openConnection();
        	in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
        	String inputLine;
        	while ((inputLine = in.readLine()) != null) {
        		everything.append(inputLine + "\n");
        	}
    	} catch (Exception ex) {
    	} finally {
    		try {
    			if (in != null) in.close();
    		} catch (Exception ex) {
    		}
    	}
    	try {
    		// The build number follows "0.8." after the "Current Version" label, up to the next tag
        	final String closeTag = "<";
    		String pattern = "Current Version";
        	String[] content = everything.toString().split(pattern);
        	pattern = "0.8.";
        	// content[1] is the text after the first "Current Version". If the label is absent,
        	// content has one element and the index throws, giving 0. Example: "...>0.8.45</div>"
        	// after the label puts startIndex just past "0.8." and endIndex at "<", so "45" is
        	// parsed to 45.
        	int startIndex = content[1].indexOf(pattern) + pattern.length();
        	int endIndex = content[1].indexOf(closeTag, startIndex);
        	latestVersion = Integer.parseInt(content[1].substring(startIndex, endIndex).trim());
    	} catch (Exception ex) {
    	}
    	return latestVersion;
    }
    
    /**
     * The Handler is created here, on the calling UI thread, so handleMessage and the dialog run
     * there while the network work stays on UpdateCheckThread.
     */
    public void startUpdateCheck() {
    	handler = new Handler() {
    		public void handleMessage(Message msg) {
    			// The dialog is shown only when the thread flagged an update.
    			if (msg.what == 1) {
    				showUpdateDialog();
    			}
    		}
    	};
		updateThread = new UpdateCheckThread(handler);
		updateThread.start();    	
    }
    
    /**
     * Starts one network time query on NtpSyncThread, passing 5000 as ntpDelay and the current
     * server index; the result comes back to ntpHandler on the UI thread. Success stores the
     * offset and shows it, and failure moves the index on for the next attempt.
     */
    public void startNtpSync() {
    	ntpDate = null;
    	final int ntpDelay = 5000;
    	Handler ntpHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			Calendar cal = Calendar.getInstance();
    			Date sysDate = cal.getTime();
    			String sNetwork = getResources().getString(R.string.str_showtime_network);
    			String sSystem = getResources().getString(R.string.str_showtime_system);
    			String sSync = getResources().getString(R.string.str_showtime_synchronization);
    			String sFail = getResources().getString(R.string.str_showtime_connction_fail);
    			if (msg.what == 0) {
	    			// what 0 carries the network Date in obj. The offset is network time minus
	    			// this device's time at the moment of handling, so a positive offset means the
	    			// device clock is behind.
	    			ShowTimeConfigActivity.this.ntpDate = (Date) msg.obj;
					long sysTime = cal.getTimeInMillis();
					// Example: 1730 ms gives remainder 730, and 730/500 = 1, so 230 is removed and
					// 500 added, giving 2000. Java remainders keep the sign, so -1730 gives
					// remainder -730 and becomes -1500, then -1000.
					long ntpOffset = ShowTimeConfigActivity.this.ntpDate.getTime() - sysTime;
					// Round the offset down to a multiple of 500 ms, then add 500 ms
					ntpOffset = ntpOffset - ((ntpOffset%1000) - (((ntpOffset%1000)/500)*500)) + 500;
	    			// The rounded offset is saved in milliseconds under key_showtime_sync_sec and
	    			// pushed into ShowTimeService.ntpOffsetMillis. The manual seconds adjustment
	    			// is zeroed so it does not add to the synced offset.
	    			ShowTimeConfigActivity.this.prefsEditor = ShowTimeConfigActivity.this.prefs.edit();
		    		ShowTimeConfigActivity.this.prefsEditor.putLong("key_showtime_sync_sec", ntpOffset);
		    		ShowTimeService.ntpOffsetMillis = ntpOffset;
		    		ShowTimeConfigActivity.this.prefsEditor.putInt("key_showtime_adjust_second", 0);
		    		ShowTimeConfigActivity.this.prefsEditor.commit();
		    		ShowTimeConfigActivity.adjustSecondPref.setValue(0);
		    		syncPref.setSummary(sNetwork + ":" + ShowTimeConfigActivity.this.ntpDate.toLocaleString() + "\n" + sSystem + ":" + sysDate.toLocaleString() + "\n" + sSync + ":" + ShowTimeConfigActivity.this.ntpDate.toLocaleString());
		    		// The toast preference defaults to true, so a missing value still shows the
		    		// toast.
		    		if (ShowTimeConfigActivity.this.prefs.getBoolean("key_showtime_sync_toast", true) == true) {
		    			Toast.makeText(getApplicationContext(), sSync + ":" + ShowTimeConfigActivity.this.ntpDate.toLocaleString(), Toast.LENGTH_LONG).show();
		    		}    			
    			} else {
    				// Failure shows the fail text beside the system time and advances the index;
    				// for example, a failure at index 6 wraps to 0. The new index is saved so the
    				// next startNtpSync, here or after a restart, tries the next one.
    				syncPref.setSummary(sNetwork + ":" + sFail + "\n" + sSystem + ":" + sysDate.toLocaleString());
    				ntpIndex = (ntpIndex + 1) % ntpMaxIndex;
		    		prefsEditor = prefs.edit();
		    		prefsEditor.putInt("NTP", ntpIndex);
		    		prefsEditor.commit();
    			}
    		}
    	};
		NtpSyncThread ntpThread = new NtpSyncThread(ntpHandler,ntpDelay,ntpIndex);
		ntpThread.start();
    }
    
    /**
     * True only when the mobile or Wi-Fi network reports connected; other network types are not
     * checked. A missing manager or any exception gives false.
     */
    public final boolean isNetworkConnected() {
        try {
            ConnectivityManager manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean mobileConnect = (mobile != null)? mobile.isConnected() : false;
                boolean wifiConnect = (wifi != null)? wifi.isConnected() : false;
                return mobileConnect || wifiConnect;
            }
        	return false;
        } catch(Exception ex) {
        	return false;
        }
    }

    /**
     * Asks the user to turn on location for the SSID option and opens the location source settings
     * on OK. There is no other button, so dismissing it does nothing further.
     */
    public void showLocationSettingsDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.str_showtime_ssid_on));
        builder.setMessage(getResources().getString(R.string.str_grant_location_permission));
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.show();
	}

	/**
	 * Handles screens started for a result: 11 overlay permission, 20 memo input, 3 usage access
	 * and 1 reorder. resultCode is checked only for the memo; the other branches read the actual
	 * permission state or the stored values instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
		if (requestCode == 11) {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    		// Denied: shows a toast, then forces key_showtime_on off in prefs and in the
	    		// checkbox so both agree. key_showtime_on defaults to true, so a missing value
	    		// counts as on here.
	    		if (!Settings.canDrawOverlays(this))
				{
					Toast.makeText(activityContext, getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
	    			if (prefs.getBoolean("key_showtime_on",true) == true) {
			    		SharedPreferences.Editor onEditor = prefs.edit();
			    		onEditor.putBoolean("key_showtime_on", false);
			    		onEditor.commit();
			    		if (showTimeOnPref.isChecked() == true) {
			    			showTimeOnPref.setChecked(false);
			    		}
	    			}
				} else {
	    			// Granted: turns key_showtime_on on if it was stored off. ShowTimeService is
	    			// started only when its appContext is null, the same test used before every
	    			// startService in this class.
	    			if (prefs.getBoolean("key_showtime_on",true) != true) {
			    		SharedPreferences.Editor onEditor = prefs.edit();
			    		onEditor.putBoolean("key_showtime_on", true);
			    		onEditor.commit();
			    		if (showTimeOnPref.isChecked() == false) {
			    			showTimeOnPref.setChecked(true);
			    		}
			    		if (ShowTimeService.appContext == null) {
			    	    	Intent aintent = new Intent(this, ShowTimeService.class);
			        		startService(aintent);
			            	ShowTimeService.setServiceActive(this,true);
			    		}
	    			}
				}
	    	}
		} else if (requestCode == 20) {
			// Only a confirmed memo is kept. The MEMO_TEXT extra from the voice input screen
			// replaces memoText, the stored memo and the summary.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				memoText = extras.getString("MEMO_TEXT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_memo", memoText);
				prefsEditor.commit();
				memoPref.setSummary(memoText);
			}
		} else if (requestCode == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Usage access is tested by asking for daily stats over the last 1,000,000 ms
				// (about 16.7 minutes), and a non-empty list counts as granted. The flag written
				// here is what onPreferenceChange checks before opening the app list.
				UsageStatsManager mUsageStatsManager = (UsageStatsManager)this.getSystemService(Context.USAGE_STATS_SERVICE);
				long endTime = System.currentTimeMillis();
				long beginTime = endTime - 1000000;
				List<UsageStats> statsUsageList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
				SharedPreferences.Editor usageEditor;
				if (statsUsageList != null && statsUsageList.size() > 0) {
		    		usageEditor = prefs.edit();
		    		usageEditor.putBoolean("key_showtime_usage_access", true);
				} else {
		    		usageEditor = prefs.edit();
		    		usageEditor.putBoolean("key_showtime_usage_access", false);
				}
				usageEditor.commit();
			}
		} else if (requestCode == 1) {
			// Date, time, second, battery
			int temp = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
			// After the reorder screen returns, each widget below is reset from its stored value,
			// so the screen shows whatever was saved while it was away. List values are index
			// strings, e.g. "2" selects dateOptions[2].
			datePref.setValueIndex(temp);
			datePref.setSummary(dateOptions[temp]);
            CheckBoxPreference timeOnPref = (CheckBoxPreference)this.findPreference("key_showtime_time_on");
            timeOnPref.setChecked(prefs.getBoolean("key_showtime_time_on", false));
            CheckBoxPreference showSecondPref = (CheckBoxPreference)this.findPreference("key_showtime_show_second");
            showSecondPref.setChecked(prefs.getBoolean("key_showtime_show_second", false));
            CheckBoxPreference showBatteryPref = (CheckBoxPreference)this.findPreference("key_showtime_show_battery");
            showBatteryPref.setChecked(prefs.getBoolean("key_showtime_show_battery", false));
			// Temperature
			temp = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
			temperaturePref.setValueIndex(temp);
			temperaturePref.setSummary(temperatureOptions[temp]);
			// Plug, network, memo, timer, memory, volume
            CheckBoxPreference plugOnPref = (CheckBoxPreference)this.findPreference("key_showtime_plug_on");
            plugOnPref.setChecked(prefs.getBoolean("key_showtime_plug_on", false));
            CheckBoxPreference networkOnPref = (CheckBoxPreference)this.findPreference("key_showtime_network_on");
            networkOnPref.setChecked(prefs.getBoolean("key_showtime_network_on", false));
            CheckBoxPreference memoOnPref = (CheckBoxPreference)this.findPreference("key_showtime_memo_on");
            memoOnPref.setChecked(prefs.getBoolean("key_showtime_memo_on", false));
            CheckBoxPreference timerOnPref = (CheckBoxPreference)this.findPreference("key_timer_on");
            timerOnPref.setChecked(prefs.getBoolean("key_timer_on", false));
            CheckBoxPreference memoryOnPref = (CheckBoxPreference)this.findPreference("key_showtime_memory_on");
            memoryOnPref.setChecked(prefs.getBoolean("key_showtime_memory_on", false));
            CheckBoxPreference volumeOnPref = (CheckBoxPreference)this.findPreference("key_showtime_volume_on");
            volumeOnPref.setChecked(prefs.getBoolean("key_showtime_volume_on", false));
		}
	}

	/**
	 * Closing takes two presses within 2000 ms: the first stores its time and shows a toast, and a
	 * second inside the window calls through. Presses at t and t+1500 close the screen, while t
	 * and t+2500 only restart the window. A negative diffMillis, from a clock set back, also
	 * restarts it.
	 */
	@Override
	public void onBackPressed() {
		final int backThreshold = 2000;
		long currentMillis = System.currentTimeMillis();
		long diffMillis = currentMillis - lastBackPressMillis;

		if ((0 <= diffMillis) && (backThreshold >= diffMillis)) {
			super.onBackPressed();
		} else {
			lastBackPressMillis = currentMillis;
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Theme and locale are applied before super.onCreate and setContentView so the inflated
    	// views pick them up. Theme values other than 0 and 1 leave the theme declared for the
    	// activity.
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	themeIndex = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
    	ShowTimeApplication.setLocale(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
    	switch(themeIndex) {
    	case 0:
            setTheme(R.style.MyWhiteTheme);
    		break;
    	case 1:
            setTheme(R.style.MyBlackTheme);
    		break;
    	}
		super.onCreate(savedInstanceState);
		
		// activityContext must be set before the code below uses it, such as the ringtone summary
		// lookup.
		activityContext = this;
        setContentView(R.layout.showtime_config);
		this.addPreferencesFromResource(R.xml.config);
		wanAds = new WanAds(this);
		
		// Each creation counts as one run, and onResume uses the new count for the prompts.
		incrementRunCount(this);
		ntpIndex = prefs.getInt("NTP", 0);
		// Main preferences
		showTimeOnPref = (CheckBoxPreference) this.findPreference("key_showtime_on");
		showTimeOnPref.setOnPreferenceChangeListener(this);
		fullscreenPref = (CheckBoxPreference) this.findPreference("key_showtime_fullscreen_on");
		fullscreenPref.setOnPreferenceChangeListener(this);
		shakePref = (CheckBoxPreference) this.findPreference("key_showtime_shake_on");
		shakePref.setOnPreferenceChangeListener(this);
		show24HourPref = (CheckBoxPreference) this.findPreference("key_showtime_show_24hour");
		show24HourPref.setOnPreferenceChangeListener(this);
		showAmPmPref = (CheckBoxPreference)this.findPreference("key_showtime_show_ampm");
		// AM/PM starts disabled while 24-hour mode is on; the key_showtime_show_24hour branch of
		// onPreferenceChange toggles it later.
		if (show24HourPref.isChecked()) {
			showAmPmPref.setEnabled(false);
		}
		timerPref = (CheckBoxPreference) this.findPreference("key_timer_on");
		timerPref.setOnPreferenceChangeListener(this);

		timerTimePref = this.findPreference("key_timer_time");
		timerTimePref.setOnPreferenceClickListener(this);
		// Timer length defaults to 600 s and is shown as HH:MM:SS. For example, 3725 s gives
		// 01:02:05 (3725/3600 = 1, 125/60 = 2, 3725 % 60 = 5).
		timerSeconds = prefs.getInt("key_timer_time_sec", 600);
		timerTimePref.setSummary(
    			String.format("%02d", (timerSeconds/3600)) + ":" +
				String.format("%02d", ((timerSeconds%3600)/60)) + ":" +
    			String.format("%02d", (timerSeconds%60)));
		
		switchPref = (CheckBoxPreference) this.findPreference("key_showtime_switch_on");
		switchPref.setOnPreferenceChangeListener(this);
		appListPref = (CheckBoxPreference) this.findPreference("key_showtime_app_list_on");
		appListPref.setOnPreferenceChangeListener(this);
		
		ssidPref = (CheckBoxPreference) this.findPreference("key_showtime_ssid_on");
		ssidPref.setOnPreferenceChangeListener(this);
		// From SDK 26 on, the SSID summary shows the location-permission text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			ssidPref.setSummary(getResources().getString(R.string.str_grant_location_permission));
		}
		
		textColorPref = (ShowTimeColorPicker) this.findPreference("key_showtime_text_color");
		ShowTimeColorPicker textOutlineColorPref = (ShowTimeColorPicker)findPreference("key_showtime_text_outline_color");  
		ShowTimeColorPicker textShadowColorPref = (ShowTimeColorPicker)findPreference("key_showtime_text_shadow_color");  
		rainbowPref = (CheckBoxPreference)this.findPreference("key_showtime_text_color_rainbow");
		rainbowPref.setOnPreferenceChangeListener(this);
		// The single text color is disabled while rainbow coloring is checked, and the rainbow
		// branch of onPreferenceChange toggles it later.
		if (rainbowPref.isChecked()) {
			textColorPref.setEnabled(false);
		}
		emailPref = this.findPreference("config_etc_email");
		emailPref.setOnPreferenceClickListener(this);
		sharePref = this.findPreference("config_etc_share");
		sharePref.setOnPreferenceClickListener(this);
		ratePref = this.findPreference("config_etc_rate");
		ratePref.setOnPreferenceClickListener(this);
		otherPref = this.findPreference("config_etc_other");
		otherPref.setOnPreferenceClickListener(this);
		autoSyncPref = (CheckBoxPreference) this.findPreference("key_auto_sync_on");
		autoSyncPref.setOnPreferenceChangeListener(this);
		gravityPref = (ListPreference)findPreference("key_showtime_text_gravity");
		rotationPref = (ListPreference)findPreference("key_showtime_text_rotation");
		fontPref = (ListPreference)findPreference("key_showtime_text_font");
		temperaturePref = (ListPreference)findPreference("key_showtime_temperature_on");
		datePref = (ListPreference)findPreference("key_showtime_date_on");
		timerSoundPref = (RingtonePreference)this.findPreference("key_timer_sound");
		languagePref = (ListPreference)findPreference("config_language_type");
		syncPref = (CheckBoxPreference) this.findPreference("key_showtime_sync_on");
		syncPref.setOnPreferenceChangeListener(this);
		// A sync that is already checked runs again at every creation.
		if (syncPref.isChecked() == true) {
			startNtpSync();
		}
		shakeLevelPref = (ListPreference)findPreference("key_showtime_shake_level");
		themePref = (ListPreference)findPreference("key_showtime_theme");
		burnIntervalPref = (ListPreference)findPreference("key_burn_interval");
		burnDistancePref = (ListPreference)findPreference("key_burn_distance");
		autoSyncIntervalPref = (ListPreference)findPreference("key_auto_sync_interval");
		gravityPref.setOnPreferenceChangeListener(this);
		rotationPref.setOnPreferenceChangeListener(this);
		fontPref.setOnPreferenceChangeListener(this);
		temperaturePref.setOnPreferenceChangeListener(this);
		datePref.setOnPreferenceChangeListener(this);
		shakeLevelPref.setOnPreferenceChangeListener(this);
		themePref.setOnPreferenceChangeListener(this);
		burnIntervalPref.setOnPreferenceChangeListener(this);
		burnDistancePref.setOnPreferenceChangeListener(this);
		timerSoundPref.setOnPreferenceChangeListener(this);
		languagePref.setOnPreferenceChangeListener(this);
		autoSyncIntervalPref.setOnPreferenceChangeListener(this);
		textPositionOptions = getResources().getStringArray(R.array.str_array_text_position_options);
		rotationOptions = getResources().getStringArray(R.array.str_array_text_rotation_options);
		fontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
		temperatureOptions = getResources().getStringArray(R.array.str_array_temperature_options);
		dateOptions = getResources().getStringArray(R.array.str_array_date_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
		burnIntervalOptions = getResources().getStringArray(R.array.str_array_burn_interval_options);
		burnDistanceOptions = getResources().getStringArray(R.array.str_array_burn_distance_options);
		languageOptions = getResources().getStringArray(R.array.str_language_type_options);
		autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);
		// Each ListPreference value is an index string into its option array, e.g. value "1" shows
		// rotationOptions[1]. Only the language summary is wrapped in a try, so an exception there
		// leaves that summary as it was.
		gravityPref.setSummary(textPositionOptions[Integer.parseInt(gravityPref.getValue())]);
		rotationPref.setSummary(rotationOptions[Integer.parseInt(rotationPref.getValue())]);
		fontPref.setSummary(fontOptions[Integer.parseInt(fontPref.getValue())]);
		temperaturePref.setSummary(temperatureOptions[Integer.parseInt(temperaturePref.getValue())]);
		datePref.setSummary(dateOptions[Integer.parseInt(datePref.getValue())]);
		shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
		themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
		burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPref.getValue())]);
		burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePref.getValue())]);
		autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPref.getValue())]);
		try {
			languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);
		} catch (Exception ex) {
		}

		// The timer sound summary is filled only when the sound is on: the title of the stored
		// URI's ringtone, or of the default ringtone when that URI gives none. Any exception
		// blanks it.
		if (prefs.getBoolean("key_timer_sound_on", false) == true) {
			String tSound = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
			try {
				Uri uri = Uri.parse(tSound);
	    		Ringtone tone = RingtoneManager.getRingtone(activityContext, uri);
	    		if (tone == null) {
	    	    	tone = RingtoneManager.getRingtone(activityContext, Settings.System.DEFAULT_RINGTONE_URI);
	    	    	timerSoundPref.setSummary(tone.getTitle(activityContext));	    			
	    		} else {
	    	    	timerSoundPref.setSummary(tone.getTitle(activityContext));
	    		}
    		} catch (Exception e){
    			timerSoundPref.setSummary("");
    		}    		
    	}
		
		memoPref = this.findPreference("key_showtime_memo");
		memoPref.setOnPreferenceClickListener(this);
		// The memo falls back to the str_showtime_memo string when nothing has been stored.
		memoText = prefs.getString("key_showtime_memo", getResources().getString(R.string.str_showtime_memo));
		memoPref.setSummary(memoText);

		// Text position adjustment
		textPosPref = (CheckBoxPreference) this.findPreference("key_showtime_text_pos_on");
		textPosPref.setOnPreferenceChangeListener(this);
		textPosXPref = (ShowTimeProgress)findPreference("key_showtime_text_pos_x");
		textPosYPref = (ShowTimeProgress)findPreference("key_showtime_text_pos_y");
		adjustSecondPref = (ShowTimeProgressFloat)findPreference("key_showtime_adjust_second");

		// Options are removed from the tree by device: the switch option below SDK 16, both shake
		// options without an accelerometer, and the battery-optimization entry below SDK 23, which
		// leaves batteryOptPref null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			PreferenceCategory category = (PreferenceCategory)findPreference("config_background_service");
			CheckBoxPreference prefSwitch = (CheckBoxPreference)this.findPreference("key_showtime_switch_on");
			category.removePreference(prefSwitch);
		}
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			PreferenceCategory category = (PreferenceCategory)findPreference("config_background_service");
	    	CheckBoxPreference prefShake = (CheckBoxPreference)this.findPreference("key_showtime_shake_on");
	    	ListPreference prefShakeLevel = (ListPreference)findPreference("key_showtime_shake_level");
			category.removePreference(prefShake);
			category.removePreference(prefShakeLevel);
		} 
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			PreferenceScreen screen = (PreferenceScreen)findPreference("key_config_top_screen");
			screen.removePreference(this.findPreference("key_battery_optimization"));
		} else {
			batteryOptPref = this.findPreference("key_battery_optimization");
			batteryOptPref.setOnPreferenceClickListener(this);
		}
		
		// Each pre/post pair is loaded with its default and shown as pre + item label + post; the
		// battery defaults, for example, give "(" + label + ")".
		prePostDatePref = this.findPreference("key_prepost_date");
		prePostDatePref.setOnPreferenceClickListener(this);
		preDate = prefs.getString("key_pre_date", "");
		postDate = prefs.getString("key_post_date", "");
		prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
		prePostTimePref = this.findPreference("key_prepost_time");
		prePostTimePref.setOnPreferenceClickListener(this);
		preTime = prefs.getString("key_pre_time", "");
		postTime = prefs.getString("key_post_time", "");
		prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
		prePostBatteryPref = this.findPreference("key_prepost_battery");
		prePostBatteryPref.setOnPreferenceClickListener(this);
		preBattery = prefs.getString("key_pre_battery", "(");
		postBattery = prefs.getString("key_post_battery", ")");
		prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
		prePostTemperaturePref = this.findPreference("key_prepost_temperature");
		prePostTemperaturePref.setOnPreferenceClickListener(this);
		preTemperature = prefs.getString("key_pre_temperature","[");
		postTemperature = prefs.getString("key_post_temperature","]");
		prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
		prePostPlugPref = this.findPreference("key_prepost_plug");
		prePostPlugPref.setOnPreferenceClickListener(this);
		prePlug = prefs.getString("key_pre_plug", "[");
		postPlug = prefs.getString("key_post_plug", "]");
		prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
		prePostNetworkPref = this.findPreference("key_prepost_network");
		prePostNetworkPref.setOnPreferenceClickListener(this);
		preNetwork = prefs.getString("key_pre_network", "(");
		postNetwork = prefs.getString("key_post_network", ")");
		prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
		prePostMemoPref = this.findPreference("key_prepost_memo");
		prePostMemoPref.setOnPreferenceClickListener(this);
		preMemo = prefs.getString("key_pre_memo", "");
		postMemo = prefs.getString("key_post_memo", "");
		prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
		prePostTimerPref = this.findPreference("key_prepost_timer");
		prePostTimerPref.setOnPreferenceClickListener(this);
		preTimer = prefs.getString("key_pre_timer", "[");
		postTimer = prefs.getString("key_post_timer", "]");
		prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
		prePostMemoryPref = this.findPreference("key_prepost_memory");
		prePostMemoryPref.setOnPreferenceClickListener(this);
		preMemory = prefs.getString("key_pre_memory", "(RAM:");
		postMemory = prefs.getString("key_post_memory", "MB)");
		prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
		prePostVolumePref = this.findPreference("key_prepost_volume");
		prePostVolumePref.setOnPreferenceClickListener(this);
		preVolume = prefs.getString("key_pre_volume", "(Vol:");
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The volume suffix default uses the music stream's maximum, so a maximum of 15 gives
		// "/15)".
		postVolume = prefs.getString("key_post_volume", "/" + maxVolume + ")");
		prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
		
		reorderPref = this.findPreference("key_showtime_reorder");
		reorderPref.setOnPreferenceClickListener(this);

		// On SDK 23 and up the overlay permission page opens at every creation while the
		// permission is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissionFor(10);		
		}
		
		// If any of the five service-backed switches is on, the screen makes sure the service
		// runs. When overlay permission is missing, only the main switch is cleared; the other
		// four keep their state.
		if (appListPref.isChecked() || showTimeOnPref.isChecked() || fullscreenPref.isChecked() || shakePref.isChecked() || switchPref.isChecked()) {
	    	// From SDK 23 on, without overlay permission, the main switch is cleared instead of
	    	// starting the service.
	    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(ShowTimeConfigActivity.this))
			{
				showTimeOnPref.setChecked(false);
			} else {
				// The service is started only when ShowTimeService.appContext is null, and
				// setServiceActive is then called with true.
				if (ShowTimeService.appContext==null) {
		        	Intent aintent = new Intent(ShowTimeConfigActivity.this, ShowTimeService.class);
		    		startService(aintent);
		        	ShowTimeService.setServiceActive(this,true);
				}
			}
    	}
		
		// The store version check runs when ShowTimeService.userPresent is set, or when
		// keyguardWasShown is false and a mobile or Wi-Fi connection is up.
		if ((ShowTimeService.userPresent) || ((ShowTimeService.keyguardWasShown == false) && (isNetworkConnected() == true))) {
			startUpdateCheck();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors from ad teardown are ignored, after super.onDestroy has already run.
		try {
			if (wanAds != null) {
				wanAds.destroyAd();
			}
		} catch (Exception e){
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the ad with the activity; onResume resumes it.
		wanAds.pauseAd();
	}

	/**
	 * Returning true lets the new value be saved and false vetoes it, so each branch's return
	 * decides whether the checkbox or list actually changes. Any key not matched below is vetoed.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		// Main preferences
		if (preference.getKey().equals("key_showtime_on") || preference.getKey().equals("key_showtime_switch_on") || preference.getKey().equals("key_showtime_app_list_on")) {
			// Turning on requests overlay permission first, but the check that follows still sees
			// it missing, so the change is vetoed. onActivityResult code 11 then turns on only
			// key_showtime_on once the user grants permission, so the other two switches need
			// another tap.
			if ((Boolean)newValue) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissionFor(11);
				}
		    	// Without overlay permission, returning false vetoes the checkbox change, so it
		    	// stays off until permission is granted.
		    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(ShowTimeConfigActivity.this))
				{
		    		return false;
				}
				if (ShowTimeService.appContext==null) {
		        	Intent aintent = new Intent(ShowTimeConfigActivity.this, ShowTimeService.class);
		    		startService(aintent);
		        	ShowTimeService.setServiceActive(ShowTimeConfigActivity.this,true);
				}
				
				// From SDK 21 the app list needs usage access. Without the stored flag, the usage
				// access settings open with code 3, a toast explains, and the change is vetoed,
				// although the service was already started above. With access, the app list screen
				// opens with code 2 and the switch turns on.
				if (preference.getKey().equals("key_showtime_app_list_on")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (prefs.getBoolean("key_showtime_usage_access", false) == false) {
			            	startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 3);
							Toast.makeText(activityContext, getResources().getString(R.string.str_showtime_usage_stats), Toast.LENGTH_LONG).show();
							return false;
						}
					}
					Intent intent = new Intent(ShowTimeConfigActivity.this, ShowTimeAppListActivity.class);
			    	startActivityForResult(intent, 2);
				}
			} else {
				// The listener runs before the new value is saved, so prefs still hold the old
				// state of the key being changed. That is why it is excused when it is the key
				// being turned off. The service is stopped only when no other feature that needs
				// it, the main clock included, remains on.
				if ((prefs.getBoolean("key_showtime_shake_on",false) == false) && (prefs.getBoolean("key_showtime_fullscreen_on",false) == false) && ((prefs.getBoolean("key_showtime_switch_on",false) == false)||(preference.getKey().equals("key_showtime_switch_on")==true)) && ((prefs.getBoolean("key_showtime_app_list_on",false) == false)||(preference.getKey().equals("key_showtime_app_list_on")==true)) && ((prefs.getBoolean("key_showtime_on",true) == false)||(preference.getKey().equals("key_showtime_on")==true))){
			        // Reached only when every other service-backed switch is off.
			        Intent aintent = new Intent(this, ShowTimeService.class);
			        stopService(aintent);
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_ssid_on")) {
			if ((Boolean)newValue) {
				// From SDK 27, enabling SSID asks for fine location (code 12) and offers the
				// location settings when both location providers are off. The change is accepted
				// either way, and a refusal later unchecks it in onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					requestPermissionFor(12);
					if (isLocationEnabled() == false) {
						showLocationSettingsDialog();
					}
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_sync_on")) {
			// Turning sync on starts a query at once, and the handler fills in the offset and
			// summary when the answer comes.
			if ((Boolean)newValue) {
				startNtpSync();
			} else {
	    		prefsEditor = prefs.edit();
	    		// Turning sync off stores a zero offset, resets the running clock's offset and
	    		// clears the summary.
	    		prefsEditor.putLong("key_showtime_sync_sec", 0);
	    		prefsEditor.commit();
	    		ShowTimeService.ntpOffsetMillis = 0;
	    		syncPref.setSummary("");
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_show_24hour")) {
			if ((Boolean)newValue) {
				showAmPmPref.setEnabled(false);
			} else {
				showAmPmPref.setEnabled(true);
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_text_pos_on")) {
			// Toggling the position adjustment either way resets both fine offsets to 0.
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);
			return true;
		} else if (preference.getKey().equals("key_showtime_shake_on")) {
			// Shake uses the same overlay veto as the main switch but neither requests the
			// permission nor calls setServiceActive.
			if ((Boolean)newValue) {
		    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(ShowTimeConfigActivity.this))
				{
		    		return false;
				}
				if (ShowTimeService.appContext==null) {
		        	Intent aintent = new Intent(this, ShowTimeService.class);
		    		startService(aintent);
				}
		        return true;
			} else {
				// Here the key being turned off is shake itself, and its stored value is still the
				// old true, so the main clock's switch takes its place in the check.
				if ((prefs.getBoolean("key_showtime_on",true) == false) && (prefs.getBoolean("key_showtime_fullscreen_on",false) == false) && (prefs.getBoolean("key_showtime_switch_on",false) == false) && (prefs.getBoolean("key_showtime_app_list_on",false) == false)) {
			        // Reached only when the main, fullscreen, switch and app-list options are all
			        // stored off.
			        Intent aintent = new Intent(this, ShowTimeService.class);
			        stopService(aintent);
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_fullscreen_on")) {
			// Fullscreen follows the same pattern as shake: veto without overlay permission,
			// otherwise start the service if needed.
			if ((Boolean)newValue) {
		    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(ShowTimeConfigActivity.this))
				{
		    		return false;
				}
				if (ShowTimeService.appContext==null) {
		        	Intent aintent = new Intent(this, ShowTimeService.class);
		    		startService(aintent);
				}
		        return true;
			} else {
				// The same stop test as shake's, with fullscreen itself left out and shake checked
				// in its place.
				if ((prefs.getBoolean("key_showtime_shake_on",false) == false) && (prefs.getBoolean("key_showtime_on",true) == false) && (prefs.getBoolean("key_showtime_switch_on",false) == false) && (prefs.getBoolean("key_showtime_app_list_on",false) == false)) {
			        Intent aintent = new Intent(this, ShowTimeService.class);
			        stopService(aintent);
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_text_gravity")) {
			// Changing the text gravity also zeroes the fine X/Y offsets.
			int index = Integer.parseInt(newValue.toString());
			gravityPref.setSummary(textPositionOptions[index]);
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_rotation")) {
			int index = Integer.parseInt(newValue.toString());
			rotationPref.setSummary(rotationOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_font")) {
			int index = Integer.parseInt(newValue.toString());
			fontPref.setSummary(fontOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_temperature_on")) {
			int index = Integer.parseInt(newValue.toString());
			temperaturePref.setSummary(temperatureOptions[index]);
			// Only a non-zero choice is saved under key_showtime_temperature_prev, so choosing 0
			// leaves the last non-zero value stored there.
			if (index > 0) {
	    		prefsEditor = prefs.edit();
	    		prefsEditor.putString("key_showtime_temperature_prev", newValue.toString());
	    		prefsEditor.commit();				
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_date_on")) {
			int index = Integer.parseInt(newValue.toString());
			datePref.setSummary(dateOptions[index]);
			// Same as temperature: only a non-zero date choice is saved under
			// key_showtime_date_prev.
			if (index > 0) {
	    		prefsEditor = prefs.edit();
	    		prefsEditor.putString("key_showtime_date_prev", newValue.toString());
	    		prefsEditor.commit();				
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_shake_level")) {
			int index = Integer.parseInt(newValue.toString());
			shakeLevelPref.setSummary(shakeOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_theme")) {
			// Reselecting the same theme does nothing. Otherwise the summary is updated, the
			// activity is recreated so onCreate applies the new theme, and ShowTimeService is
			// stopped and started again.
			int oldIndex = Integer.parseInt(themePref.getValue());
			int newIndex = Integer.parseInt(newValue.toString());
    		if (oldIndex != newIndex) {
    			themePref.setSummary(themeOptions[newIndex]);
                recreate();
                stopService(new Intent(this, ShowTimeService.class));
                startService(new Intent(this, ShowTimeService.class));                        
            }
			return true;
		} else if (preference.getKey().equals("key_showtime_text_color_rainbow")) {
			if ((Boolean)newValue) {
				textColorPref.setEnabled(false);
			} else {
				textColorPref.setEnabled(true);
			}
			return true;
		} else if (preference.getKey().equals("key_timer_on")) {
			if ((Boolean)newValue) {
				// Starting the timer sets its end time from the stored length plus 500 ms; 600 s
				// started at T ends at T + 600500. Stopping sets the end to 0.
				timerSeconds = prefs.getInt("key_timer_time_sec", 600);
				timerEndMillis = System.currentTimeMillis() + (timerSeconds * 1000) + 500L;
			} else {
				timerEndMillis = 0;
			}
			return true;
		} else if (preference.getKey().equals("key_timer_sound")) {
	    	try {
	    		// The summary takes the new ringtone's title. If that URI gives no ringtone, the
	    		// stored sound and then the default ringtone are tried, and any exception leaves
	    		// the summary empty.
	    		Ringtone tone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
	    		if (tone == null) {
		    		String tSound = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
		    		Uri uri = Uri.parse(tSound);
		    		tone = RingtoneManager.getRingtone(activityContext, uri);
		    		if (tone == null) {
		    	    	tone = RingtoneManager.getRingtone(activityContext, Settings.System.DEFAULT_RINGTONE_URI);
		    	    	timerSoundPref.setSummary(tone.getTitle(activityContext));
		    		} else {
		    	    	timerSoundPref.setSummary(tone.getTitle(activityContext));
		    		}
	    		} else {
	    			timerSoundPref.setSummary(tone.getTitle(activityContext));
	    		}
    		} catch (Exception e){
    			timerSoundPref.setSummary("");
    		}    		
			return true;
		} else if (preference.getKey().equals("key_burn_interval")) {
			int index = Integer.parseInt(newValue.toString());
			burnIntervalPref.setSummary(burnIntervalOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_burn_distance")) {
			int index = Integer.parseInt(newValue.toString());
			burnDistancePref.setSummary(burnDistanceOptions[index]);
			return true;
		} else if (preference.getKey().equals("config_language_type")) {
			// A language change applies the locale, restarts ShowTimeService and recreates the
			// screen so the new strings appear.
			int index = Integer.parseInt(newValue.toString());
			languagePref.setSummary(languageOptions[index]);
			ShowTimeApplication.setLocale(this, index);
            stopService(new Intent(this, ShowTimeService.class));
            startService(new Intent(this, ShowTimeService.class));                        
			recreate();
			return true;
		} else if (preference.getKey().equals("key_auto_sync_on")) {
			// Auto sync is accepted with no further action here.
			return true;
		} else if (preference.getKey().equals("key_auto_sync_interval")) {
			int index = Integer.parseInt(newValue.toString());
			autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[index]);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Routes taps on action entries by key: mail, share, store links, memo input, the timer
	 * picker, the pre/post text dialogs, reorder and battery optimization. Unknown keys return
	 * false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("config_etc_email")) {
			sendFeedbackEmail();
			return true;
		} else if (preference.getKey().equals("config_etc_share")) {
			shareApp();
			return true;
		} else if (preference.getKey().equals("config_etc_rate")) {
			// Rate and other apps use the same store flow with different sets of URL resources.
			openStoreLink(ShowTimeConfigActivity.activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			return true;
		} else if (preference.getKey().equals("config_etc_other")) {
			openStoreLink(ShowTimeConfigActivity.activityContext, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
			return true;
		} else if (preference.getKey().equals("key_showtime_memo")) {
	    	// The voice input screen receives the default memo label and the current memo, and its
	    	// answer comes back as code 20.
	    	Intent intent = new Intent(activityContext, ShowTimeVoiceInputActivity.class);
	    	intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_showtime_memo));
	    	intent.putExtra("MEMO_EDIT", memoText);
	    	startActivityForResult(intent, 20);
			return true;
		} else if (preference.getKey().equals("key_timer_time")) {
			// The picker is created while the sample theme matching themeIndex is set, and the
			// activity theme is switched back right after show().
			switch(themeIndex) {
			case 0:
				setTheme(R.style.SampleTheme_Light);
				break;
			case 1:
				setTheme(R.style.SampleTheme);
				break;
			}
		    // The picker starts at the current length split into hours, minutes and seconds.
		    // Confirming stores the new total under key_timer_time_sec and shows it as HH:MM:SS;
		    // for example, 1:30:15 gives 5415 s.
		    TimerPickerDialog dialog = new TimerPickerDialog(this, new TimerPickerDialog.OnTimerSetListener(){
				@Override
				public void onTimerSet(ShowTimeTimePicker view, int hour, int minute, int second) {
					timerSeconds = hour*3600+minute*60+second;
					timerTimePref.setSummary(String.format("%02d", hour) + ":" +
							String.format("%02d",minute) + ":" +
							String.format("%02d",second));
		    		prefsEditor = prefs.edit();
		    		prefsEditor.putInt("key_timer_time_sec", timerSeconds);
		    		prefsEditor.commit();
				}
		    }, timerSeconds/3600, (timerSeconds%3600)/60, timerSeconds%60, true);
		    dialog.show();
			switch(themeIndex) {
			case 0:
	            setTheme(R.style.MyWhiteTheme);
	    		break;
			case 1:
	            setTheme(R.style.MyBlackTheme);
	    		break;
			default:
				return false;
			}
			return false;
		} else if (preference.getKey().equals("key_prepost_date")) {
			// Each pre/post dialog opens with the current texts. On confirm the pair is saved,
			// kept in the fields for the next dialog and shown in the summary.
			AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate){
				@Override
				public boolean onConfirm(String preText, String postText) {
					preDate = preText;
					postDate = postText;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_date", preDate);
					prefsEditor.putString("key_post_date", postDate);
					prefsEditor.commit();
					prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
					return true;
				}
			};
		    dlg.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_time")) {
			AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime){
				@Override
				public boolean onConfirm(String preText, String postText) {
					preTime = preText;
					postTime = postText;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_time", preTime);
					prefsEditor.putString("key_post_time", postTime);
					prefsEditor.commit();
					prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
					return true;
				}
			};
		    dlg.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_battery")) {
			AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_battery, preBattery, postBattery){
				@Override
				public boolean onConfirm(String preText, String postText) {
					preBattery = preText;
					postBattery = postText;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_battery", preBattery);
					prefsEditor.putString("key_post_battery", postBattery);
					prefsEditor.commit();
					prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
					return true;
				}
			};
		    dlg.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_temperature")) {
			AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature){
				@Override
				public boolean onConfirm(String preText,String postText) {
					preTemperature = preText;
					postTemperature = postText;
					prefs.edit();
					prefsEditor.putString("key_pre_temperature", preTemperature);
					prefsEditor.putString("key_post_temperature", postTemperature);
					prefsEditor.commit();
					prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
					return true;
				}
			};
		    dlg.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_plug")) {
			AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_plug, prePlug, postPlug){
				@Override
				public boolean onConfirm(String preText, String postText) {
					prePlug = preText;
					postPlug = postText;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_plug", prePlug);
					prefsEditor.putString("key_post_plug", postPlug);
					prefsEditor.commit();
					prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
					return true;
				}
			};
		    dlg.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_network")) {
			AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_network, preNetwork, postNetwork){
					@Override
					public boolean onConfirm(String preText, String postText) {
						preNetwork = preText;
						postNetwork = postText;
						prefsEditor = prefs.edit();
						prefsEditor.putString("key_pre_network", preNetwork);
						prefsEditor.putString("key_post_network", postNetwork);
						prefsEditor.commit();
						prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
						return true;
					}
				};
			    dlg.show();
			    return false;
			} else if (preference.getKey().equals("key_prepost_memo")) {
				AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_memo, preMemo, postMemo){
					@Override
					public boolean onConfirm(String preText, String postText) {
						preMemo = preText;
						postMemo = postText;
						prefsEditor = prefs.edit();
						prefsEditor.putString("key_pre_memo", preMemo);
						prefsEditor.putString("key_post_memo", postMemo);
						prefsEditor.commit();
						prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
						return true;
					}
				};
			    dlg.show();
				return false;
			} else if (preference.getKey().equals("key_prepost_timer")) {
				AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_timer, preTimer, postTimer){
					@Override
					public boolean onConfirm(String preText, String postText) {
						preTimer = preText;
						postTimer = postText;
						prefsEditor = prefs.edit();
						prefsEditor.putString("key_pre_timer", preTimer);
						prefsEditor.putString("key_post_timer", postTimer);
						prefsEditor.commit();
						prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
						return true;
					}
				};
			    dlg.show();
				return false;
			} else if (preference.getKey().equals("key_prepost_memory")) {
				AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_memory, preMemory, postMemory){
					@Override
					public boolean onConfirm(String preText, String postText) {
						preMemory = preText;
						postMemory = postText;
						prefsEditor = prefs.edit();
						prefsEditor.putString("key_pre_memory", preMemory);
						prefsEditor.putString("key_post_memory", postMemory);
						prefsEditor.commit();
						prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
						return true;
					}
				};
			    dlg.show();
				return false;
			} else if (preference.getKey().equals("key_prepost_volume")) {
				AlertDialog.Builder dlg = new TwoFieldInputDialog(activityContext, R.string.str_prepost_symbol, R.string.str_prepost_volume, preVolume, postVolume){
					@Override
					public boolean onConfirm(String preText, String postText) {
						preVolume = preText;
						postVolume = postText;
						prefsEditor = prefs.edit();
						prefsEditor.putString("key_pre_volume", preVolume);
						prefsEditor.putString("key_post_volume", postVolume);
						prefsEditor.commit();
						prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
						return true;
					}
				};
			    dlg.show();
				return false;
			} else if (preference.getKey().equals("key_showtime_reorder")) {
				// The reorder screen returns with code 1, after which onActivityResult reloads the
				// affected widgets.
				Intent intent = new Intent(this, ShowTimeDragListActivity.class);
				startActivityForResult(intent, 1);
				return true;
			} else if (preference.getKey().equals("key_battery_optimization")) {
				// Exceptions from building or showing the dialog are ignored.
				try {
					showBatteryOptimizationDialog(activityContext);
				} catch (Exception ex) {
				}
				return true;
			} else {
				return false;
			}
	}
	
	/**
	 * When a nested PreferenceScreen opens in its own dialog, that window gets a new drawable made
	 * from this window's background, so nested pages share the activity's background. The result
	 * is false whatever the superclass returned.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		if (preference!=null) {
			if (preference instanceof PreferenceScreen) {
				if (((PreferenceScreen)preference).getDialog() != null) {
					((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
		}
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only grantResults[0] is checked here. Any outcome other than a granted code 12,
	    // including replies to other codes and a cancelled request with no results, turns the
	    // SSID option off.
	    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (requestCode == 12)) {
			// Even with the permission granted, location turned off still leads to the settings
			// prompt.
			if (isLocationEnabled() == false) {
				showLocationSettingsDialog();
			}
			return;
	    } else {
    		// A refusal is saved and the checkbox unticked so the stored value and the screen
    		// agree.
    		SharedPreferences.Editor pEd = prefs.edit();
    		pEd.putBoolean("key_showtime_ssid_on", false);
    		pEd.commit();
    		ssidPref.setChecked(false);
	    }
	    // For each denied permission, if no rationale is to be shown for fine location, as after
	    // the user chose not to be asked again, the app's details page in system settings opens
	    // with a toast asking for the permission. Otherwise nothing more is done.
	    for (int i = 0; i < permissions.length; i++) {
	    	String permission = permissions[i];
	    	if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
	    	    boolean permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(ShowTimeConfigActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
	    	    if (!permissionRationale) {
	    	    	Intent intent = new Intent();
	    	    	intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    	    	Uri uri = Uri.fromParts("package", "wan.util.showtime", null);
	    	    	intent.setData(uri);
	    	    	startActivity(intent);
	    	    	Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_grant_location_permission), Toast.LENGTH_LONG).show();
	    	    } else {
	    	        if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
	    	        }
	    	    }
	    	}
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		wanAds.resumeAd();
		// The main checkbox is made to match the stored key_showtime_on (default true), which the
		// permission handling may have changed while the screen was away.
		if (prefs.getBoolean("key_showtime_on", true)) {
			if (showTimeOnPref.isChecked() == false) {
				showTimeOnPref.setChecked(true);
			}
		} else {
			if (showTimeOnPref.isChecked() == true) {
				showTimeOnPref.setChecked(false);
			}
		}
		
        // Rate check: at a multiple of rateCheckInterval with a network, the prompt appears unless
        // RATING_DONE is set. Offline, the count is lowered by rateDeferStep and saved, so 40
        // becomes 35.
        if (runCount%rateCheckInterval == 0) {
    		if (isNetworkConnected() == true) {
                if (!prefs.getBoolean("RATING_DONE", false)) {
                	showRateDialog();
                }		
    		} else {
	            runCount -= rateDeferStep;
	    		prefsEditor = prefs.edit();
	    		prefsEditor.putInt("RUN", runCount);
	    		prefsEditor.commit();	
    		}
        }
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	
	        // On SDK 23 and up, the battery prompt comes at each multiple of batteryCheckInterval,
	        // such as runs 7, 14 and 21, until battery_optimization_done is stored.
	        if (runCount%batteryCheckInterval == 0) {
	            if (!prefs.getBoolean("battery_optimization_done", false)) {
	            	try {
	            		showBatteryOptimizationDialog(activityContext);
	            	} catch (Exception ex) {
	            	}
	            }
	        }
        }
	}
}
