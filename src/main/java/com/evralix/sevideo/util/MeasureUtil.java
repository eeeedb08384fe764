package com.evralix.sevideo.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

public class MeasureUtil {
	/**
	 * The window size in px: get(0) is the width, get(1) the height.
	 */
	public static List<Integer> getWindowSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// Arrays.asList gives a fixed-size list: set works, but add and remove throw.
		return Arrays.asList(dm.widthPixels, dm.heightPixels);
	}
}
