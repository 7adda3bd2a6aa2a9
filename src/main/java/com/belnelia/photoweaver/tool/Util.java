/*
 * Converts dp to pixels using the screen density and passes network checks on to ConnStatus.
 */
package com.belnelia.photoweaver.tool;

import android.content.Context;

public class Util {

	/**
	 * dp 转为 px
	 */
	public static int Dp2Px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isNetworkConnected(Context context) {
		return ConnStatus.getStatus(context);
	}
}
