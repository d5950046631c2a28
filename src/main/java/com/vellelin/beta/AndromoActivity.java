package com.vellelin.beta;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through setContentView(), sets up the toolbar
 * with up navigation when a parent screen exists, and tells the screen when its toolbar colours
 * are known and when to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler handler = new Handler();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called once by onCreate. */
	protected abstract void setContentView();

	/** Class names of the screens that up navigation may return to. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from artwork here: -1 keeps the theme's colours.
		onToolbarSwatchReady(-1, -1);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		}, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** Called once the toolbar's background and text colours are known; -1 means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called a moment after the screen is created, when its ad may load. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/** Ends the screens' menu set-up; the base adds no items of its own. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = ParentChecker.findParent(getParentClassNamesArray());
			if (parent != null) {
				Intent intent = new Intent().setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Decides whether a screen offers up navigation: only when one of the classes that
	 * getParentClassNamesArray() names exists in the app.
	 */
	public static class ParentChecker {

		public boolean isReachable(AndromoActivity activity, String themeName) {
			return findParent(activity.getParentClassNamesArray()) != null;
		}

		static String findParent(String[] classNames) {
			if (classNames != null) {
				for (String className : classNames) {
					try {
						Class.forName(className);
						return className;
					} catch (ClassNotFoundException e) {
						// not part of this app
					}
				}
			}
			return null;
		}
	}
}
