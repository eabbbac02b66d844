package wan.util.showtime;

import android.app.Activity;

public class ShowTimeVoiceInputActivity extends Activity {
}
