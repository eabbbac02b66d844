/*
 * Fills its whole area with the color last passed to setColor, then strokes a grey border over it.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows one color in a box with a thin grey border. */
public class ShowTimeColorPickerPanelView extends View {
	private int color;
	private final Paint colorPaint = new Paint();
	private final Paint borderPaint = new Paint();

	public ShowTimeColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The border is 2 dp converted to pixels, so it keeps the same apparent thickness at any
		// screen density.
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		borderPaint.setColor(0xFF6E6E6E);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The fill goes first and the border second, so the border stays visible on top. setColor
		// calls invalidate, so a new color appears on the next draw.
		colorPaint.setColor(color);
		canvas.drawRect(0, 0, getWidth(), getHeight(), colorPaint);
		canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}
}
