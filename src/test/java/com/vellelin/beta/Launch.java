package com.vellelin.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: opens one screen under Robolectric as Android would (Audio366538 unless
 * -Dscreen=Audio366353), with the local web and stream server on localhost:8080, prints what the
 * screen shows and saves a picture of it to target/SCREEN.png; then taps the first row and does the
 * same while that track plays (target/SCREEN-playing.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		String name = System.getProperty("screen", "Audio366538");
		Class<? extends AndromoActivity> screen = Class.forName("com.vellelin.beta." + name).asSubclass(AndromoActivity.class);
		StreamServer server = new StreamServer(8080, new File("src/test/resources/www"));
		server.start();
		try {
			Host host = new Host();
			AndromoActivity activity = Robolectric.buildActivity(screen).setup().get();
			host.deliver();

			System.out.println("Screen:   " + name);
			System.out.println("Title:    " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			RecyclerView list = activity.findViewById(R.id.recycler);
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				AudioItem item = (AudioItem) adapter.getItem(i);
				System.out.println("Row " + i + ":    " + item.title + "  [" + item.type.name().toLowerCase() + "] " + item.uri);
			}
			show(activity, name);

			// The player plays each track for three minutes, as a device would play a three-minute track
			ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(180_000, 0));
			list.getChildAt(0).performClick();
			host.deliver();
			show(activity, name + "-playing");
		} finally {
			server.stop();
		}
	}

	/** Prints the controls and the track line, and saves the picture as target/PICTURE.png. */
	private static void show(AndromoActivity activity, String picture) throws Exception {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		StringBuilder controls = new StringBuilder();
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			View button = activity.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				controls.append('[').append(button.getContentDescription()).append("] ");
			}
		}
		System.out.println("Controls: " + controls);
		System.out.println("Playing:  " + text(activity, R.id.track_title) + "  "
				+ text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", picture + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture:  " + png.getAbsolutePath());
	}

	private static String text(AndromoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
