package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that keeps an ARGB color; a click opens ColorPickerDialog, and every color the
 * dialog reports (each drag, OK, or the old color on Cancel) is stored and shown as #AARRGGBB.
 */
public class ShowTimeColorPicker extends Preference implements ColorPickerDialog.ColorSelectionListener {
	private int color;

	public ShowTimeColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The XML default is a string such as "#FFFFFFFF", which TypedArray.getInteger refuses.
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// This goes through onColorSelected so the summary is set from the start. The persisted
		// value falls back to the field, which is 0 until a color is set.
		onColorSelected(restoreValue ? getPersistedInt(color) : (Integer) defaultValue);
	}

	@Override
	protected void onClick() {
		// The dialog opens on the stored color.
		ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color);
		dialog.setTitle(getTitle());
		dialog.setAlphaSliderVisible(true);
		dialog.setOnColorSelectionListener(this);
		dialog.show();
	}

	@Override
	public void onColorSelected(int color) {
		this.color = color;
		persistInt(color);
		// %08X prints the int's two's-complement bits, so opaque blue, -16776961, shows as
		// #FF0000FF.
		setSummary(String.format("#%08X", color));
	}
}
