package com.vellelin.beta;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and keeps the ad
 * area empty, so the screens' calls run as they would with ads turned off.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	public static void refresh() {
	}
}
