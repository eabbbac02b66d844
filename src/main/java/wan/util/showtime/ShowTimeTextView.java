/*
 * Draws the clock text with an outline and turns it by the rotation field. onMeasure swaps the
 * measure specs and the measured size for 90 and 270. onDraw rotates the canvas about the view's
 * centre and paints the layout twice: a stroke in outlineColor, then a fill in the text colour on
 * top.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * The clock's text: an outline in outlineColor is drawn under the text, and the whole is turned by
 * rotation degrees (0, 90, 180 or 270), with the view's size following the turn.
 */
public class ShowTimeTextView extends TextView {
	int outlineColor;
	int rotation;

	public ShowTimeTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (rotation % 180 == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The text is measured in the unturned frame, then width and height are swapped back:
			// a 200x50 text at 90 reports 50x200.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout == null) {
			return;
		}
		int width = (rotation % 180 == 0) ? getWidth() : getHeight();
		int height = (rotation % 180 == 0) ? getHeight() : getWidth();
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.rotate(rotation);
		canvas.translate(-width / 2f + getCompoundPaddingLeft(), -height / 2f + getExtendedPaddingTop());

		TextPaint paint = getPaint();
		paint.setStyle(Paint.Style.STROKE);
		// A 48px text gets an 8px stroke, half of it outside the glyph edges.
		paint.setStrokeWidth(getTextSize() / 6);
		paint.setColor(outlineColor);
		layout.draw(canvas);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getCurrentTextColor());
		layout.draw(canvas);
		canvas.restore();
	}
}
