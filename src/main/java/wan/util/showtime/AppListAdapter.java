package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists installed apps, with each row's check state read from default preferences keyed by the
 * package name.
 */
public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {

    /**
     * 정보를 담고 있는 객체의 목록
     */
    private List<ApplicationInfo> apps = null;

    /**
     * 패키지 관리자
     */
    private PackageManager pm;

    /**
     * 현재 컨텍스트
     */
    private Context context;

    SharedPreferences prefs;

    /* 생성자 */
    public AppListAdapter(Context context, int textViewResourceId, List<ApplicationInfo> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.apps = objects;

        pm = context.getPackageManager();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 이 메소드는 아답터에 포함된 항목을 얻어서 리턴한다.
     *
     * @return  int   리스트 항목의 개수
     */
    public int getCount() {
        return (apps != null) ? apps.size() : 0;
    }

    /**
     * 이 메소드는 해당 위치의 정보를 리턴한다.
     *
     * @param   position  얻고자 하는 정보의 위치
     * @return  Object    해당 위치의 정보
     */
    public ApplicationInfo getItem(int position) {
        // Throws IndexOutOfBoundsException when position is outside the list; null only when no
        // list was given.
        return (apps != null) ? apps.get(position) : null;
    }

    /**
     * 이 메소드는 해당 위치의 항목의 ID를 얻어서 리턴한다.
     *
     * @param   position  얻고자 하는 정보의 위치
     * @return  long      해당 위치의 항목 ID
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * 이 메소드는 해당 위치의 항목을 표시할 뷰를 만들어 리턴한다.
     *
     * @param   position     항목의 위치값
     * @param   convertView  재활용될 뷰 객체
     * @param   parent       부모 뷰
     * @return  View         항목의 각 부분의 정보를 담고 있는 뷰 객체
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        /*
         * convertView 객체는 재활용되는 View 객체이다.
         * 즉 리스트의 스크롤이 발생할 때 밖으로 밀려나거나 안쪽으로 들어오는 view가 이 객체이다.
         */

        View itemView = convertView;

        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params from the row's root are not applied.
            itemView = inflater.inflate(R.layout.showtime_app_item, null);
        }

        ApplicationInfo app = apps.get(position);

        if (app != null) {

            ImageView appIcon = itemView.findViewById(R.id.app_icon);
            TextView  appName = itemView.findViewById(R.id.app_name);
            TextView  appPackage = itemView.findViewById(R.id.app_package);
            CheckBox  appCheck = itemView.findViewById(R.id.app_check);

            appIcon.setImageDrawable(app.loadIcon(pm));
            appIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            appName.setText(app.loadLabel(pm));
            appPackage.setText(app.packageName);
            // An app with no stored preference shows as unchecked.
            appCheck.setChecked(prefs.getBoolean(app.packageName,false));
        }

        return itemView;
    }

}
