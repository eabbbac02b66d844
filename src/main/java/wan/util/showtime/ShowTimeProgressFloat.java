package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;

public class ShowTimeProgressFloat extends ShowTimeProgress {
    public ShowTimeProgressFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
