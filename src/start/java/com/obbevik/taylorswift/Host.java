package com.obbevik.taylorswift;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obbevik.taylorswift.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the part of Android for the app under Robolectric, as the start command and the tests
 * run it: starts a screen from its launcher entry, creates and starts the services the app
 * starts, hands bound services to their connections, runs background work to its end, and
 * reads back what the screen shows. The stubs/ server stands in for the remote hosts, and
 * Robolectric's MediaPlayer shadow for the decoder, given the length of each source.
 */
public final class Host {
	/** Length of the shipped files (1.5 s tones); a live stream has no end that a run reaches. */
	static final int TRACK_MS = 1500;
	/**
	 * 3600000 ms is one hour, far beyond any wait a run makes, so the live source never finishes
	 * during one.
	 */
	static final int LIVE_MS = 3600000;

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, created on first use, so a bind, later starts and direct
	 * lookups from the steps all reach the same object.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * AsyncTasks are sent to this pool; settle treats its running and queued work as pending, and
	 * its four core threads stay alive between tasks.
	 */
	private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Raised before each start, so onStartCommand receives ids 1, 2, 3 and so on across the whole
	 * run.
	 */
	private int startId;
	public Activity screen;
	/** Drives the screen's lifecycle (stop, restart, destroy). */
	public ActivityController<? extends Activity> controller;
	/** Stands in for the system's media store, which Robolectric lacks. */
	public MediaStoreStandIn media;

	public Host() throws Exception {
		// The server answers the localhost URLs that the shadows below are keyed on.
		try {
			StubServer.start(StubServer.DEFAULT_PORT);
		} catch (java.net.BindException e) {
			// One started by hand (its main) already serves the port.
		}
		// Task bodies run on the pool's own threads, and their results are posted to the main
		// looper, which settle idles.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The support library's broadcast manager is one per process, but a JVM runs many tests:
		// each starts with its own, so no receiver of an earlier test's screen answers.
		java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		// The field is private, so access has to be forced; a static field takes null as its
		// instance.
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Registered under MediaStore.AUTHORITY, so the app's media store inserts, type queries
		// and deletes land in this object, and describe later reads its rows.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// A device with its shared storage mounted; Robolectric starts with none.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source gets TRACK_MS except the stub server's live path, which gets LIVE_MS; the 0
		// is the preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				source.equals(DataSource.toDataSource("http://localhost:8625/live")) ? LIVE_MS : TRACK_MS, 0));
		// The MediaMetadataRetriever shadow, the decoder's stand-in, knows the tags it is told: a
		// file handed over by descriptor (a bundled file) gets those of its own RIFF INFO block,
		// and the server's files, which carry none, get fixed ones.
		DataSource.setFileDescriptorTransform(Host::readTags);
		// Tags are keyed by the exact URL string, so the app must use these URLs to read them; an
		// unknown source has no tags.
		for (String name : new String[] {"one", "two", "three"})
			tags("http://localhost:8625/audio/" + name + ".wav", "Server Tone " + name, "Stub Server", "Server Tones", "2025");
		// Binding creates the service as the system does. The screens bind only the player, with
		// several actions, so it answers every bind.
		IBinder binder = service(AudioService.class).onBind(new Intent(app, AudioService.class));
		// onBind runs once here, and Robolectric hands the binder it returns to every bindService
		// for this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
	}

	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> type) {
		// computeIfAbsent builds and creates the service only on the first request for a class, so
		// onCreate runs at most once per Host.
		return (S) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<S>) t).create().get());
	}

	/** Starts the screen named like its launcher entry (a class name or its simple name). */
	public Activity launch(String name, Intent extras) throws Exception {
		// Only this package's activities with a MAIN/LAUNCHER filter are candidates, so a screen
		// without that entry cannot be launched by name.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			String cls = info.activityInfo.name;
			// A simple name must follow a dot: "Player" matches a.b.Player but not
			// a.b.AudioPlayer.
			if (cls.equals(name) || cls.endsWith("." + name)) {
				Intent intent = new Intent(main).setClassName(app, cls).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (extras != null) intent.putExtras(extras);
				// setup runs create, start, postCreate, resume and visible, so the screen is fully
				// shown before settle drains what it queued; the previous controller is simply
				// replaced.
				controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup();
				screen = controller.get();
				settle();
				return screen;
			}
		}
		throw new IllegalArgumentException("No launcher entry " + name);
	}

	/** Recreates the screen as a configuration change does, handing its saved state to the new one. */
	public Activity recreate() throws InterruptedException {
		// The controller saves the old instance's state, destroys it and builds a new one from
		// that bundle; screen must follow, since every view lookup goes through it.
		screen = controller.recreate().get();
		settle();
		return screen;
	}

	/** Tells the retriever's shadow the tags of the source at this path or URL. */
	static void tags(String source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/**
	 * Matches a four-letter tag id, skips the four size bytes after it, and captures the text up
	 * to the NUL that ends the value.
	 */
	private static final Pattern INFO_TAG = Pattern.compile("(INAM|IART|IPRD|ICRD)[\\s\\S]{4}([^\\x00]*)");
	/**
	 * Only these four ids reach the shadow; any other INFO entry is never matched by INFO_TAG.
	 */
	private static final Map<String, Integer> INFO_KEYS = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
			"IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
			"ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);

	/**
	 * Names the RIFF (WAV) file at offset in fd as a source of the retriever's shadow and tells it
	 * the tags of the file's LIST INFO block (INAM, IART, IPRD, ICRD), as a decoder reads them.
	 */
	private static String readTags(FileDescriptor fd, long offset) {
		// The returned string is the key under which the shadow holds this descriptor's tags, so a
		// different descriptor or offset gives a different, tagless key.
		String source = fd + "@" + offset;
		try {
			FileChannel in = new FileInputStream(fd).getChannel();
			// The first eight bytes are the chunk id and then, little-endian, the size of
			// everything after them.
			ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			// A positioned read leaves the channel's own position untouched, so whatever reads the
			// descriptor next still starts where it did.
			in.read(head, offset);
			// A file that does not begin with RIFF still gets a name, but no tags.
			if (!new String(head.array(), 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) return source;
			// The size counts the bytes after the eight-byte header; a size of 1000 means a
			// 1008-byte file, all read into one buffer.
			ByteBuffer riff = ByteBuffer.allocate(head.getInt(4));
			in.read(riff, offset + 8);
			// ISO-8859-1 maps each byte to one char, so the regex sees the bytes one to one.
			String text = new String(riff.array(), StandardCharsets.ISO_8859_1);
			// Searching from the last "INFO" skips the audio data, where bytes could look like a
			// tag; if there is no "INFO", -1 becomes 0 and the whole chunk is scanned.
			Matcher tag = INFO_TAG.matcher(text).region(Math.max(0, text.lastIndexOf("INFO")), text.length());
			while (tag.find()) ShadowMediaMetadataRetriever.addMetadata(source, INFO_KEYS.get(tag.group(1)), tag.group(2));
		} catch (IOException e) {
			// Unreadable: a source without tags.
		}
		return source;
	}

	/** Runs what is due: started and stopped services, queued messages, background tasks. */
	public void settle() throws InterruptedException {
		// quiet marks the last moment anything ran; the method returns after 300 ms with nothing
		// to do, and gives up silently 20 s after it was called.
		long quiet = System.currentTimeMillis(), end = quiet + 20000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			Intent intent;
			// A started service may start others, so this drains the queue until it is empty.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) busy = true;
			// Background threads can post to any looper, so every looper is idled, not just the
			// main one.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			// Pool work counts as busy because its results reach a looper only when it ends.
			if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) busy = true;
			// A task finishing 1 s in keeps settle going until about 1.3 s, so the looper pass
			// after it delivers any result it posted.
			if (busy) quiet = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quiet > 300) return;
			// The pause gives pool threads time to run between passes.
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// The intent's component names the class, and service returns the instance made by the
			// bind or an earlier start rather than a new one.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// An IntentService works through its queue on its own thread and stays for the next.
			service(type).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass on the app's clock, then settles. */
	public void advance(long ms) throws InterruptedException {
		// Time moves in steps of at most 100 ms with a settle after each, so work a timer fires
		// midway runs before the clock moves on; 250 ms gives steps of 100, 100 and 50.
		for (long left = ms; left > 0; left -= 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
			settle();
		}
	}

	/** Sets a device condition: nophone, nostorage, nosettings (WRITE_SETTINGS not granted), rationale (storage). */
	public void device(String condition) {
		switch (condition) {
			// Reads the telephony service through the screen, so a screen must already be
			// launched.
			case "nophone": shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
					.setPhoneType(TelephonyManager.PHONE_TYPE_NONE); break;
			// Replaces the mounted state the constructor set.
			case "nostorage": ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); break;
			case "nosettings": writeSettings(false); break;
			case "rationale": shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true); break;
			default: throw new IllegalArgumentException("Unknown condition " + condition);
		}
	}

	private void writeSettings(boolean allowed) {
		// The mode is set for the app's own uid and package; ERRORED stands for not granted.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The system screen the app opened for a result with this action, taken off the queue. */
	private Intent openedForResult(String action) {
		// Requests are taken from the queue in order, and those with other actions are dropped
		// along the way, so a later call cannot find them.
		for (ShadowActivity.IntentForResult opened; (opened = shadowOf(screen).getNextStartedActivityForResult()) != null; )
			if (action.equals(opened.intent.getAction())) return opened.intent;
		throw new IllegalStateException("The screen opened no " + action);
	}

	/** The system settings screen the app opened returns, WRITE_SETTINGS granted there or not. */
	public void returnFromSettings(boolean granted) throws InterruptedException {
		// The mode changes before the result arrives, so the screen sees the new state if it
		// checks again in its result handling.
		writeSettings(granted);
		shadowOf(screen).receiveResult(openedForResult(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS),
				granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		settle();
	}

	/** The system's permission prompt the app opened returns, answered as the user does. */
	public void answerPermission(boolean grant) throws InterruptedException {
		// The names come from the prompt's own intent, so the answer covers exactly what the
		// screen asked for.
		Intent prompt = openedForResult(PackageManager.ACTION_REQUEST_PERMISSIONS);
		String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// Granting also updates the app's permission state, so later permission checks agree with
		// the result.
		if (grant) shadowOf(app).grantPermissions(names);
		int[] results = new int[names.length];
		// Every requested name gets the same answer; two names denied give {-1, -1}.
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		settle();
	}

	public <V extends View> V view(int id) {
		// The result is cast to the caller's type, so asking for the wrong view type throws
		// ClassCastException at the call site.
		return screen.findViewById(id);
	}

	public void click(int id) throws InterruptedException {
		view(id).performClick();
		settle();
	}

	public void menu(int id) throws InterruptedException {
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	public RecyclerView.ViewHolder row(int position) throws InterruptedException {
		RecyclerView list = view(R.id.recycler);
		// RecyclerView creates holders only during layout, so the list is measured and laid out at
		// a fixed 1080x1920 first.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		// A position that is off screen at that size gives null.
		return list.findViewHolderForAdapterPosition(position);
	}

	public void tap(int position) throws InterruptedException {
		row(position).itemView.performClick();
		settle();
	}

	/** Opens a row's context menu and picks the entry with this title; false when it isn't there. */
	public boolean contextItem(int position, String title) throws InterruptedException {
		// A fresh builder collects whatever the row's context menu listener adds.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals compares text content, so a styled title still matches the plain
			// string.
			if (title.contentEquals(item.getTitle())) {
				// The screen's handler is called directly with the matched item.
				screen.onContextItemSelected(item);
				settle();
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks a cache entry (context menu groups 11 to 19) as the screen's onContextItemSelected
	 * gets it; the screens' context menus do not add those entries themselves.
	 */
	public void cacheAction(int group, int id) throws InterruptedException {
		// The title is only a label; the screen tells entries apart by the group and id given
		// here.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, id, 0, "cache"));
		settle();
	}

	/** Drags the seek bar to ms, as a user does. */
	public void seek(int ms) throws InterruptedException {
		SeekBar bar = view(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener calls follow a real touch: start, change marked as from the user, then
		// stop.
		listener.onStartTrackingTouch(bar);
		// setProgress alone reports the change as not from the user, so the explicit call after it
		// is the one marked as the user's.
		bar.setProgress(ms);
		listener.onProgressChanged(bar, ms, true);
		listener.onStopTrackingTouch(bar);
		settle();
	}

	/** The options menu's item as the screen's action bar holds it, or null. */
	public MenuItem optionsItem(int id) {
		// Searches the window's views rather than the activity's menu, so only items the action
		// bar actually holds are found.
		ActionMenuView bar = find(screen.getWindow().getDecorView(), ActionMenuView.class);
		return bar == null ? null : bar.getMenu().findItem(id);
	}

	private static <V extends View> V find(View view, Class<V> type) {
		// Depth-first: the view itself first, then each child in order, returning the first match.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it is showing; once dismissed this returns null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String text(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// Each non-empty TextView adds one line, in depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** What the screen shows: its title, its rows, the controls, a toast, default sounds set and an open dialog. */
	public String describe() throws InterruptedException {
		StringBuilder out = new StringBuilder();
		// An AppCompat screen with a support action bar takes its title from that bar; any other
		// screen uses the activity title.
		CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
				? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
		out.append("title: ").append(title).append('\n');
		RecyclerView list = view(R.id.recycler);
		// A list without an adapter counts as having no rows.
		int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
		for (int i = 0; i < rows; i++) {
			View row = row(i).itemView;
			// Activated rows get a star and their lines are joined with '|', e.g. "row* 2:
			// Title|Artist".
			out.append(row.isActivated() ? "row* " : "row  ").append(i).append(": ")
					.append(text(row).replace('\n', '|')).append('\n');
		}
		out.append("track: ").append(((TextView) view(R.id.track_title)).getText()).append('\n');
		// The current time gets "(hidden)" when its view is not visible; seek is the bar's raw
		// progress.
		out.append("time: ").append(((TextView) view(R.id.time_current)).getText())
				.append(view(R.id.time_current).getVisibility() == View.VISIBLE ? "" : " (hidden)").append(" / ")
				.append(((TextView) view(R.id.time_total)).getText())
				.append(", seek ").append(((SeekBar) view(R.id.seekbar)).getProgress()).append('\n');
		// Only the play button is checked: visible reads as play, and anything else reads as
		// pause.
		out.append("button: ").append(view(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause").append('\n');
		// The latest toast of the run is reported even after it has gone from the screen.
		if (ShadowToast.getLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		Dialog dialog = dialog();
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			ContentValues row = uri == null ? null : media.rows.get(uri);
			if (row != null) {
				File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
				out.append("default ").append(type == RingtoneManager.TYPE_RINGTONE ? "ringtone" : type == RingtoneManager.TYPE_ALARM ? "alarm" : "notification")
						.append(": ").append(uri).append(" = ").append(file.getParentFile().getName()).append('/').append(file.getName())
						.append(", ").append(file.length()).append(" bytes\n");
			}
		}
		// The dialog comes last, its lines joined with '|'.
		if (dialog != null) out.append("dialog: ").append(text(dialog.getWindow().getDecorView()).replace('\n', '|')).append('\n');
		return out.toString();
	}

	/** Draws the window (Robolectric's native graphics) into a PNG file. */
	public File picture(File file) throws Exception {
		View decor = screen.getWindow().getDecorView();
		// The decor's width and height size the bitmap, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Android's own managed dialogs for the screens (named in robolectric.properties): showDialog
	 * prepares the dialog each time it shows it, and the screen's saved state keeps and restores
	 * them. Robolectric's activity shadow prepares a dialog only when it creates it and keeps
	 * none across recreation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Each override forwards to Activity's own code through the reflector instead of the
			// shadow's version.
			return reflector(Original.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Original.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Original.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Original {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/**
	 * THE HOST'S STAND-IN for the system media store (authority "media"), which Robolectric does
	 * not have. It keeps the rows inserted into it: insert gives a content URI, getType answers
	 * that row's (audio) MIME type as RingtoneManager asks, and delete drops the rows of a file
	 * (the "_data=?" form). Nothing else.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Keyed by the exact URI that insert returned, which describe looks up when it reads the
		 * default sounds.
		 */
		public final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
		/**
		 * One counter serves every table URI, so two inserts give ids 1 and 2 even into different
		 * tables.
		 */
		private long nextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The first insert into any table URI gives that URI with /1 appended.
			Uri row = ContentUris.withAppendedId(uri, nextId++);
			// Copied, so changes the caller makes to its values afterwards do not reach the stored
			// row.
			rows.put(row, new ContentValues(values));
			return row;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(uri);
			// Gives null both for unknown URIs and for rows inserted without a MIME type.
			return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			int before = rows.size();
			// Only the first selection argument is used, compared with each row's data path; uri
			// and where are not read, so matching rows go from every table.
			rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
			// The number of rows removed, 0 when none matched.
			return before - rows.size();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
