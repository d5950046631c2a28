package com.vellelin.beta;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the style that a theme attribute names.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute names, or 0 when the theme does not set it. */
	public static int getThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The primary and secondary text colours of a theme or style: {primary, secondary}. */
	public static int[] getThemeColors(Context context, int themeRes) {
		TypedArray array = context.obtainStyledAttributes(themeRes,
				new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
		try {
			return new int[]{array.getColor(0, 0xFFFFFFFF), array.getColor(1, 0)};
		} finally {
			array.recycle();
		}
	}

	public static int getTextColor(int[] colors) {
		return colors[0];
	}

	/** The style's secondary text colour, or the primary one at 70% when the style has none. */
	public static int getSecondaryColor(int[] colors, int primary) {
		if (colors[1] != 0) {
			return colors[1];
		}
		return (primary & 0x00FFFFFF) | 0xB3000000;
	}

	/** The colour a theme attribute holds. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
