/*
 * Draws an HSV color picker. It keeps the current color as hue in degrees, saturation and value in
 * 0..1, and an alpha byte. placeAreas lays out the square and the two bars from the view size.
 * onDraw paints gradients built from the current hue and puts markers at the current values.
 * onTouchEvent locks onto the area where a touch started, and pick turns the clamped position into
 * new components, redraws, and reports getColor to the listener.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation/value square with a hue bar at its right and, when shown, an alpha bar below.
 * A touch or drag that starts in one of them picks from it and reports the new color.
 */
public class ShowTimeColorPickerView extends View {
	public interface ColorChangeListener {
		void onColorChanged(int color);
	}

	private ColorChangeListener listener;
	private float hue;
	private float sat;
	private float val;
	private int alpha = 0xFF;
	private boolean alphaVisible;

	/**
	 * density is pixels per dp; offset is a 4 dp margin kept on every side of the drawing.
	 */
	private final float density;
	private final float offset;
	private final RectF svRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF alphaRect = new RectF();
	// The area the current touch started in; a drag keeps picking from it, clamped to its edges.
	private RectF tracked;
	private final Paint paint = new Paint();
	private final Paint linePaint = new Paint();

	public ShowTimeColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		offset = 4 * density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
	}

	public void setOnColorChangedListener(ColorChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Splits the color into hue, saturation, value and alpha. With callback false the caller can
	 * set the color without the listener hearing it back.
	 */
	public void setColor(int color, boolean callback) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		alpha = Color.alpha(color);
		invalidate();
		if (callback && listener != null) {
			listener.onColorChanged(color);
		}
	}

	public int getColor() {
		// Rebuilds the ARGB int from the four stored parts, so a color set and read back can
		// differ slightly after the HSV round trip.
		return Color.HSVToColor(alpha, new float[]{hue, sat, val});
	}

	/** The margin around the drawing, which the dialog gives the color panels too. */
	public float getDrawingOffset() {
		return offset;
	}

	/**
	 * Lays out again at the current size, because changing the alpha bar's visibility does not
	 * trigger onSizeChanged.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		alphaVisible = visible;
		placeAreas(getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		placeAreas(w, h);
	}

	/**
	 * For example, with density 2 on a 600x500 view and the alpha bar shown: offset 8, spacing 20,
	 * bottom 492, squareBottom 432. The hue bar spans x 532..592, the square x 8..512, and the
	 * alpha bar y 452..492.
	 */
	private void placeAreas(int w, int h) {
		float spacing = 10 * density;
		float bottom = h - offset;
		float squareBottom = alphaVisible ? bottom - 20 * density - spacing : bottom;
		hueRect.set(w - offset - 30 * density, offset, w - offset, squareBottom);
		svRect.set(offset, offset, hueRect.left - spacing, squareBottom);
		alphaRect.set(offset, squareBottom + spacing, w - offset, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A vertical white-to-black gradient is multiplied by a horizontal white-to-pure-hue
		// gradient. The top right shows the full hue, the top left white, and the bottom edge
		// black.
		Shader value = new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(svRect.left, 0, svRect.right, 0,
				Color.WHITE, Color.HSVToColor(new float[]{hue, 1f, 1f}), Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(svRect, paint);

		// Top of the hue bar is 360, bottom is 0 (both red).
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			// i = 0..6 gives hues 360, 300, …, 0, spread evenly from the top of the bar to the
			// bottom.
			hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
		}
		paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect, paint);

		linePaint.setColor(Color.GRAY);
		canvas.drawRect(svRect, linePaint);
		canvas.drawRect(hueRect, linePaint);
		linePaint.setColor(Color.WHITE);
		// The marker sits at saturation across and (1 − value) down. On a 100 px square at (8, 8),
		// sat 0.5 and val 0.75 put it at (58, 33).
		canvas.drawCircle(svRect.left + sat * svRect.width(), svRect.top + (1f - val) * svRect.height(), 5 * density, linePaint);
		float y = hueRect.top + (360f - hue) / 360f * hueRect.height();
		canvas.drawLine(hueRect.left, y, hueRect.right, y, linePaint);

		if (alphaVisible) {
			// Left is transparent, right is opaque.
			int rgb = getColor() & 0x00FFFFFF;
			paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
					rgb, rgb | 0xFF000000, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaRect, paint);
			linePaint.setColor(Color.GRAY);
			canvas.drawRect(alphaRect, linePaint);
			linePaint.setColor(Color.WHITE);
			// alpha 0 puts the line at the left edge and 255 at the right edge.
			float x = alphaRect.left + alpha / 255f * alphaRect.width();
			canvas.drawLine(x, alphaRect.top, x, alphaRect.bottom, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracked = null;
			// A touch that starts outside all three areas leaves tracked null, so the drag that
			// follows changes nothing.
			if (svRect.contains(x, y)) {
				tracked = svRect;
			} else if (hueRect.contains(x, y)) {
				tracked = hueRect;
			} else if (alphaVisible && alphaRect.contains(x, y)) {
				tracked = alphaRect;
			}
			// Falls through: the touch down picks as a drag does.
		case MotionEvent.ACTION_MOVE:
			if (tracked != null) {
				// Both fractions are clamped to 0..1, so dragging past an edge holds the value at
				// that edge instead of leaving its range.
				pick(clamp((x - tracked.left) / tracked.width()), clamp((y - tracked.top) / tracked.height()));
			}
			break;
		default:
			// Up, cancel and any other action end the drag.
			tracked = null;
		}
		// Returning true keeps the move events coming for the rest of the gesture.
		return true;
	}

	private void pick(float fx, float fy) {
		if (tracked == svRect) {
			sat = fx;
			val = 1f - fy;
		} else if (tracked == hueRect) {
			// fy 0 gives 360, fy 0.25 gives 270, and fy 1 gives 0.
			hue = 360f - fy * 360f;
		} else {
			// This is reached only with the alpha bar tracked. fx 0.5 rounds 127.5 up to 128.
			alpha = Math.round(fx * 255);
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}
}
