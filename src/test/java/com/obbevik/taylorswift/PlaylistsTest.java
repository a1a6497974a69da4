/*
 * Checks how Audio625800 loads, expands and saves its playlist, and the Playlist rules that this
 * rests on. The constructor runs for every test, because JUnit creates a new instance per test
 * method. It makes a new Host and registers recorder, which logs each broadcast of
 * Audio625800_PlaylistManager as a short string, so tests can compare the exact sequence. The
 * helpers saved and edit read and rewrite the saved JSON file, close stops and destroys the
 * screen, and rows reads the titles shown. The last tests call Playlist, PlaylistBuilder and
 * PlaylistLoader directly, without a screen.
 */
package com.obbevik.taylorswift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;

import com.obbevik.taylorswift.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playlists saved, loaded and expanded: Audio625800 expands its remote playlist file and keeps
 * it in Audio625800_playlist.json; the rules of Playlist those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private static final String FILE = "Audio625800_playlist.json";
	/**
	 * The titles shown after a fresh expansion of the remote playlist.
	 */
	private static final String ROWS = "Remote One,Remote Two,Remote Track Three";

	private final Host host;
	/** The manager's broadcasts as they come: the action's last part, then the status if any. */
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS");
			// For example, an action ending in broadcast.PLAYLIST_NOT_LOADED that carries the
			// status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
	};

	public PlaylistsTest() throws Exception {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		// Only the broadcasts of Audio625800's manager are recorded, built from its package
		// prefix.
		for (String kind : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(Audio625800_PlaylistManager.getPackagePrefix() + "broadcast." + kind);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@Test
	public void firstStartExpandsTheRemotePlaylistAndSavesIt() throws Exception {
		host.launch("Audio625800", null);
		// With no saved file, the status is NOT_FOUND, and the manager expands the remote playlist
		// and saves it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(ROWS, rows());
		assertEquals(3, saved().getJSONArray("items").length());
	}

	@Test
	public void laterStartLoadsTheSavedFile() throws Exception {
		host.launch("Audio625800", null);
		close();
		// The file is aged by 23 hours, and it still counts as fresh.
		edit(23);
		host.launch("Audio625800", null);
		// The load is followed by a save, so the rows show Saved One from the file.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals("Saved One,Remote Two,Remote Track Three", rows());
	}

	@Test
	public void staleFileIsExpandedAgain() throws Exception {
		host.launch("Audio625800", null);
		close();
		// At 25 hours the file counts as STALE, so these tests place the limit between 23 and 25
		// hours.
		edit(25);
		host.launch("Audio625800", null);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(ROWS, rows());
		// The new expansion overwrites the file, and the edited title is gone.
		assertEquals("Remote One", saved().getJSONArray("items").getJSONObject(0).getString("title"));
	}

	@Test
	public void unreadableFileIsReportedAsErrorLoadingAndExpandedAgain() throws Exception {
		for (String file : new String[] {FILE, "Audio625762_playlist.json", "Audio625767_playlist.json"})
			Files.write(host.app.getFileStreamPath(file).toPath(), "<html>".getBytes("UTF-8"));
		host.launch("Audio625800", null);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(ROWS, rows());
		host.app.startService(Audio625762_PlaylistManager.createLoadIntent(host.app, "Audio625762_playlist.json"));
		host.app.startService(Audio625767_PlaylistManager.createLoadIntent(host.app, "Audio625767_playlist.json"));
		host.settle();
		// The other two managers, asked to load directly, record ERROR_LOADING as well.
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio625762_PlaylistManager.getStatus(host.app));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio625767_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void refreshEndingAfterTheScreenStopsReachesThePlayer() throws Exception {
		host.launch("Audio625800", null);
		host.tap(1);
		shadowOf(host.screen).clickMenuItem(R.id.refresh);
		// The manager takes the request and expands while the screen is shown; the screen stops
		// before its broadcast comes.
		host.service(Audio625800_PlaylistManager.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
		host.controller.pause().stop();
		host.settle();
		Playlist playing = host.service(AudioService.class).getPlaylist();
		assertEquals(3, playing.size());
		// The player gets the expanded three-row list and keeps Remote Two as its current track.
		assertEquals("Remote Two", playing.getCurrentItem().title);
	}

	@Test
	public void refreshShowsProgressUntilExpansionEnds() throws Exception {
		host.launch("Audio625800", null);
		broadcasts.clear();
		shadowOf(host.screen).clickMenuItem(R.id.refresh);
		// While the expansion is pending, the refresh item carries an action view, and it loses
		// the view once the expansion ends.
		assertNotNull(MenuItemCompat.getActionView(host.optionsItem(R.id.refresh)));
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertNull(MenuItemCompat.getActionView(host.optionsItem(R.id.refresh)));
		assertEquals(ROWS, rows());
	}

	@Test
	public void failedExpansionIsReportedAsErrorExpanding() throws Exception {
		host.launch("Audio625800", null);
		broadcasts.clear();
		// With the stub server stopped, the refresh cannot reach it. The finally block starts the
		// server again so that later tests find it running.
		StubServer.start(StubServer.DEFAULT_PORT).stop();
		try {
			host.menu(R.id.refresh);
		} finally {
			StubServer.start(StubServer.DEFAULT_PORT);
		}
		// A failed refresh sends only the ERROR broadcast and leaves the rows as they were.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio625800_PlaylistManager.readStatus(host.app));
		assertNull(MenuItemCompat.getActionView(host.optionsItem(R.id.refresh)));
		assertEquals(ROWS, rows());
	}

	@Test
	public void onStopSavesThePlaylist() throws Exception {
		host.launch("Audio625800", null);
		host.click(R.id.indicator_repeat);
		broadcasts.clear();
		host.controller.pause().stop();
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
		// The repeat click is saved by onStop, with the enum constant's name under repeatMode.
		assertEquals("ONE_TRACK", saved().getString("repeatMode"));
	}

	@Test
	public void returningToTheScreenReloadsTheSavedFile() throws Exception {
		host.launch("Audio625800", null);
		host.controller.pause().stop();
		host.settle();
		// edit(0) only renames the first track, so the file is still fresh when the screen
		// returns.
		edit(0);
		broadcasts.clear();
		host.controller.restart().resume();
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals("Saved One,Remote Two,Remote Track Three", rows());
	}

	/** Audio625762 and Audio625767 build their lists from the arrays and neither load nor save. */
	@Test
	public void screensWithoutRemotePlaylistNeitherLoadNorSave() throws Exception {
		for (String screen : new String[] {"Audio625762", "Audio625767"}) {
			host.launch(screen, null);
			assertEquals(3, rowCount());
			host.controller.pause().stop().destroy();
			host.settle();
			// Neither screen leaves a playlist file behind, and their managers' status stays
			// UNKNOWN.
			assertFalse(host.app.getFileStreamPath(screen + "_playlist.json").exists());
		}
		assertEquals(PlaylistStatus.UNKNOWN, Audio625762_PlaylistManager.getStatus(host.app));
		assertEquals(PlaylistStatus.UNKNOWN, Audio625767_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleModes() {
		Playlist list = bundled();
		list.setCurrentIndex(2);
		// At the last row with repeat OFF, AUTO returns -1 and the index stays at 2. MANUAL wraps
		// around to 0, and previous wraps from 0 back to 2.
		assertEquals(-1, list.next(Playlist.AdvanceReason.AUTO));
		assertEquals(2, list.getCurrentIndex());
		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.previous());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, AUTO repeats row 2 while MANUAL still moves on to 0.
		assertEquals(2, list.next(Playlist.AdvanceReason.AUTO));
		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// With ALL_TRACKS, AUTO wraps from the last row to 0.
		assertEquals(0, list.next(Playlist.AdvanceReason.AUTO));

		// Shuffled, the current track leads and the others each follow once.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(1);
		list.shuffle();
		int second = list.next(Playlist.AdvanceReason.AUTO), third = list.next(Playlist.AdvanceReason.AUTO);
		assertEquals(Arrays.asList(0, 2), Arrays.asList(Math.min(second, third), Math.max(second, third)));
		assertEquals(-1, list.next(Playlist.AdvanceReason.AUTO));
		// previous walks the shuffled order backwards from third to second and then to 1. From 1,
		// the head of the order, it wraps around to third.
		assertEquals(second, list.previous());
		assertEquals(1, list.previous());
		assertEquals(third, list.previous());
	}

	@Test
	public void savedPlaylistReadsBackWithItsTypesAndModes() throws Exception {
		Playlist list = new Playlist.PlaylistBuilder("com.obbevik.taylorswift.Audio625767", "Audio625767/playlist_1")
				.fromResources(host.app, R.array.Audio625767_track_files, R.array.Audio625767_track_titles,
						R.array.Audio625767_track_descriptions, R.array.Audio625767_track_types).build();
		list.title = "Online";
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.playerState = AudioService.PlaybackState.Paused;
		list.setCurrentIndex(2);
		list.shuffle();
		// The list is written with a PlaylistLoader built from it and read back with a new one
		// through open followed by read.
		new Playlist.PlaylistLoader(list).save(host.app, "copy.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(host.app, "copy.json");
		Playlist copy = loader.read(host.app);
		assertTrue(copy.equalsPlaylist(list));
		assertEquals(list.id, copy.id);
		assertEquals(AudioItem.ItemType.LIVE, copy.getItem(2).type);
		assertEquals(AudioItem.ItemType.REMOTE, copy.getItem(0).type);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, copy.playerState);
		assertEquals(2, copy.getCurrentIndex());
		// The shuffled order survives the round trip along with the types, modes, player state and
		// index.
		assertTrue(copy.hasSameOrder(list));

		// A missing file is not found; one that is not a playlist fails.
		try {
			// open throws FileNotFoundException for a file that does not exist.
			new Playlist.PlaylistLoader().open(host.app, "none.json");
			throw new AssertionError("opened a missing file");
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("<html>".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		bad.open(host.app, "bad.json");
		// Content that is not a playlist does not make open throw. The failure is recorded instead
		// and read through isFailed.
		assertTrue(bad.isFailed());
	}

	@Test
	public void onlyArraysWithAPlaylistEntryAreExpandable() {
		// Of the three screens' arrays, only Audio625800's count as expandable.
		assertTrue(Playlist.isExpandable(host.app, R.array.Audio625800_track_types, R.array.Audio625800_track_files));
		assertFalse(Playlist.isExpandable(host.app, R.array.Audio625762_track_types, R.array.Audio625762_track_files));
		assertFalse(Playlist.isExpandable(host.app, R.array.Audio625767_track_types, R.array.Audio625767_track_files));
	}

	private Playlist bundled() {
		return new Playlist.PlaylistBuilder("com.obbevik.taylorswift.Audio625762", "Audio625762/playlist_0")
				.fromResources(host.app, R.array.Audio625762_track_files, R.array.Audio625762_track_titles,
						R.array.Audio625762_track_descriptions, R.array.Audio625762_track_types).build();
	}

	private void close() throws InterruptedException {
		// Pausing and stopping before destroying the screen lets it save its playlist. Clearing
		// the log afterwards keeps the next launch's broadcasts apart.
		host.controller.pause().stop();
		host.settle();
		host.controller.destroy();
		host.settle();
		broadcasts.clear();
	}

	private JSONObject saved() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8"));
	}

	/** Renames the saved first track to Saved One and dates the file back by hours. */
	private void edit(int hours) throws Exception {
		JSONObject json = saved();
		json.getJSONArray("items").getJSONObject(0).put("title", "Saved One");
		// The L makes the product a long, like the timestamp, so 25 hours subtracts 90000000 ms.
		json.put("timestamp", json.getLong("timestamp") - hours * 3600000L);
		Files.write(host.app.getFileStreamPath(FILE).toPath(), json.toString().getBytes("UTF-8"));
	}

	private int rowCount() {
		RecyclerView list = host.view(R.id.recycler);
		// Before an adapter is set, the list counts as having no rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	private String rows() throws InterruptedException {
		List<String> titles = new ArrayList<>();
		// Only the first line of each row's text is used, which is the title.
		for (int i = 0; i < rowCount(); i++) titles.add(Host.text(host.row(i).itemView).split("\n")[0]);
		return String.join(",", titles);
	}
}
