/*
 * Lists the installed apps that have a launch intent and lets the user tick each one, saving a
 * boolean keyed by package name in the default shared preferences. onCreate applies the saved
 * theme and language, then starts AppLoadTask. That task builds the filtered list and its adapter
 * off the UI thread and attaches the adapter when done, with a progress dialog covering the wait.
 * Taps look up appList by position, and appList is the same list given to the adapter, so row
 * positions match.
 */
package wan.util.showtime;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ShowTimeAppListActivity extends ListActivity {
    private PackageManager packageManager = null;
    private List<ApplicationInfo> appList = null;
    private AppListAdapter adapter = null;
    SharedPreferences preferences;
    WanAds ads;

    /**
     * Keeps only packages for which the package manager returns a launch intent, in their original
     * order. An exception for one package is printed and that package is skipped, so the loop
     * still finishes.
     */
    private List<ApplicationInfo> filterLaunchableApps(List<ApplicationInfo> appInfoList) {
        final List<ApplicationInfo> filterInfoList = new ArrayList<>();
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
                if (intent != null) {
                    filterInfoList.add(appInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filterInfoList;
    }

    @Override
    public void onCreate(Bundle bundle) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int theme;

        // Both preferences are stored as strings and parsed here. A value that is not numeric
        // throws NumberFormatException.
        theme = Integer.parseInt(preferences.getString("key_showtime_theme", "0"));
        ShowTimeApplication.setLocale(this, Integer.parseInt(preferences.getString("config_language_type", "0")));

        // Theme values other than 0 or 1 leave the manifest theme in place. setTheme must run
        // before super.onCreate and setContentView so the layout inflates with the chosen style.
        switch (theme) {
            case 0:
                setTheme(R.style.MyWhiteTheme);
                break;
            case 1:
                setTheme(R.style.MyBlackTheme);
                break;
        }

        super.onCreate(bundle);
        setContentView(R.layout.showtime_app_list);
        ads = new WanAds(this);
        packageManager = getPackageManager();
        // appList and adapter stay null until the task finishes, and no adapter is set before
        // then.
        new AppLoadTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (ads != null) {
                ads.destroyAd();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        ApplicationInfo applicationInfo = appList.get(position);

        final SharedPreferences.Editor editor = preferences.edit();
        final CheckBox enabled = view.findViewById(R.id.app_check);

        // The new state comes from the row's checkbox as currently shown, not from the stored
        // preference. commit writes synchronously before the method returns.
        boolean checked = !enabled.isChecked();
        enabled.setChecked(checked);

        editor.putBoolean(applicationInfo.packageName, checked);
        editor.commit();
    }

    private class AppLoadTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a worker thread, so the package scan and the adapter construction do not
            // block the UI.
            appList = filterLaunchableApps(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            adapter = new AppListAdapter(ShowTimeAppListActivity.this, R.layout.showtime_app_item, appList);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so attaching the adapter here is allowed. The
            // dialog shown in onPreExecute is dismissed at the same point.
            setListAdapter(adapter);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ShowTimeAppListActivity.this, null, "");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
