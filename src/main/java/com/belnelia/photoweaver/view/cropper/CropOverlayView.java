/*
 * Draws and edits a crop rectangle kept in view coordinates, and in the stroke modes turns finger
 * paths into GrabCut mask edits. CropImageView calls setBitmapRect whenever it places the bitmap,
 * and that call rebuilds cropRect from the shown rectangle or from the bitmap's visible part.
 * onTouchEvent sends each down, move and up to cropTouch or strokeTouch and then redraws. onDraw
 * shades everything outside the rectangle and adds corner handles or the pending stroke. The
 * stroke modes need setGrabCut and setPointScale first, since strokes read grabCut, photoActivity
 * and pointScale.
 */
package com.belnelia.photoweaver.view.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnelia.photoweaver.model.GrabCut;
import com.belnelia.photoweaver.view.photo.PhotoActivity;

/**
 * The crop rectangle over CropImageView's bitmap. Mode 0: the rectangle is moved by dragging
 * inside it and resized by dragging an edge or a corner. Mode 3: the rectangle given to showRect
 * stays fixed. Modes 1 (remove) and 2 (recover): a finger stroke is painted into the GrabCut mask
 * with the GrabCut's grab mode; when the finger lifts, GrabCut runs again and PhotoActivity shows
 * and keeps the result.
 */
public class CropOverlayView extends View {

	/**
	 * Any other mode value, such as 1 or 2, is treated as a stroke mode by onDraw and
	 * onTouchEvent.
	 */
	private static final int MODE_CROP = 0;
	private static final int MODE_FIXED = 3;
	// GrabCut的笔划大小，图片像素
	private static final int STROKE_SIZE = 20;

	private int mode = MODE_CROP;
	// 图片在视图中的位置
	RectF bitmapRect = null;
	// 裁剪框，视图坐标
	RectF cropRect = null;
	// showRect给出的框，相对图片左上角
	private Rect shownRect = null;
	private GrabCut grabCut = null;
	private PhotoActivity photoActivity = null;
	/**
	 * View pixels per bitmap pixel: strokeTouch divides by it to map a touch into the bitmap, and
	 * onDraw multiplies STROKE_SIZE by it.
	 */
	private float pointScale = 1;
	private Path strokePath = new Path();
	/**
	 * Previous stroke point in bitmap pixels; each event paints the mask segment from it to the
	 * new point.
	 */
	private Point lastPoint = null;
	/**
	 * Previous touch position, from which cropTouch takes the deltas of each move.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Which parts the current drag moves; these are decided once on ACTION_DOWN.
	 */
	private boolean moveAll;
	private boolean moveLeft;
	private boolean moveTop;
	private boolean moveRight;
	private boolean moveBottom;
	private float touchRadius;
	private Paint shadePaint = new Paint();
	private Paint borderPaint = new Paint();
	private Paint strokePaint = new Paint();

	public CropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// 24 dp is how close a touch must come to an edge to grab it; twice this is the smallest
		// crop side, and a third of it is the handle radius.
		touchRadius = 24 * density;
		shadePaint.setColor(0x88000000);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * density);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setMode(int mode) {
		this.mode = mode;
		invalidate();
	}

	public void setGrabCut(GrabCut grabCut, PhotoActivity photoActivity) {
		this.grabCut = grabCut;
		this.photoActivity = photoActivity;
	}

	public void setPointScale(float pointScale) {
		this.pointScale = pointScale;
	}

	public void showRect(Rect rect) {
		shownRect = new Rect(rect);
		// Rebuilds cropRect at once, so bitmapRect must already be set, because setBitmapRect
		// reads its corner.
		setBitmapRect(bitmapRect);
	}

	void setBitmapRect(RectF bitmapRect) {
		this.bitmapRect = bitmapRect;
		// A shown rectangle takes precedence over the default, so it survives any later placing of
		// the bitmap; e.g. shownRect (10,20,110,70) over a bitmap at (50,30) becomes
		// (60,50,160,100).
		if (shownRect != null) {
			cropRect = new RectF(shownRect);
			cropRect.offset(bitmapRect.left, bitmapRect.top);
		} else {
			// The default crop is the whole bitmap clipped to the view, so any earlier drag is
			// lost.
			cropRect = new RectF(bitmapRect);
			cropRect.intersect(0, 0, getWidth(), getHeight());
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cropRect == null) {
			return;
		}
		// Four bands shade everything outside the rectangle without covering it.
		canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
		canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
		canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect, borderPaint);
		if (mode == MODE_CROP) {
			float r = touchRadius / 3;
			canvas.drawCircle(cropRect.left, cropRect.top, r, borderPaint);
			canvas.drawCircle(cropRect.right, cropRect.top, r, borderPaint);
			canvas.drawCircle(cropRect.left, cropRect.bottom, r, borderPaint);
			canvas.drawCircle(cropRect.right, cropRect.bottom, r, borderPaint);
		} else if (mode != MODE_FIXED) {
			// Grab mode 0 draws red and any other mode draws green, at half alpha, STROKE_SIZE
			// bitmap pixels wide.
			strokePaint.setColor(grabCut.getGrabMode() == 0 ? Color.RED : Color.GREEN);
			strokePaint.setAlpha(128);
			strokePaint.setStrokeWidth(STROKE_SIZE * pointScale);
			canvas.drawPath(strokePath, strokePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets touches pass through before the first placement and in fixed mode.
		if (cropRect == null || mode == MODE_FIXED) {
			return false;
		}
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
				&& action != MotionEvent.ACTION_UP) {
			// Other actions, such as pointer or cancel events, are consumed but change nothing.
			return true;
		}
		if (mode == MODE_CROP) {
			cropTouch(action, event.getX(), event.getY());
		} else {
			strokeTouch(action, event.getX(), event.getY());
		}
		invalidate();
		return true;
	}

	private void cropTouch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			boolean nearX = x > cropRect.left - touchRadius && x < cropRect.right + touchRadius;
			boolean nearY = y > cropRect.top - touchRadius && y < cropRect.bottom + touchRadius;
			// An edge is grabbed within touchRadius of it and within the rectangle's span widened
			// by touchRadius. Left wins over right and top over bottom on a small rectangle, and a
			// corner grabs two edges.
			moveLeft = nearY && Math.abs(x - cropRect.left) < touchRadius;
			moveRight = nearY && !moveLeft && Math.abs(x - cropRect.right) < touchRadius;
			moveTop = nearX && Math.abs(y - cropRect.top) < touchRadius;
			moveBottom = nearX && !moveTop && Math.abs(y - cropRect.bottom) < touchRadius;
			// Dragging from inside, away from every edge, moves the whole rectangle; a touch
			// outside grabs nothing.
			moveAll = !(moveLeft || moveRight || moveTop || moveBottom)
					&& cropRect.contains(x, y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			// The limits are the visible part of the bitmap, recomputed on each move.
			RectF bounds = new RectF(bitmapRect);
			bounds.intersect(0, 0, getWidth(), getHeight());
			float dx = x - lastX;
			float dy = y - lastY;
			float minSize = touchRadius * 2;
			if (moveAll) {
				// Clamps the shift so the whole rectangle stays inside bounds; e.g. with left 10
				// px from bounds.left, a dx of -25 becomes -10.
				dx = Math.max(bounds.left - cropRect.left, Math.min(bounds.right - cropRect.right, dx));
				dy = Math.max(bounds.top - cropRect.top, Math.min(bounds.bottom - cropRect.bottom, dy));
				cropRect.offset(dx, dy);
			}
			if (moveLeft) {
				// An edge stops at the bounds and at minSize from the opposite edge; e.g. with
				// right at 300 and minSize 96, left goes no further than 204.
				cropRect.left = Math.max(bounds.left, Math.min(cropRect.right - minSize, cropRect.left + dx));
			}
			if (moveRight) {
				cropRect.right = Math.min(bounds.right, Math.max(cropRect.left + minSize, cropRect.right + dx));
			}
			if (moveTop) {
				cropRect.top = Math.max(bounds.top, Math.min(cropRect.bottom - minSize, cropRect.top + dy));
			}
			if (moveBottom) {
				cropRect.bottom = Math.min(bounds.bottom, Math.max(cropRect.top + minSize, cropRect.bottom + dy));
			}
		}
		// Updated on every action, so ACTION_DOWN sets the base for the first move.
		lastX = x;
		lastY = y;
	}

	/**
	 * Paints the stroke into the GrabCut mask in bitmap pixels; on lifting, GrabCut runs on the
	 * new mask and the activity shows the result and keeps it in its history.
	 */
	private void strokeTouch(int action, float x, float y) {
		// Maps the touch into bitmap pixels: with the bitmap at left 40 and pointScale 2, x 140
		// gives 50.
		Point point = new Point((int) ((x - bitmapRect.left) / pointScale),
				(int) ((y - bitmapRect.top) / pointScale));
		if (action == MotionEvent.ACTION_DOWN) {
			strokePath.moveTo(x, y);
			lastPoint = point;
		} else {
			strokePath.lineTo(x, y);
		}
		// On ACTION_DOWN lastPoint equals point, so the first segment has zero length.
		grabCut.updateMaskFromPointToPoint(lastPoint, point);
		lastPoint = point;
		// Only lifting reruns GrabCut, clears the on-screen stroke, and has the activity refresh
		// and record the result.
		if (action == MotionEvent.ACTION_UP) {
			grabCut.grabImageWithMaskaddAction(true);
			strokePath.reset();
			photoActivity.updateGrabCutLayer();
			photoActivity.saveGrabCutHistory();
		}
	}
}
