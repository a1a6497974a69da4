/*
 * Runs the Track info entry end to end on each screen and reads the resulting dialog back as one
 * string, its views' texts joined by '|'. The expected strings show which sections appear. A live
 * stream adds its status and listener lines, and a tagged file adds Artist, Album and Year. A
 * failed or empty lookup leaves only the title and description. Lookups run as AsyncTasks, so
 * tests that must act before one finishes divert them with holdLookups and run them by hand.
 */
package com.obbevik.taylorswift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ScrollView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obbevik.taylorswift.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Track info as the screens run it: a row's context menu entry, the progress dialog, the lookup
 * (StreamInfoTask, AssetInfoTask, HttpInfoTask) and the info dialog, whose empty sections hide.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * These figures match the server's statistics body 2,1,5,100,3,128,Live Song Title: 2 current
	 * and 3 unique listeners, peak 5, maximum 100 and 128 kbit/s. The empty part after the title
	 * is a view with no text.
	 */
	static final String LIVE_INFO = "Live Radio||Live Song Title|Stream|Stream is online|Listeners: 2 (3 unique)"
			+ "|Peak listeners: 5|Maximum listeners: 100|Bitrate: 128 kbit/s|Description|A live stream from the server|OK";

	private final Host host;

	public TrackInfoTest() throws Exception {
		host = new Host();
	}

	/** The open dialog's text, a line per view, or null without one. */
	private String dialog() {
		Dialog dialog = host.dialog();
		// Joining with '|' lets one assertion cover every view's text and its order.
		return dialog == null ? null : Host.text(dialog.getWindow().getDecorView()).replace('\n', '|');
	}

	private AudioItem item(int row) {
		// Returns the adapter's own item, so a test can change its fields before the row is
		// picked.
		return ((AudioListAdapter) host.<RecyclerView>view(R.id.recycler).getAdapter()).getItem(row);
	}

	/** Picks the row's 'Track info' and leaves the fetch to run, as the user sees it. */
	private void pick(int row) throws InterruptedException {
		ContextMenuBuilder menu = new ContextMenuBuilder(host.screen);
		host.row(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if ("Track info".contentEquals(menu.getItem(i).getTitle())) host.screen.onContextItemSelected(menu.getItem(i));
	}

	/** Lookups started from now on wait in the returned list until the test runs them. */
	private static List<Runnable> holdLookups() {
		List<Runnable> waiting = new ArrayList<>();
		// From here on, a started paused AsyncTask only queues its runnable in the list.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		return waiting;
	}

	@Test
	public void liveStreamShowsItsStatisticsAndSongTitle() throws Exception {
		host.launch("Audio625767", null);
		host.contextItem(2, "Track info");
		assertEquals(LIVE_INFO, dialog());
	}

	@Test
	public void bundledFileShowsItsTags() throws Exception {
		host.launch("Audio625762", null);
		host.contextItem(1, "Track info");
		assertEquals("Middle Tone|Artist|Test Tones|Album|Bundled Tones|Year|2024|Description|A bundled 660 Hz tone|OK", dialog());
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		host.launch("Audio625800", null);
		host.contextItem(2, "Track info");
		assertEquals("Server Tone three|Artist|Stub Server|Album|Server Tones|Year|2025|Description|An audio file from the server|OK", dialog());
	}

	@Test
	public void cancellingTheProgressCancelsTheLookup() throws Exception {
		host.launch("Audio625767", null);
		List<Runnable> waiting = holdLookups();
		pick(2);
		assertEquals("Getting track info…", dialog());
		// Cancelling the progress must cancel the lookup too. The held runnable is run afterwards
		// to show that a late result opens no dialog and leaves metadataTask cleared.
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		waiting.forEach(Runnable::run);
		host.settle();
		assertNull(dialog());
		assertNull(((Audio625767) host.screen).metadataTask);
	}

	@Test
	public void failedLiveLookupIsNotRepeated() throws Exception {
		host.launch("Audio625767", null);
		// Stops the shared server that start returns, so the live lookup fails; finally restarts
		// it.
		StubServer.start(StubServer.DEFAULT_PORT).stop();
		try {
			host.contextItem(2, "Track info");
			assertNull(dialog());
		} finally {
			StubServer.start(StubServer.DEFAULT_PORT);
		}
		// The stream answers again, but its URI is remembered as failed: only the basic info.
		host.contextItem(2, "Track info");
		assertEquals("Live Radio|Description|A live stream from the server|OK", dialog());
	}

	@Test
	public void failedTagLookupShowsTheBasicInfo() throws Exception {
		// Makes reading the tags of row 1's file fail, so the dialog keeps only the title and
		// description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8625/audio/two.wav"),
				new IllegalArgumentException("unreadable"));
		host.launch("Audio625767", null);
		host.contextItem(1, "Track info");
		assertEquals("Remote Track Two|Description|Another audio file from the server|OK", dialog());
	}

	@Test
	public void emptyTitleShowsNoTitle() throws Exception {
		host.launch("Audio625767", null);
		item(0).title = "";
		item(0).uri = "http://localhost:8625/audio/untagged.wav";
		host.contextItem(0, "Track info");
		// With the title emptied and the URI moved to untagged.wav, the heading falls back to
		// 'Untitled track'.
		assertEquals("Untitled track|Description|An audio file from the server|OK", dialog());
	}

	@Test
	public void dialogAndPendingLookupSurviveRecreation() throws Exception {
		host.launch("Audio625762", null);
		List<Runnable> waiting = holdLookups();
		pick(0);
		// Recreating while the lookup is still held checks that the progress dialog comes back on
		// the new screen.
		host.recreate();
		assertEquals("Getting track info…", dialog());
		// The old screen's lookup was cancelled with it; the new screen's runs.
		waiting.forEach(Runnable::run);
		host.settle();
		assertEquals("Low Tone|Artist|Test Tones|Album|Bundled Tones|Year|2024|Description|A bundled 440 Hz tone|OK", dialog());
		Dialog shown = host.dialog();
		host.recreate();
		// The second recreation must build a new dialog object with the same content rather than
		// reuse the old screen's.
		assertNotSame(shown, host.dialog());
		assertEquals("Low Tone|Artist|Test Tones|Album|Bundled Tones|Year|2024|Description|A bundled 440 Hz tone|OK", dialog());
	}

	@Test
	public void scrollOffsetIsRestored() throws Exception {
		host.launch("Audio625800", null);
		// A hundred lines make the description tall enough for a 300 scroll offset to stick.
		item(2).description = "Long\n".repeat(100);
		host.contextItem(2, "Track info");
		host.dialog().<ScrollView>findViewById(R.id.scrollview).scrollTo(0, 300);
		host.recreate();
		assertEquals(300, host.dialog().<ScrollView>findViewById(R.id.scrollview).getScrollY());
	}

	/** The 7.html body: six numbers, then the song title, which keeps its commas. */
	@Test
	public void statisticsPageParses() {
		// The first six fields are, in order, current, status, peak, max, unique and bitrate.
		// Everything after the sixth comma is the song title, commas included.
		ItemResult result = StreamInfoTask.parse("<html><body>3,1,9,100,2,128,Artist - Song, Live, 1999</body></html>");
		assertEquals("3 1 9 100 2 128 Artist - Song, Live, 1999", result.currentListeners + " " + result.status + " "
				+ result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate
				+ " " + result.getSongTitle());
		// A trailing sixth comma gives an empty title, and a body without the numbers gives null.
		assertEquals("", StreamInfoTask.parse("<html><body>3,0,9,100,2,128,</body></html>").getSongTitle());
		assertNull(StreamInfoTask.parse("<html><body>Server is down</body></html>"));
	}
}
