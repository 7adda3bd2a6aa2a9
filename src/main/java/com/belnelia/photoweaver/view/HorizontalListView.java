/*
 * Children are rebuilt from the adapter only after the observer marks the data changed, and every
 * item becomes a view at once, without recycling. Each measure pass lays the children side by side
 * at their natural widths with GAP between them and takes the tallest child as the height.
 * onLayout places them at those offsets, and onTouchEvent maps a finger-up x position to the child
 * under it.
 */
package com.belnelia.photoweaver.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows every item of its adapter in one row, left to right, 25px apart (the spacing
 * PhotoActivity.setListViewWidthBasedOnChildren sizes it by); an enclosing HorizontalScrollView
 * scrolls it. A tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * In pixels, not dp, and used by both onMeasure and onLayout.
	 */
	private static final int GAP = 25;

	private ListAdapter adapter = null;
	/**
	 * Set by the observer and consumed by the next onMeasure, so several changes before one layout
	 * pass cause a single rebuild.
	 */
	private boolean dataChanged = false;
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation is handled like a change: the children are rebuilt from the adapter.
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering keeps the old adapter's changes from rebuilding this view.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		// Marks the data changed and requests a layout, so the first measure builds the children.
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			dataChanged = false;
			// The InLayout variants add and remove children without requesting another layout
			// while this one is being measured.
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
			}
		}
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An unspecified width lets each child take its natural width; its height follows the
			// parent's spec and the child's own layout height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			// Example: children 100, 80 and 120 wide give 100 + 25 + 80 + 25 + 120 = 350.
			width += child.getMeasuredWidth() + (i > 0 ? GAP : 0);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// resolveSize lets an EXACTLY or AT_MOST parent spec replace or cap the summed size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth() + GAP;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag is taken over by the scroll view (ACTION_CANCEL), so an ACTION_UP here is a tap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// The left edge counts and the right edge does not, so a tap that lands in a GAP
				// matches no item.
				if (event.getX() >= child.getLeft() && event.getX() < child.getRight())
					performItemClick(child, i, adapter.getItemId(i));
			}
		}
		// Returning true keeps the gesture coming to this view, so its ACTION_UP arrives here.
		return true;
	}
}
