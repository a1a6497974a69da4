/*
 * Drives the ringtone, notification and alarm flows through a Host and checks two outcomes: the
 * broadcasts SetRingtoneService sends over LocalBroadcastManager, and the default sound
 * RingtoneManager reports afterwards. JUnit builds a fresh instance for every test, so each test
 * starts with its own Host, an empty broadcast list and a receiver that records every RINGTONE_SET
 * or ERROR action until the test ends. The sound helper follows the default URI into host.media's
 * rows to reach the copied file. A passing check therefore means the file was written to the right
 * public folder, registered with its kind flag and made the default. Tests that are not about the
 * storage request grant storage first.
 */
package com.obbevik.taylorswift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obbevik.taylorswift.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm, as the screens run it: the row's
 * context menu, the WRITE_SETTINGS and storage permission flows, the refusals, and
 * SetRingtoneService copying the track, registering it with the media store (the host's
 * stand-in) and making it the default through RingtoneManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The assertions compare these with the receiver's trimmed actions, so they must equal the
	 * last part of the service's action names.
	 */
	private static final String SET = "RINGTONE_SET";
	private static final String ERROR = "ERROR";

	private final Host host;
	/** The service's broadcasts, by their last name part. */
	private final List<String> broadcasts = new ArrayList<>();

	/**
	 * The receiver is registered here, before any test step can start the service, so no broadcast
	 * sent during a test is missed.
	 */
	public RingtoneTest() throws Exception {
		host = new Host();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, so an action ending in '.ERROR' is
				// stored as ERROR. An action without a dot is kept whole, because lastIndexOf
				// gives -1 and substring(0) returns the full string.
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	/**
	 * Grants through the application's shadow before the pick, so the flow finds the permission
	 * already held. The tests that check the request itself leave this out.
	 */
	private void grantStorage() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The row's context menu entries. */
	private List<String> entries(int row) throws InterruptedException {
		// Fills a fresh ContextMenuBuilder from the row's item view, as a long press would, and
		// reads the titles in insertion order. The assertions therefore check the order of the
		// entries as well as which ones appear.
		ContextMenuBuilder menu = new ContextMenuBuilder(host.screen);
		host.row(row).itemView.createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** The open dialog's message, then its button is pressed. */
	private String answer(int button) throws InterruptedException {
		AlertDialog dialog = (AlertDialog) host.dialog();
		// The message is read before the click, because pressing an AlertDialog button dismisses
		// the dialog. The host is settled after the click, so the caller asserts on the state the
		// button's handler left.
		String message = Host.text(dialog.findViewById(android.R.id.message));
		dialog.getButton(button).performClick();
		host.settle();
		return message;
	}

	/**
	 * The file of the default sound of this type, as RingtoneManager names it and the media store
	 * has it registered, checked to be in the folder and flagged as that kind; null when none.
	 */
	private File sound(int type, String folder, String kind) {
		// Returns null both when there is no default URI and when the media rows do not hold it;
		// the tests use this to show that nothing was set.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		ContentValues row = uri == null ? null : host.media.rows.get(uri);
		if (row == null) return null;
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// Otherwise the file must sit directly in the public folder for its type, such as
		// DIRECTORY_ALARMS for TYPE_ALARM. Its kind column, such as IS_ALARM, must also be true,
		// or the assertion fails instead of returning.
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
		assertTrue(row.getAsBoolean(kind));
		return file;
	}

	private static byte[] bytes(InputStream in) throws Exception {
		// Reads the whole stream and closes it, so callers can pass an open asset or URL stream
		// inline.
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void ringtoneIsOfferedOnlyWithTelephony() throws Exception {
		host.launch("Audio625762", null);
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
				entries(0));
		// With the device switched to "nophone", the same row loses only 'Set as ringtone', and
		// the other entries keep their order.
		host.device("nophone");
		assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), entries(0));
	}

	@Test
	public void bundledTracksBecomeEachDefault() throws Exception {
		grantStorage();
		host.launch("Audio625762", null);
		host.contextItem(0, "Set as ringtone");
		host.contextItem(1, "Set as notification sound");
		host.contextItem(2, "Set as alarm sound");
		// Each of the three picks sends its own RINGTONE_SET: row 0 sets the ringtone, row 1 the
		// notification and row 2 the alarm.
		assertEquals(Arrays.asList(SET, SET, SET), broadcasts);
		File ringtone = sound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		// The ringtone file must match the bundled asset byte for byte, so the copy leaves the
		// track unchanged.
		assertArrayEquals(bytes(host.app.getAssets().open("Audio625762/playlist_0/track1.wav")), Files.readAllBytes(ringtone.toPath()));
		assertEquals("track2.wav", sound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION).getName());
		assertEquals("track3.wav", sound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM).getName());
	}

	@Test
	public void remoteTracksAreDownloadedAndBecomeDefaults() throws Exception {
		grantStorage();
		host.launch("Audio625767", null);
		host.contextItem(1, "Set as notification sound");
		// Audio625800 turns its menu group 3 into the alarm type itself.
		host.launch("Audio625800", null);
		host.contextItem(2, "Set as alarm sound");
		// The list belongs to the test, not to a screen, so launching a second screen does not
		// clear the first broadcast.
		assertEquals(Arrays.asList(SET, SET), broadcasts);
		File notification = sound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		// The expected bytes are fetched again from the server. They can only match because
		// StubServer builds the same tone every time for the same name.
		assertArrayEquals(bytes(new URL("http://localhost:8625/audio/two.wav").openStream()), Files.readAllBytes(notification.toPath()));
		assertEquals("three.wav", sound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM).getName());
	}

	@Test
	public void writeSettingsIsGrantedThroughTheSettingsScreen() throws Exception {
		grantStorage();
		host.launch("Audio625762", null);
		host.device("nosettings");
		host.contextItem(0, "Set as alarm sound");
		assertEquals("Setting the sound needs permission to change system settings.", answer(DialogInterface.BUTTON_POSITIVE));
		// The positive button must have opened the write-settings screen for a result, with the
		// app's package URI and request code 50.
		ShadowActivity.IntentForResult opened = shadowOf(host.screen).peekNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
		assertEquals("package:com.obbevik.taylorswift", opened.intent.getDataString());
		assertEquals(50, opened.requestCode);
		host.returnFromSettings(false);
		// Coming back without the permission drops the request, so no broadcast follows.
		assertTrue(broadcasts.isEmpty());

		// A second pick goes through the dialog again. The single SET afterwards shows that the
		// refused first request was not replayed when the grant came.
		host.contextItem(0, "Set as alarm sound");
		answer(DialogInterface.BUTTON_POSITIVE);
		host.returnFromSettings(true);
		assertEquals(Arrays.asList(SET), broadcasts);
		assertEquals("track1.wav", sound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM).getName());
	}

	@Test
	public void storagePermissionIsRequestedAndADeclineDropsTheRequest() throws Exception {
		host.launch("Audio625767", null);
		host.contextItem(1, "Set as ringtone");
		// The request code follows the kind of sound: 1 for the ringtone here and 3 for the alarm
		// below.
		assertEquals(1, shadowOf(host.screen).getLastRequestedPermission().requestCode);
		host.answerPermission(false);
		assertTrue(broadcasts.isEmpty());

		host.contextItem(1, "Set as alarm sound");
		assertEquals(3, shadowOf(host.screen).getLastRequestedPermission().requestCode);
		host.answerPermission(true);
		assertEquals(Arrays.asList(SET), broadcasts);
		assertEquals("two.wav", sound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM).getName());
		// The declined ringtone must leave no default ringtone behind, not merely send no
		// broadcast.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void rationaleDialogComesBeforeTheRequest() throws Exception {
		host.launch("Audio625800", null);
		host.device("rationale");
		host.contextItem(0, "Set as alarm sound");
		assertEquals("Saving the track needs permission to write to storage.", answer(DialogInterface.BUTTON_NEGATIVE));
		// Declining the rationale must not fall through to the system request, so no permission
		// has been requested at all.
		assertNull(shadowOf(host.screen).getLastRequestedPermission());

		host.contextItem(0, "Set as alarm sound");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(host.screen).getLastRequestedPermission().requestCode);
		host.answerPermission(true);
		assertEquals(Arrays.asList(SET), broadcasts);
		assertEquals("one.wav", sound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM).getName());
	}

	@Test
	public void refusalsShowTheirToasts() throws Exception {
		host.launch("Audio625767", null);
		host.contextItem(0, "Set as ringtone");
		// The phone is gone by the time the user grants storage.
		host.device("nophone");
		// The phone is checked again when the grant arrives, not only when the menu was built.
		host.answerPermission(true);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		host.contextItem(2, "Set as alarm sound");
		// Row 2 is the live stream, Live Radio, which is refused with its own toast.
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

		host.launch("Audio625800", null);
		host.device("nostorage");
		host.contextItem(0, "Set as alarm sound");
		assertEquals("Cannot set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		// None of the three refusals reaches the service.
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void failedDownloadBroadcastsError() throws Exception {
		grantStorage();
		host.launch("Audio625767", null);
		// start returns the server already running in this JVM, so this stops the shared server.
		// The finally block starts it again for the tests that follow.
		StubServer.start(StubServer.DEFAULT_PORT).stop();
		try {
			host.contextItem(0, "Set as notification sound");
		} finally {
			StubServer.start(StubServer.DEFAULT_PORT);
		}
		assertEquals(Arrays.asList(ERROR), broadcasts);
		// The failed download must leave the notification default unset as well as send ERROR.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
