package wan.util.showtime;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ShowTimeColorPicker extends Preference {
    public ShowTimeColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
