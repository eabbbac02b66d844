package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;

/** The int slider whose stored value counts tenths of a second: 5 shows as "0.5". */
public class ShowTimeProgressFloat extends ShowTimeProgress {
    public ShowTimeProgressFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    String formatValue(int value) {
        // A float division keeps the tenth: 15 gives "1.5", and 10 gives "1.0".
        return String.valueOf(value / 10f);
    }
}
