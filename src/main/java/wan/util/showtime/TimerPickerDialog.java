package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Picks a timer duration; OK reports the hour, minute and second to the listener. */
public class TimerPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * The listener also receives the picker that held the values.
     */
    public interface OnTimerSetListener {
        void onTimerSet(ShowTimeTimePicker view, int hour, int minute, int second);
    }

    private final OnTimerSetListener listener;
    private final ShowTimeTimePicker picker;

    /** is24Hour is part of the caller's call; a duration always counts hours 0-23. */
    public TimerPickerDialog(Context context, OnTimerSetListener listener, int hour, int minute, int second, boolean is24Hour) {
        super(context);
        this.listener = listener;
        setTitle(R.string.str_timer_time);
        picker = new ShowTimeTimePicker(getContext());
        // The picker gets its start values before it becomes the dialog's view.
        picker.setTime(hour, minute, second);
        setView(picker);
        // Only OK is routed to onClick. Cancel has no listener and just dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * This is only reached from the OK button, so which is not checked.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus commits a number typed into a wheel before it is read.
        picker.clearFocus();
        listener.onTimerSet(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
    }
}
