package com.belnelia.photoweaver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the part of the layer under the finger, enlarged, with the brush's circle in the middle,
 * while the eraser or recover brush is used.
 */
public class MagnifierView extends View {

	private static final float ZOOM = 2f;

	private Bitmap src = null;
	private int width;		// the editor area the layer is drawn in
	private int height;
	private Point point = null;	// in bitmap pixels
	private Matrix matrix = new Matrix();	// bitmap to editor
	private int paintWidth = 50;
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MagnifierView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.RED);
		circlePaint.setStrokeWidth(2);
	}

	public void initMagnifier(Bitmap src, int width, int height) {
		this.src = src;
		this.width = width;
		this.height = height;
	}

	public void show(Point point, Matrix matrix) {
		this.point = point;
		this.matrix.set(matrix);
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void refresh(Bitmap src) {
		this.src = src;
		invalidate();
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	public void clean() {
		src = null;
		point = null;
		invalidate();
	}

	public void setPaintWidth(int width) {
		paintWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (src == null || point == null)
			return;
		float[] p = { point.x, point.y };
		matrix.mapPoints(p);
		canvas.drawColor(Color.WHITE);
		canvas.save();
		// The editor's point p lands in the middle of this view, ZOOM times larger.
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.scale(ZOOM, ZOOM);
		canvas.translate(-p[0], -p[1]);
		canvas.clipRect(0, 0, width, height);
		canvas.drawBitmap(src, matrix, null);
		canvas.restore();
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, paintWidth * MyLayerView.scaleOf(matrix) * ZOOM / 2, circlePaint);
	}
}
