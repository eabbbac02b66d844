/*
 * Keeps an int preference between min and max in interval steps. It mirrors the value on a
 * SeekBar, whose progress counts steps from min, and in a text with the units appended. setValue
 * is the one write path: it clamps, persists, and updates the bar and text once onBindView has
 * found them. The bar (only on user moves) and the repeating − and + buttons all go through it.
 * formatValue is what ShowTimeProgressFloat overrides to show tenths.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int slider preference: min, max, interval and units come from the XML; the "-" and "+"
 * buttons step by the interval and repeat while held.
 */
public class ShowTimeProgress extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final int min;
    private final int max;
    private final int interval;
    private final String units;
    private int value;
    private SeekBar seekBar;
    private TextView valueText;

    public ShowTimeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShowTimeProgress);
        // If an attribute is missing, max is 100, min is 0 and interval is 1.
        max = a.getInt(R.styleable.ShowTimeProgress_android_max, 100);
        min = a.getInt(R.styleable.ShowTimeProgress_min, 0);
        interval = a.getInt(R.styleable.ShowTimeProgress_interval, 1);
        units = a.getString(R.styleable.ShowTimeProgress_units);
        a.recycle();
        setLayoutResource(R.layout.showtime_progress);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Without a persisted value, the current field (0 at first) is the fallback.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        valueText = (TextView) view.findViewById(R.id.progress_value);
        seekBar = (SeekBar) view.findViewById(R.id.progress_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // For example, min 10, max 100 and interval 5 give 18 steps on the bar.
        seekBar.setMax((max - min) / interval);
        showValue();
        // A press steps once, then again after 400 ms and every 100 ms while held.
        view.findViewById(R.id.progress_minus).setOnTouchListener(
                new RepeatTouchListener(400, 100, new View.OnClickListener() {
                    public void onClick(View v) {
                        setValue(value - interval);
                    }
                }));
        view.findViewById(R.id.progress_plus).setOnTouchListener(
                new RepeatTouchListener(400, 100, new View.OnClickListener() {
                    public void onClick(View v) {
                        setValue(value + interval);
                    }
                }));
    }

    /** Stores the value, kept within min..max, and moves the bar when it is shown. */
    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        persistInt(this.value);
        // seekBar and valueText stay null until onBindView, so a value set earlier is only stored
        // and is shown at bind time.
        if (seekBar != null) {
            showValue();
        }
    }

    private void showValue() {
        // Integer division: with min 10 and interval 5, a value of 37 puts the bar at step 5, the
        // same position as 35.
        seekBar.setProgress((value - min) / interval);
        valueText.setText(formatValue(value) + units);
    }

    /** The value as the text shows it, without units. */
    String formatValue(int value) {
        return String.valueOf(value);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by showValue is ignored here. Otherwise each setProgress would call
        // setValue again and snap the value to a step.
        if (fromUser) {
            setValue(min + progress * interval);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
