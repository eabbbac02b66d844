package wan.util.showtime;

import android.content.Context;
import android.widget.LinearLayout;

public class ShowTimeTimePicker extends LinearLayout {
    public ShowTimeTimePicker(Context context) {
        super(context);
    }
}
