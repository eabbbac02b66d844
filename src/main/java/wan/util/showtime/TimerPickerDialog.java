package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;

public class TimerPickerDialog extends AlertDialog {
    public interface OnTimerSetListener {
        void onTimerSet(ShowTimeTimePicker view, int hour, int minute, int second);
    }

    public TimerPickerDialog(Context context, OnTimerSetListener listener, int hour, int minute, int second, boolean is24Hour) {
        super(context);
    }
}
