/*
 * Copies the pixel width and height from the current resource display metrics into a small mutable
 * holder, returning a new holder on each call.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels.
 */
public class DisplayManager {

	public static class DisplaySize {
		public int width;
		public int height;
	}

	public static DisplaySize getDisplaySize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		DisplaySize size = new DisplaySize();
		size.width = metrics.widthPixels;
		size.height = metrics.heightPixels;
		return size;
	}
}
