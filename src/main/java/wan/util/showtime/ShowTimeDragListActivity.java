package wan.util.showtime;

import android.app.Activity;

public class ShowTimeDragListActivity extends Activity {
}
