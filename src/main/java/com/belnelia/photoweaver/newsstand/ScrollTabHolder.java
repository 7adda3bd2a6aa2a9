/*
 * A page that can be told to adjust its scroll to a given height.
 */
package com.belnelia.photoweaver.newsstand;

/**
 * 可随标题栏滑动的页面
 */
public interface ScrollTabHolder {
	void adjustScroll(int scrollHeight);
}
