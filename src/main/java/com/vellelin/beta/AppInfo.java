package com.vellelin.beta;

import android.content.Context;

/**
 * What the screens need to know about the app itself.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The app has one theme, the one its manifest names. */
	public static int getThemeIndex(Context context) {
		return 0;
	}

	/** The app's name from its manifest, used in share texts. */
	public static String getAppName(Context context, int themeIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
