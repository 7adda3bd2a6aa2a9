/*
 * Base for pager page fragments. Each one is itself a ScrollTabHolder and also keeps another
 * holder, set through setScrollTabHolder and reachable by subclasses.
 */
package com.belnelia.photoweaver.newsstand;

import android.support.v4.app.Fragment;

/**
 * ViewPager里的页面fragment
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {
	protected ScrollTabHolder scrollTabHolder;

	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		this.scrollTabHolder = scrollTabHolder;
	}
}
