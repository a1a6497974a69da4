/*
 * Runs one screen as a script. It builds a Host, listens for that screen's playlist manager
 * broadcasts, launches the screen, then applies each step from the steps property in order. The
 * screen's description is printed after launch and after every step. Every step goes through the
 * Host and ends settled, so each printout includes what the step set off. After the last step it
 * writes a PNG of the window under target/screens.
 */
package com.obbevik.taylorswift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.obbevik.taylorswift.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command: opens the screen named by -Dscreen from its launcher entry, runs the
 * steps in -Dsteps (comma-separated), printing what the screen shows after each, and writes a
 * picture of the window. Steps: tap:N, play, pause, prev, next, shuffle, repeat (the
 * controls), menu:stop|share|refresh|goto (options menu), seek:MS, wait:MS,
 * context:N:Entry title, cache:GROUP:ID (a cache entry of the row context menu's groups 11 to 19), ok (the open dialog's button), cancel (its other button),
 * device:nophone|nostorage|nosettings|rationale, settings:grant|deny (the system settings screen
 * returns), permission:grant|deny (the permission prompt is answered), back, close (stop and destroy the screen),
 * open (start it again), screen:NAME[:TRACK] (open another screen, with that AutoPlayTrack),
 * notification (open the player's notification), restart (leave the screen and return), age:FILE:HOURS (date a saved playlist file's
 * timestamp back), server:off|on, recreate (as a configuration change does). The playlist manager's broadcasts are printed as they come.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		// A fully qualified name works too, since only the part after the last dot goes into the
		// broadcast actions.
		String name = System.getProperty("screen", "Audio625762");
		Host host = new Host();
		IntentFilter filter = new IntentFilter();
		// Actions are built from the screen's simple name: for a screen X, the saved action is the
		// package prefix, then X, then .PlaylistManager.broadcast.PLAYLIST_SAVED.
		for (String kind : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction("com.obbevik.taylorswift." + name.substring(name.lastIndexOf('.') + 1) + ".PlaylistManager.broadcast." + kind);
		// Every category an intent carries must be in the filter, so this lets broadcasts that
		// carry the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before launch, so the broadcasts the screen sends while opening are printed
		// too; Host cleared the manager, so only this run's receivers answer.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.obbevik.taylorswift.PlaylistManager.extra.STATUS");
				// Only the last action segment is printed, plus the status when present, e.g.
				// "broadcast: PLAYLIST_LOADED, refresh idle".
				System.out.println("broadcast: " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (status != null ? " " + status : "") + ", refresh " + refresh(host));
			}
		}, filter);
		host.launch(name, null);
		System.out.println("== " + name + " opened\n" + host.describe());
		// An empty steps property splits into one empty string, which is skipped.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) continue;
			// A limit of 3 keeps any later colons in the third part, so "context:2:Save as: copy"
			// keeps its title whole.
			String[] part = step.trim().split(":", 3);
			switch (part[0]) {
				case "tap": host.tap(Integer.parseInt(part[1])); break;
				case "play": host.click(R.id.play); break;
				case "pause": host.click(R.id.pause); break;
				case "prev": host.click(R.id.prev); break;
				case "next": host.click(R.id.next); break;
				case "shuffle": host.click(R.id.indicator_shuffle); break;
				case "repeat": host.click(R.id.indicator_repeat); break;
				// Menu ids are looked up by resource name; "goto" is the only shorthand.
				case "menu": host.menu(host.app.getResources().getIdentifier(
						part[1].equals("goto") ? "goto_current_track" : part[1], "id", host.app.getPackageName())); break;
				case "seek": host.seek(Integer.parseInt(part[1])); break;
				case "wait": host.advance(Long.parseLong(part[1])); break;
				case "context":
					if (!host.contextItem(Integer.parseInt(part[1]), part[2])) System.out.println("(no entry " + part[2] + ")");
					break;
				case "cache":
					host.cacheAction(Integer.parseInt(part[1]), Integer.parseInt(part[2]));
					// Lists the cache service's current directory afterwards, so the effect of the
					// cache action shows.
					System.out.println("cache dir: " + java.util.Arrays.toString(new File(host.service(AudioCacheService.class).getCurrentCacheDir()).list()));
					break;
				case "device": host.device(part[1]); break;
				case "settings": host.returnFromSettings(part[1].equals("grant")); break;
				case "permission": host.answerPermission(part[1].equals("grant")); break;
				// button2 is the negative button and button1 the positive one; both steps need a
				// dialog to be showing.
				case "cancel": host.dialog().findViewById(android.R.id.button2).performClick(); host.settle(); break;
				case "ok": host.dialog().findViewById(android.R.id.button1).performClick(); host.settle(); break;
				case "back": host.screen.onBackPressed(); host.settle(); break;
				// Pause and stop are settled before destroy, so whatever the screen starts on
				// stopping runs while it still exists.
				case "close": host.controller.pause().stop(); host.settle(); host.controller.destroy(); host.settle(); break;
				// Builds a fresh controller and screen; the destroyed one is dropped.
				case "open": host.launch(name, null); break;
				case "screen": host.launch(part[1], part.length > 2 ? new Intent().putExtra("AutoPlayTrack", Integer.parseInt(part[2])) : null); break;
				case "notification":
					// Reads the last foreground notification of the single player instance.
					android.app.Notification shown = org.robolectric.Shadows.shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
					if (shown == null) { System.out.println("(no notification)"); break; }
					Intent open = org.robolectric.Shadows.shadowOf(shown.contentIntent).getSavedIntent();
					System.out.println("notification opens " + open.getComponent().getClassName() + " fromNotification=" + open.getBooleanExtra("fromNotification", false));
					// The notification's intent is started as a new activity and becomes the
					// screen, but the controller still belongs to the previous one.
					host.screen = org.robolectric.Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(android.app.Activity.class), open).setup().get();
					host.settle();
					break;
				// Leaves and returns to the same instance, with each half settled.
				case "restart": host.controller.pause().stop(); host.settle(); host.controller.restart().resume(); host.settle(); break;
				case "recreate": host.recreate(); break;
				case "age":
					File file = host.app.getFileStreamPath(part[1]);
					JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
					// The saved timestamp moves back by HOURS in milliseconds: age:list.json:2
					// subtracts 7200000.
					json.put("timestamp", json.getLong("timestamp") - Long.parseLong(part[2]) * 3600000L);
					Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
					break;
				case "server":
					if ("off".equals(part[1])) StubServer.start(StubServer.DEFAULT_PORT).stop();
					else StubServer.start(StubServer.DEFAULT_PORT);
					break;
				default: throw new IllegalArgumentException("Unknown step " + step);
			}
			// Only the next started activity is read per step, printed with its action and text
			// extra.
			Intent sent = org.robolectric.Shadows.shadowOf(host.screen).getNextStartedActivity();
			if (sent != null) System.out.println("started: " + sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
			System.out.println("== after " + step + "\n" + host.describe() + "refresh: " + refresh(host));
		}
		// Written after all steps, so the picture shows the final state.
		File picture = host.picture(new File("target/screens/" + name + ".png"));
		System.out.println("picture: " + picture.getAbsolutePath());
	}

	/** The refresh item: none, idle, or showing progress. */
	static String refresh(Host host) {
		MenuItem item = host.optionsItem(R.id.refresh);
		// An action view on the refresh item means it is showing progress; no such item in the
		// action bar gives "none".
		return item == null ? "none" : MenuItemCompat.getActionView(item) != null ? "progress" : "idle";
	}
}
