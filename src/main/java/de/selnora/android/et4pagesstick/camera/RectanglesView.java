/*
 * Draws green outlined boxes over the camera preview: setRectangles swaps in boxes whose edges are
 * fractions of the frame and asks for a redraw, and onDraw scales each box to the view's current
 * size.
 */
package de.selnora.android.et4pagesstick.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** draws the detected face boxes, given as 0..1 fractions of the frame, over the camera preview */
public class RectanglesView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF scaled = new RectF();

	private List<RectF> rects = new ArrayList<>();

	public RectanglesView(Context context)
	{
		this(context, null);
	}

	public RectanglesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	/** replaces the shown boxes; call on the UI thread */
	public void setRectangles(List<RectF> rects)
	{
		// A null list becomes an empty one, so onDraw draws nothing instead of failing.
		this.rects = (rects != null) ? rects : new ArrayList<RectF>();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		for (RectF r : rects)
		{
			// For example, left 0.25 in an 800 px wide view lands at 200 px.
			scaled.set(r.left * w, r.top * h, r.right * w, r.bottom * h);
			canvas.drawRect(scaled, paint);
		}
	}
}
