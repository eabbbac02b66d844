package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ShowTimeColorPickerView extends View {
    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    private ColorChangeListener listener;
    private int color;

    public ShowTimeColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColor(int color, boolean callback) {
        this.color = color;
        if (callback && listener != null) {
            listener.onColorChanged(color);
        }
    }

    public int getColor() {
        return color;
    }

    public float getDrawingOffset() {
        return 0f;
    }

    public void setAlphaSliderVisible(boolean visible) {
    }
}
