package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ShowTimeColorPickerPanelView extends View {
    private int color;

    public ShowTimeColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }
}
