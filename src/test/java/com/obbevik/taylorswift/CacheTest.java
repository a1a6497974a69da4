/*
 * Drives AudioCacheService the way its callers do and checks what it publishes. Each test gets a
 * new Host, with write access to external storage granted to its application, the
 * AudioCacheService from that Host, and a receiver that records every cache broadcast into heard.
 * Tests reach the service by starting it with send, by calling it through bind, or through a
 * screen's cache actions. Each test calls host.settle before it reads heard, the files, the
 * service's map, or a map read back with AudioCacheLoader. tearDown unregisters the receiver and
 * destroys the service so that nothing carries over into the next test.
 */
package com.obbevik.taylorswift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.obbevik.taylorswift.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache as its users drive it: intents to AudioCacheService, its binder, and the
 * screens' cache actions; results read from its local broadcasts, the files and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The two audio URIs used as cache keys. The screen tests show that the cache actions on row 0
	 * reach ONE and those on row 1 reach TWO.
	 */
	static final String ONE = "http://localhost:8625/audio/one.wav";
	static final String TWO = "http://localhost:8625/audio/two.wav";
	/**
	 * Extras are named EXTRA plus a name. Requests are named CACHE plus "action." and a name, and
	 * replies CACHE plus "broadcast." and a name.
	 */
	static final String EXTRA = "com.obbevik.taylorswift.extra.";
	static final String CACHE = "com.obbevik.taylorswift.AudioCache.";

	private Host host;
	private AudioCacheService service;
	/**
	 * Holds every matching broadcast of the whole test in arrival order, which is why
	 * heard(action) has to search it for the latest one.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The grant is made before the service is obtained, so the service already holds the
		// permission when the test starts.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		service = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
			filter.addAction(CACHE + "broadcast." + action);
		// An intent matches only if each of its categories is in the filter, so the service's
		// broadcasts may carry CATEGORY_DEFAULT or no category at all.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// The broadcast manager and the map registry outlive a test; the service leaves both.
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		service.onDestroy();
	}

	/** The last broadcast of this action, or null. */
	private Intent heard(String action) {
		// The loop keeps overwriting last, so the final match wins. If nothing matched, the result
		// stays null, which htmlAnswerIsRefused relies on.
		Intent last = null;
		for (Intent intent : heard)
			if (intent.getAction().equals(CACHE + "broadcast." + action)) last = intent;
		return last;
	}

	/** Starts the service with an action and string extras (name, value, ...), then settles. */
	private void send(String action, String... extras) throws InterruptedException {
		// Extras come in name/value pairs. An odd count would make extras[i + 1] throw
		// ArrayIndexOutOfBoundsException before the service is started.
		Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		host.app.startService(intent);
		// Every assertion that follows a send relies on this settle having run before send
		// returns.
		host.settle();
	}

	/** Binds as the screens' cacheConnection does. */
	private AudioCacheService bind() {
		// Unwraps the ServiceBinder that onBind returns into the service that its serviceRef
		// holds. boundSwitchesCachesAndMergesOldOne checks that this is the same instance as
		// service.
		return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(host.app, AudioCacheService.class))).serviceRef.get();
	}

	@Test
	public void downloadWritesFileAndSavesMap() throws Exception {
		// Naming the cache before the download is what makes the download save its map as
		// download.dat, which the SAVED broadcast and readMap then confirm.
		bind().setCurrentCache("download.dat");
		host.settle();
		send("DOWNLOAD", "FROM_URI", ONE);

		Intent downloaded = heard("DOWNLOADED");
		assertEquals(ONE, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(file.length() > 1000);
		// The path in the DOWNLOADED broadcast, the service's own path for the item, and the path
		// in the saved map must all agree.
		assertEquals(file.getPath(), service.getItemPath(ONE));
		assertEquals("download.dat", heard("SAVED").getStringExtra(EXTRA + "FILENAME"));
		AudioCacheMap saved = AudioCacheLoader.readMap(host.app, "download.dat");
		assertTrue(saved.isCached(ONE));
		assertEquals(file.getPath(), saved.getItemPath(ONE));

		// Asked again, the file is already there: no download, and the service stays out of the
		// foreground.
		send("DOWNLOAD", "FROM_URI", ONE);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		send("DOWNLOAD", "FROM_URI", ONE);
		File file = new File(service.getItemPath(ONE));
		assertTrue(file.exists());

		send("DELETE", "FROM_URI", ONE);
		assertFalse(file.exists());
		assertEquals(file.getPath(), heard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(ONE));
		// The delete keeps the entry in the map and returns it to READY, yet isCached is false, so
		// having an item is not the same as being cached.
		assertEquals(CacheState.READY, service.getItem(ONE).state);
	}

	@Test
	public void saveCacheThenLoadCache() throws Exception {
		send("DOWNLOAD", "FROM_URI", ONE);
		send("SAVE_CACHE", "FILENAME", "saved.dat");
		assertEquals("saved.dat", heard("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// getMap is static and keyed by file name, so it returns the map object that the service
		// holds for saved.dat.
		AudioCacheMap inMemory = AudioCacheService.getMap("saved.dat");

		send("LOAD_CACHE", "FILENAME", "saved.dat");
		AudioCacheMap loaded = AudioCacheService.getMap("saved.dat");
		// LOAD_CACHE replaces the registered map with a new object read from the file instead of
		// keeping the one already in memory.
		assertNotSame(inMemory, loaded);
		assertTrue(loaded.isCached(ONE));
	}

	@Test
	public void boundSwitchesCachesAndMergesOldOne() throws Exception {
		AudioCacheService cache = bind();
		assertSame(service, cache);
		cache.setCurrentCache("old.dat");
		host.settle();
		cache.enqueueDownload(ONE);
		host.settle();
		cache.setCurrentCache("current.dat");
		host.settle();
		// The switch to current.dat leaves ONE behind in old.dat's map.
		assertFalse(cache.hasItem(ONE));

		cache.mergeAndDelete("old.dat");
		host.settle();
		// mergeAndDelete first loads old.dat, which the LOADED broadcast names. It then adds its
		// entries to the current map and removes the old file.
		assertEquals("old.dat", heard("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isCached(ONE));
		assertFalse(host.app.getFileStreamPath("old.dat").exists());
		assertTrue(AudioCacheService.getMap("current.dat").isCached(ONE));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String page = "http://localhost:8625/page.html";
		send("DOWNLOAD", "FROM_URI", page);

		assertNotNull(heard("ERROR"));
		assertNull(heard("DOWNLOADED"));
		assertEquals(CacheState.ERROR, service.getItem(page).state);
		assertFalse(service.isCached(page));
		// A refused download still has a path from getItemPath, but no file exists there.
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void screenCacheAndDeleteReachService() throws Exception {
		host.launch("Audio625767", null);
		// The screen's context menu has no cache entries; its handler takes groups 12 and 19.
		host.cacheAction(12, 0);
		File file = new File(service.getItemPath(ONE));
		assertTrue(service.isCached(ONE));
		assertTrue(file.exists());

		host.cacheAction(19, 0);
		assertFalse(service.isCached(ONE));
		assertFalse(file.exists());
	}

	@Test
	public void screenCacheAndPlayStartsTrackOnceDownloaded() throws Exception {
		host.launch("Audio625767", null);
		// Group 11 on row 1 caches TWO and then plays it. The assertions show that the download
		// finished before the player started.
		host.cacheAction(11, 1);
		assertTrue(service.isCached(TWO));
		AudioService player = host.service(AudioService.class);
		assertEquals(TWO, player.getCurrentItem().uri);
		assertTrue(player.isPlaying());
	}

	@Test
	public void downloadForAnotherCacheIsSavedThere() throws Exception {
		AudioCacheService cache = bind();
		cache.setCurrentCache("first.dat");
		host.settle();
		// The download is still queued when the current cache changes.
		cache.enqueueDownload(ONE);
		cache.setCurrentCache("second.dat");
		host.settle();

		assertEquals(ONE, heard("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The download was queued while first.dat was current. The finished item goes into
		// first.dat, and the map of second.dat never gets it.
		assertFalse(cache.hasItem(ONE));
		assertTrue(AudioCacheLoader.readMap(host.app, "first.dat").isCached(ONE));
	}

	@Test
	public void fullCacheEvictsOldestAndDeletesItsFile() throws Exception {
		AudioCacheService cache = bind();
		send("DOWNLOAD", "FROM_URI", ONE);
		File file = new File(cache.getItemPath(ONE));
		// This adds defaultCacheSize new keys after ONE. ONE, the oldest entry, is the one
		// evicted, while key0, the next oldest, stays.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
			cache.setItemSize("key" + i, i);
		host.settle();

		assertFalse(cache.hasItem(ONE));
		assertTrue(cache.hasItem("key0"));
		assertFalse(file.exists());
		assertEquals(ONE, heard("DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void namingCacheKeepsEarlierDownloadsOverLoadedEntries() throws Exception {
		// The named cache's file holds an older entry for ONE and one for TWO.
		AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		older.setItemStatus(ONE, CacheState.READY);
		older.setItemSize(TWO, 7);
		AudioCacheSaver.writeMap(host.app, "named.dat", older);
		send("DOWNLOAD", "FROM_URI", ONE);

		bind().setCurrentCache("named.dat");
		host.settle();
		assertEquals("named.dat", heard("LOADED").getStringExtra(EXTRA + "FILENAME"));
		// After the load, ONE stays cached, because the earlier download wins over the READY entry
		// from the file. TWO comes from the file with its size of 7.
		assertTrue(service.isCached(ONE));
		assertEquals(7, service.getItem(TWO).size);
	}
}
