/*
 * A horizontally scrolling row of title tabs bound to a ViewPager. setViewPager builds one
 * equal-width TextView per page from the adapter's titles and installs the strip's own page
 * listener. That listener records the page and scroll fraction, scrolls the strip and redraws it.
 * onDraw then slides an indicator bar between the current and next tab and draws dividers between
 * tabs. Tapping a tab selects its page, and a listener given to setOnPageChangeListener receives
 * the pager's events forwarded by the strip's listener.
 */
package com.belnelia.photoweaver.newsstand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏
 * 显示ViewPager各页的标题，指示条跟随页面滑动，点击标题切换页面
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	// 放标题的容器
	private LinearLayout tabsContainer = null;
	// 绑定的ViewPager
	private ViewPager pager = null;
	// 外部的页面监听
	private ViewPager.OnPageChangeListener delegatePageListener = null;
	// 当前页和滑动的偏移
	private int currentPosition = 0;
	/**
	 * 0 while the page rests, rising toward 1 as the next page slides in.
	 */
	private float currentPositionOffset = 0f;
	// 指示条
	private Paint rectPaint = null;
	private int indicatorColor = 0xFF666666;
	private int indicatorHeight = 8;
	// 分隔线
	private Paint dividerPaint = null;
	private int dividerColor = 0x1A000000;
	private int dividerPadding = 12;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport lets the weighted tabs share the full width when they fit.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; turning this off lets the indicator and dividers be
		// painted.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(1);
	}

	/**
	 * 绑定ViewPager，按适配器的页面标题生成标题栏
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any listener already set on the pager, so other listeners must go through
		// setOnPageChangeListener to get page events.
		pager.setOnPageChangeListener(new PageListener());
		currentPosition = pager.getCurrentItem();
		tabsContainer.removeAllViews();
		// All tabs are rebuilt, so calling this again after the adapter changes refreshes the
		// titles.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			addTab(i, pager.getAdapter().getPageTitle(i));
		}
		invalidate();
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		// Width 0 with weight 1 gives each tab an equal share of the container.
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	/**
	 * ViewPager的页面事件经由标题栏再交给它
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setIndicatorColorResource(int resId) {
		this.indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	// 让当前标题处于可见位置
	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// offset is the part of the tab's width the pager has scrolled past, so the strip
			// moves in step with the page.
			scrollTo(tab.getLeft() + offset, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int tabCount = tabsContainer.getChildCount();
		if (tabCount == 0) return;
		int height = getHeight();

		// 指示条：当前标题下方，滑动时移向下一个标题
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// The bar is interpolated only when scrolling toward a next tab. Example: offset 0.25 from
		// a tab spanning 0..200 toward one spanning 200..400 gives a bar from 50 to 250.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		// 标题间的分隔线
		dividerPaint.setColor(dividerColor);
		// tabCount - 1 lines are drawn, one at the right edge of each tab except the last.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null) {
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling settles, the strip aligns the selected tab's left edge and drops any
			// fractional offset.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
