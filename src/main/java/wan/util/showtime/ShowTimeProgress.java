package wan.util.showtime;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ShowTimeProgress extends Preference {
    public ShowTimeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        persistInt(value);
    }
}
