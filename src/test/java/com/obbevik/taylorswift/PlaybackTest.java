/*
 * Checks playback end to end, from the screens through AudioService and back to the views. Each
 * test gets a new Host and the AudioService it provides. Tests launch screens by name, tap rows,
 * click controls, open menus and advance the clock, then check both the service's state and what
 * the screen shows, with assertPlaying covering both at once. Some tests change ShadowMediaPlayer,
 * through its media info provider or a registered exception, to make sources slow to prepare or to
 * fail.
 */
package com.obbevik.taylorswift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obbevik.taylorswift.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback as the screens and AudioService join it: taps, the transport controls, the options
 * and context menus, and what the service does at the end of a track, on an error and for a
 * playlist it does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		service = host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	/** The service plays this track, and the screen shows it: title, marked row, pause button. */
	private void assertPlaying(String title, int row) throws Exception {
		// The service's state and current title are checked against the title view, the activated
		// row and the visible pause button, so both sides of the binding must agree.
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertTrue(host.row(row).itemView.isActivated());
		assertEquals(View.VISIBLE, host.view(R.id.pause).getVisibility());
	}

	@Test
	public void tapPlaysTheRow() throws Exception {
		host.launch("Audio625762", null);
		host.tap(1);
		assertPlaying("Middle Tone", 1);
		// time_total shows minutes and seconds for short tracks and grows to hours, as the live
		// row's 1:00:00 shows.
		assertEquals("0:01", text(R.id.time_total));
		host.launch("Audio625767", null);
		host.tap(2);
		assertPlaying("Live Radio", 2);
		assertTrue(service.isStreaming());
		assertEquals("1:00:00", text(R.id.time_total));
		host.launch("Audio625800", null);
		host.tap(0);
		assertPlaying("Remote One", 0);
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception {
		// AutoPlayTrack carries the index of the row to play, and the screen acts on it only once
		// it is bound to the service.
		host.launch("Audio625762", new Intent().putExtra("AutoPlayTrack", 2));
		assertPlaying("High Tone", 2);
		// Stopping first means the next screen's auto-play begins from a stopped player.
		host.menu(R.id.stop);
		// Here the playlist arrives only after the manager expanded it.
		host.launch("Audio625800", new Intent().putExtra("AutoPlayTrack", 1));
		assertPlaying("Remote Two", 1);
	}

	@Test
	public void playPauseAndStop() throws Exception {
		host.launch("Audio625767", null);
		host.tap(0);
		host.advance(800);
		host.click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
		int at = service.getPosition();
		host.advance(500);
		// While paused, the position does not move across 500 ms of clock time, and playing again
		// resumes from at least that point.
		assertEquals(at, service.getPosition());
		host.click(R.id.play);
		assertPlaying("Remote Track One", 0);
		assertTrue(service.getPosition() >= at);
		host.menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		// Stopping clears the title, resets the elapsed time to 0:00 and shows the play button
		// again.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
	}

	@Test
	public void pauseWhilePreparingHoldsTheTrackPaused() throws Exception {
		// Remote files that take a second to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 1000));
		host.launch("Audio625767", null);
		host.tap(0);
		assertEquals(PlaybackState.Preparing, service.getState());
		host.click(R.id.pause);
		host.advance(1100);
		// Preparation ends within the 1100 ms, yet the pause given during preparation holds, and
		// the track waits in Paused.
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
		host.click(R.id.play);
		assertPlaying("Remote Track One", 0);
	}

	@Test
	public void previousAndNextGoThroughTheServiceElseMoveTheSelection() throws Exception {
		host.launch("Audio625762", null);
		host.tap(0);
		host.click(R.id.next);
		assertPlaying("Middle Tone", 1);
		host.click(R.id.prev);
		assertPlaying("Low Tone", 0);
		// The service keeps the bundled playlist, so here only the list's selection moves.
		host.launch("Audio625800", null);
		host.click(R.id.next);
		host.click(R.id.next);
		// Two nexts leave row 1 marked and one prev leaves row 0 marked, while the service stays
		// on Low Tone from the other screen's list.
		assertTrue(host.row(1).itemView.isActivated());
		host.click(R.id.prev);
		assertTrue(host.row(0).itemView.isActivated());
		assertFalse(host.row(1).itemView.isActivated());
		assertEquals("Low Tone", service.getCurrentItem().title);
	}

	@Test
	public void seekBarSeeksAndShowsTheTime() throws Exception {
		host.launch("Audio625762", null);
		host.tap(0);
		host.seek(1200);
		assertEquals(1200, service.getPosition());
		// 1200 ms shows as 0:01, so the elapsed time counts whole seconds and drops the 200 ms
		// remainder.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void elapsedTimeBlinksWhilePaused() throws Exception {
		host.launch("Audio625800", null);
		host.tap(2);
		host.click(R.id.pause);
		View time = host.view(R.id.time_current);
		host.advance(500);
		// While paused, the elapsed time alternates every 500 ms: it is hidden at 500 ms, shown at
		// 1000 ms and hidden at 1500 ms. Playing again leaves it shown.
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.click(R.id.play);
		host.advance(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	private int icon(int id) {
		// Gives the resource id that the button's drawable was created from, so the icon can be
		// compared with R.drawable ids.
		return shadowOf(((ImageButton) host.view(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatCycleWithToastAndIconAndAreStored() throws Exception {
		host.launch("Audio625767", null);
		host.tap(0);
		// Each click on the repeat indicator moves to the next mode: from OFF to ONE_TRACK, then
		// to ALL_TRACKS, then back to OFF on the later click. Each step shows its own toast and
		// icon.
		host.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		host.click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		host.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The modes are stored in the shared preferences file
		// com.obbevik.taylorswift.AudioActivity, with REPEAT_MODE holding the enum constant's
		// name.
		assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.obbevik.taylorswift.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		// Another screen opened later checks the stored modes in its options submenus.
		host.launch("Audio625762", null);
		assertTrue(host.optionsItem(R.id.repeat_mode_all).isChecked());
		assertTrue(host.optionsItem(R.id.shuffle_mode_on).isChecked());
		host.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The options submenu sets the mode directly instead of cycling to it.
		host.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	/** The text of the activity the screen started, which must be an ACTION_SEND. */
	private String sent() {
		// getNextStartedActivity takes the next intent that the screen started, so each call to
		// sent uses up one share.
		Intent intent = shadowOf(host.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		host.launch("Audio625762", null);
		host.tap(0);
		host.menu(R.id.share);
		// The options menu shares the current track as "Listening to" followed by its title.
		assertEquals("Listening to Low Tone", sent());
		host.launch("Audio625767", null);
		assertTrue(host.contextItem(2, "Share"));
		// The context menu's Share on the live row also appends that row's URL.
		assertEquals("Listening to Live Radio http://localhost:8625/live", sent());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() throws Exception {
		host.launch("Audio625800", null);
		host.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsMarkTheCurrentTrack() throws Exception {
		host.launch("Audio625800", null);
		host.tap(1);
		host.click(R.id.next);
		// After a tap on row 1 and then next, only row 2 stays activated, because the old mark is
		// cleared.
		assertTrue(host.row(2).itemView.isActivated());
		assertFalse(host.row(1).itemView.isActivated());
		assertFalse(host.row(0).itemView.isActivated());
	}

	@Test
	public void trackEndMovesOnAsTheRepeatModeSays() throws Exception {
		host.launch("Audio625762", null);
		host.tap(2);
		host.advance(1600);
		// With repeat OFF, the end of the last row stops playback.
		assertEquals(PlaybackState.Stopped, service.getState());
		host.click(R.id.indicator_repeat);
		host.tap(2);
		host.advance(1600);
		// After one click the mode is ONE_TRACK, so the ending track starts again.
		assertPlaying("High Tone", 2);
		host.click(R.id.indicator_repeat);
		host.advance(1500);
		// After a second click the mode is ALL_TRACKS, so the end of the last row wraps around to
		// row 0.
		assertPlaying("Low Tone", 0);
	}

	@Test
	public void shuffledTracksEachPlayOnceThenStop() throws Exception {
		host.launch("Audio625762", null);
		host.tap(0);
		host.click(R.id.indicator_shuffle);
		Set<String> played = new HashSet<>();
		played.add(service.getCurrentItem().title);
		host.advance(1600);
		played.add(service.getCurrentItem().title);
		host.advance(1500);
		played.add(service.getCurrentItem().title);
		// Shuffle is turned on after the first track has started. The two track ends that follow
		// bring the other two titles, so all three play once, and the third end stops playback
		// because repeat is OFF.
		assertEquals(3, played.size());
		host.advance(1500);
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void notificationOpensTheOwningScreen() throws Exception {
		host.launch("Audio625767", null);
		host.tap(1);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's content intent names the screen that owns the playlist and flags that
		// it comes from the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio625767.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		// A cache saved meanwhile, its saver in the foreground, leaves the notification standing.
		host.app.startService(new Intent("com.obbevik.taylorswift.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra("com.obbevik.taylorswift.extra.FILENAME", "audio_cache.dat"));
		host.settle();
		// The same notification object is still posted under id 1 after the cache service has run
		// its save.
		assertSame(notification, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		// Building the screen from that intent must bind to the track already playing instead of
		// starting a new one.
		host.screen = Robolectric.buildActivity(Audio625767.class, open).setup().get();
		host.settle();
		assertPlaying("Remote Track Two", 1);
	}

	@Test
	public void playForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays() throws Exception {
		host.launch("Audio625762", null);
		host.tap(0);
		host.launch("Audio625800", null);
		// The service still holds the playlist of the first screen, not the one just launched.
		assertEquals(Audio625762.class.getName(), service.getPlaylist().ownerClassName);
		// The screen's cache-and-play entry (group 11): the download's end sends the PLAY.
		host.cacheAction(11, 1);
		// The PLAY sent at the end of the download is for a playlist the service does not hold, so
		// the service loads that playlist first and then plays row 1.
		assertEquals(Audio625800.class.getName(), service.getPlaylist().ownerClassName);
		assertPlaying("Remote Two", 1);
	}

	@Test
	public void failingTrackIsRetriedThenReported() throws Exception {
		// Setting ONE as the data source now throws an IOException each time, so every attempt
		// fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8625/audio/one.wav"), new IOException("refused"));
		final List<String> states = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.obbevik.taylorswift.extra.STATE"));
			}
		}, new IntentFilter("com.obbevik.taylorswift.broadcast.STATE_CHANGED"));
		host.launch("Audio625767", null);
		host.tap(0);
		// Three Preparing states before Stopped mean three attempts at the same track, after which
		// the failure is shown in the title view.
		assertEquals(3, states.stream().filter("Preparing"::equals).count());
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Remote Track One", text(R.id.track_title));
	}

	@Test
	public void retriesAreCountedPerTrack() throws Exception {
		// Each source fails once, 100 ms into its first playing.
		final Set<DataSource> failed = new HashSet<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
			// failed.add returns true only the first time for each source, so each track fails
			// exactly once, 100 ms into playing.
			if (failed.add(source)) info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		host.launch("Audio625767", null);
		host.tap(0);
		host.advance(3500);
		// All three tracks fail once, yet the third is still playing. If the count of attempts
		// carried over from track to track, the later failures would use it up.
		assertPlaying("Live Radio", 2);
	}
}
