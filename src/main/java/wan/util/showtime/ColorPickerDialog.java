/*
 * Shows a color picker dialog with two swatches: the old panel keeps the color the dialog opened
 * with, and the new panel follows the picker as it changes. Construction inflates the layout and
 * wires every listener, so all views exist before any callback can arrive. The selection listener
 * hears each live change; OK then reports the new color only when it differs from the old one,
 * while Cancel reports the old color back. Both colors are saved to and restored from the instance
 * state.
 */
package wan.util.showtime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog implements ShowTimeColorPickerView.ColorChangeListener, View.OnClickListener {

	private ShowTimeColorPickerView colorPicker;
    private ShowTimeColorPickerPanelView oldColorPanel;
	private ShowTimeColorPickerPanelView newColorPanel;
	private Button okButton;
	private Button cancelButton;

	private ColorSelectionListener listener;


	public interface ColorSelectionListener {
		public abstract void onColorSelected(int color);
	}

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);

		setupWindow(initialColor);
	}

	/**
	 * 다이얼로그의 외관을 설정한다.
	 */
	private void setupWindow(int color) {
		getWindow().setFormat(PixelFormat.RGBA_8888);

		this.initContent(color);
	}


	/**
	 * Every view field is assigned only here, during construction; the old panel gets the initial
	 * color before the picker is set to it, so both swatches start from the same value.
	 */
	private void initContent(final int initialColor) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.showtime_color_picker, null);
		setContentView(view);

		colorPicker = view.findViewById(R.id.color_picker_view);
		oldColorPanel = view.findViewById(R.id.old_color_panel);
        newColorPanel = view.findViewById(R.id.new_color_panel);

        okButton = view.findViewById(R.id.buttonOK);
        cancelButton = view.findViewById(R.id.buttonCancel);

		((LinearLayout)oldColorPanel.getParent()).setPadding(
				Math.round(colorPicker.getDrawingOffset()),
				0,
				Math.round(colorPicker.getDrawingOffset()),
				0
		);

		// The panels register for clicks too, but onClick acts only on the OK and Cancel ids, so
		// tapping a panel has no effect.
		oldColorPanel.setOnClickListener(this);
        newColorPanel.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
        colorPicker.setOnColorChangedListener(this);
		oldColorPanel.setColor(initialColor);
		colorPicker.setColor(initialColor, true);
	}

	public int getColor() {
		return colorPicker.getColor();
	}

	public void setOnColorSelectionListener(ColorSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onColorChanged(int color) {
		newColorPanel.setColor(color);
		// Stays silent until a listener is assigned with setOnColorSelectionListener.
		if (listener != null) {
            listener.onColorSelected(color);
        }

	}

	public void setAlphaSliderVisible(boolean visible) {
	    colorPicker.setAlphaSliderVisible(visible);
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
		oldColorPanel.setColor(savedInstanceState.getInt("picker_prev_color"));
		colorPicker.setColor(savedInstanceState.getInt("picker_cur_color"), true);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle savedInstanceState = super.onSaveInstanceState();
		savedInstanceState.putInt("picker_prev_color", oldColorPanel.getColor());
		savedInstanceState.putInt("picker_cur_color", newColorPanel.getColor());
		return savedInstanceState;
	}

    @Override
    public void onClick(View view) {
		if (view.getId() == R.id.buttonOK) {
			// Example: the dialog opens with red and the picker moves to blue, so old becomes blue
			// and blue is reported; if red is picked again before OK, nothing is reported and the
			// dialog just closes.
			if (newColorPanel.getColor() != oldColorPanel.getColor()) {
				oldColorPanel.setColor(newColorPanel.getColor());
				if (listener != null) {
					listener.onColorSelected(newColorPanel.getColor());
				}
			}

			dismiss();
		}
		else if (view.getId() == R.id.buttonCancel) {
			// Reporting the old color lets a listener that already applied live changes from
			// onColorChanged undo them.
			if (listener != null) {
				listener.onColorSelected(oldColorPanel.getColor());
			}

			dismiss();
		}
    }
}
