package com.obbevik.taylorswift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obbevik.taylorswift.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
	static final int LIVE_MS = 3600000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private int startId;
	public Activity screen;

	public Host() throws Exception {
		StubServer.start(StubServer.DEFAULT_PORT);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				source.toString().contains("/live") ? LIVE_MS : TRACK_MS, 0));
		// Binding creates the service as the system does. The screens bind only the player, with
		// several actions, so it answers every bind.
		IBinder binder = service(AudioService.class).onBind(new Intent(app, AudioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
	}

	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> type) {
		return (S) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<S>) t).create().get());
	}

	/** Starts the screen named like its launcher entry (a class name or its simple name). */
	public Activity launch(String name, Intent extras) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			String cls = info.activityInfo.name;
			if (cls.equals(name) || cls.endsWith("." + name)) {
				Intent intent = new Intent(main).setClassName(app, cls).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (extras != null) intent.putExtras(extras);
				screen = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
				settle();
				return screen;
			}
		}
		throw new IllegalArgumentException("No launcher entry " + name);
	}

	/** Runs what is due: started and stopped services, queued messages, background tasks. */
	public void settle() throws InterruptedException {
		long quiet = System.currentTimeMillis(), end = quiet + 20000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) busy = true;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) busy = true;
			if (busy) quiet = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quiet > 300) return;
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// An IntentService works through its queue on its own thread and stays for the next.
			service(type).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass on the app's clock, then settles. */
	public void advance(long ms) throws InterruptedException {
		for (long left = ms; left > 0; left -= 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
			settle();
		}
	}

	public <V extends View> V view(int id) {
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
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position);
	}

	public void tap(int position) throws InterruptedException {
		row(position).itemView.performClick();
		settle();
	}

	/** Opens a row's context menu and picks the entry with this title; false when it isn't there. */
	public boolean contextItem(int position, String title) throws InterruptedException {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				screen.onContextItemSelected(item);
				settle();
				return true;
			}
		}
		return false;
	}

	/** Drags the seek bar to ms, as a user does. */
	public void seek(int ms) throws InterruptedException {
		SeekBar bar = view(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(ms);
		listener.onProgressChanged(bar, ms, true);
		listener.onStopTrackingTouch(bar);
		settle();
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String text(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** What the screen shows: its title, its rows, the controls, a toast and an open dialog. */
	public String describe() throws InterruptedException {
		StringBuilder out = new StringBuilder();
		CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
				? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
		out.append("title: ").append(title).append('\n');
		RecyclerView list = view(R.id.recycler);
		int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
		for (int i = 0; i < rows; i++) {
			View row = row(i).itemView;
			out.append(row.isActivated() ? "row* " : "row  ").append(i).append(": ")
					.append(text(row).replace('\n', '|')).append('\n');
		}
		out.append("track: ").append(((TextView) view(R.id.track_title)).getText()).append('\n');
		out.append("time: ").append(((TextView) view(R.id.time_current)).getText()).append(" / ")
				.append(((TextView) view(R.id.time_total)).getText())
				.append(", seek ").append(((SeekBar) view(R.id.seekbar)).getProgress()).append('\n');
		out.append("button: ").append(view(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause").append('\n');
		if (ShadowToast.getLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		Dialog dialog = dialog();
		if (dialog != null) out.append("dialog: ").append(text(dialog.getWindow().getDecorView()).replace('\n', '|')).append('\n');
		return out.toString();
	}

	/** Draws the window (Robolectric's native graphics) into a PNG file. */
	public File picture(File file) throws Exception {
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
