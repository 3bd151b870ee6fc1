/*
 * Converts dp to pixels with the system display density, rounding half up.
 */
package com.sx.temobi.video.utils;

import android.content.res.Resources;

public class DisplayUtil {

	/**
	 * dp to pixels with the system display density (no Context needed).
	 */
	public static int dip2px(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		// The +0.5 rounds rather than truncates: 3 dp at density 1.5 is 4.5, which becomes 5 px.
		return (int) (dp * density + 0.5f);
	}
}
