/*
 * Builds a horizontal row of three NumberPicker wheels split by colon labels, read and written as
 * hour, minute and second. setTime and the getters reach the wheels directly, with no state of
 * their own.
 */
package wan.util.showtime;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/** Three wheels for a duration: hour 0-23, minute and second 0-59. */
public class ShowTimeTimePicker extends LinearLayout {
    /**
     * Pads each wheel value to two digits, so 5 shows as 05.
     */
    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public ShowTimeTimePicker(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // The order of the addView calls sets the on-screen order: hour, colon, minute, colon,
        // second.
        hourPicker = addPicker(23);
        addSeparator();
        minutePicker = addPicker(59);
        addSeparator();
        secondPicker = addPicker(59);
    }

    private NumberPicker addPicker(int maxValue) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setFormatter(TWO_DIGITS);
        addView(picker);
        return picker;
    }

    private void addSeparator() {
        TextView separator = new TextView(getContext());
        separator.setText(":");
        addView(separator);
    }

    /**
     * Values go straight to NumberPicker.setValue with no range check here.
     */
    public void setTime(int hour, int minute, int second) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
    }

    public int getHour() {
        return hourPicker.getValue();
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }
}
