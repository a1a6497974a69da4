/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, hands them to setSound, and turns any IOException or RuntimeException
 * into the ERROR broadcast. setSound picks the public folder from the type and copies the bytes
 * there. It then replaces any media store row for that path, sets the default, and confirms the
 * setting by reading the default back.
 */
package com.obbevik.taylorswift;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (a bundled file from
 * the playlist folder in assets, or a remote file) is copied into the matching public folder,
 * registered with the media store as that kind of sound and set with RingtoneManager. The
 * outcome is sent as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * These are the extras onHandleIntent reads: the AudioItem parcelable and the asset subfolder
     * that holds it. The folder is ignored when null or empty, and for remote items.
     */
    static final String EXTRA_AUDIO_ITEM = "com.obbevik.taylorswift.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.obbevik.taylorswift.SetRingtoneService.AUDIO_FOLDER";
    /** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.obbevik.taylorswift.SetRingtoneService.RINGTONE_TYPE";
    /**
     * These two actions are the only results. Exactly one is broadcast locally per request, with
     * no extras.
     */
    static final String ACTION_RINGTONE_SET = "com.obbevik.taylorswift.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.obbevik.taylorswift.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE. setSound sends any value other than
        // notification or alarm to the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // set stays false after any exception, so a failure always broadcasts ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Returns true once RingtoneManager reports the copied file as the default for type.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_ALARM selects DIRECTORY_ALARMS. Any type that is neither notification nor
        // alarm keeps DIRECTORY_RINGTONES.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked. A folder that still does not exist surfaces as a
        // FileNotFoundException, which is an IOException, from FileOutputStream below.
        dir.mkdirs();

        InputStream in;
        String name;
        if (item.isAsset()) {
            // Example: folder "Audio625762/playlist_0" and uri "one.wav" open that folder's one.wav.
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
            // The copy keeps only the asset's own file name, so "sub/one.wav" is saved as one.wav.
            name = new File(item.uri).getName();
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
            // The URL's last path segment names the copy. A URL with no path segments gives null,
            // new File then throws, and the request ends as ERROR.
            name = Uri.parse(item.uri).getLastPathSegment();
        }
        // A file of the same name already in the folder is overwritten.
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        // The finally block closes both streams even when a read or write fails partway.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types, exactly one of these flags is true, so the row is marked only
        // as its own kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // A file set before is registered anew rather than twice.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The insert returns null when the provider stores no row. This reports ERROR without
        // changing any default.
        if (uri == null) {
            return false;
        }
        // RingtoneManager ignores a uri the media store does not know as audio, without an error.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The default is read back to confirm the setting took. A mismatch returns false, which
        // broadcasts ERROR.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
