package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A stand-in for mobeta's DragSortListView (served by no registry here). A long press on a row
 * picks it up, a picture of it follows the finger, and lifting the finger over another row calls
 * the DropListener with the row's old and new positions. Removal is never started here, so the
 * RemoveListener is only held.
 */
public class DragSortListView extends ListView {

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragFrom = INVALID_POSITION;
	private Bitmap dragBitmap;
	private float touchY;
	private float dragOffsetY;
	private Paint dragPaint = new Paint();

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(180);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				dragFrom = position;
				dragOffsetY = touchY - view.getTop();
				dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
						Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(dragBitmap));
				getParent().requestDisallowInterceptTouchEvent(true);
				invalidate();
				return true;
			}
		});
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		touchY = ev.getY();
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP && dropListener != null) {
			dropListener.drop(dragFrom, positionAt(touchY));
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragFrom = INVALID_POSITION;
			dragBitmap = null;
		}
		invalidate();
		return true;
	}

	/**
	 * The row under y; above the first row it is the first, below the last it is the last.
	 */
	private int positionAt(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + getChildCount() - 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, touchY - dragOffsetY, dragPaint);
		}
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}
}
