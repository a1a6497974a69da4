/*
 * Checks what a user sees on opening each screen, two parts of the UI that colour or size
 * themselves, and NetworkChecks when no screen exists. Screens are launched through Host and read
 * back as text by describe, so one expected string pins both the row data and the idle state of
 * the controls. The AspectRatioImageView checks measure views directly with hand-made specs, with
 * no layout pass.
 */
package com.obbevik.taylorswift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Opening the three screens from their launcher entries, the toolbar and its colours, the
 * AspectRatioImageView attributes and the network check a lone service makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Each screen shows its title, its rows (Audio625800's expanded from the remote playlist) and idle controls. */
	@Test
	public void eachScreenOpensWithItsRowsAndIdleControls() throws Exception {
		// Each pair holds a screen name and the title and rows that describe must list.
		// Audio625800's first two rows, Remote One and Remote Two, are the entries of the server's
		// playlist.m3u.
		String[][] screens = {
				{ "Audio625762", "title: Bundled Tracks\nrow  0: Low Tone|A bundled 440 Hz tone\n"
						+ "row  1: Middle Tone|A bundled 660 Hz tone\nrow  2: High Tone|A bundled 880 Hz tone\n" },
				{ "Audio625767", "title: Online Tracks\nrow  0: Remote Track One|An audio file from the server\n"
						+ "row  1: Remote Track Two|Another audio file from the server\nrow  2: Live Radio|A live stream from the server\n" },
				{ "Audio625800", "title: Online Playlist\nrow  0: Remote One|A playlist file from the server\n"
						+ "row  1: Remote Two|A playlist file from the server\nrow  2: Remote Track Three|An audio file from the server\n" } };
		Host host = new Host();
		for (String[] screen : screens) {
			host.launch(screen[0], null);
			// Every screen must start with no track, zero time and the play button, whatever its
			// rows.
			assertEquals(screen[1] + "track: No track\ntime: 0:00 / 0:00, seek 0\nbutton: play\n", host.describe());
			host.screen.finish();
		}
	}

	/** The toolbar colour and its contrasting icon colour reach the controls; no up arrow without a parent. */
	@Test
	public void toolbarColoursReachTheControlsAndNoUpWithoutParent() throws Exception {
		Host host = new Host();
		host.launch("Audio625767", null);
		assertEquals(0xFF3F51B5, ((ColorDrawable) host.view(R.id.music_controls).getBackground()).getColor());
		// The title and time texts must take the icon colour that contrasts with the toolbar, here
		// white.
		assertEquals(Color.WHITE, ((TextView) host.view(R.id.track_title)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) host.view(R.id.time_current)).getCurrentTextColor());
		ActionBar bar = ((AppCompatActivity) host.screen).getSupportActionBar();
		// A zero DISPLAY_HOME_AS_UP bit means no up arrow, as Audio625767 is opened without a
		// parent screen.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	/** adjust=height takes the height from the width; adjust=height|width fits a share of the parent. */
	@Test
	public void aspectRatioImageViewSizesItselfFromItsAttributes() {
		Context context = RuntimeEnvironment.getApplication();
		AspectRatioImageView byWidth = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "height").build());
		byWidth.setImageDrawable(shape(400, 200));
		byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, byWidth.getMeasuredWidth());
		// With adjust=height and an exact width of 300, the height follows the drawable's 400×200
		// ratio: 300 × 200 / 400 = 150, within the 1000 AT_MOST limit.
		assertEquals(150, byWidth.getMeasuredHeight());

		FrameLayout parent = new FrameLayout(context);
		// The id must match the parentId attribute given to the fitted view below.
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView fitted = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "height|width").addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		fitted.setImageDrawable(shape(100, 100));
		parent.addView(fitted);
		fitted.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// The width is widthRatio of the 400 wide parent, 0.5 × 400 = 200. The square drawable
		// then makes the height 200 too.
		assertEquals(200, fitted.getMeasuredWidth());
		assertEquals(200, fitted.getMeasuredHeight());
	}

	/**
	 * Only the intrinsic width and height of this drawable matter to the measurements.
	 */
	private static ShapeDrawable shape(int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	/** With only the cache service created (no screen), the network check follows the app's connection. */
	@Test
	public void networkChecksWorkWhenOnlyAServiceRuns() throws Exception {
		// A fresh process: no screen has handed over its context (one of an earlier test may linger).
		Field context = NetworkChecks.class.getDeclaredField("appContext");
		context.setAccessible(true);
		// The field is static, so set(null, null) clears it for the whole class.
		context.set(null, null);
		Host host = new Host();
		// Only a service is created, so any context NetworkChecks has must come from it.
		host.service(AudioCacheService.class);
		assertTrue(NetworkChecks.isConnected());
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reports no connection, and the next check must see the change.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(NetworkChecks.isConnected());
	}
}
