/*
 * IntentService that downloads one URL per request on its single worker thread, writing the body
 * to a file and reporting each step through local broadcasts that copy the request's extras.
 * Cancelling spans two threads: onStartCommand records a CANCEL's URI at once on the main thread,
 * a running download polls that set between reads, and the worker clears the URI when it reaches
 * the CANCEL itself.
 */
package com.obbevik.taylorswift;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local
 * broadcast that carries the request's extras (AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME and
 * the rest). The CANCEL action stops the running and the queued downloads of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.obbevik.taylorswift.FileDownloader.action.CANCEL";
    /**
     * Each request sends DOWNLOADING, then PROGRESS at most every 500 ms, then one of DOWNLOADED,
     * CANCELLED or ERROR; a request cancelled before it starts sends only CANCELLED.
     */
    static final String BROADCAST_DOWNLOADING = "com.obbevik.taylorswift.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.obbevik.taylorswift.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.obbevik.taylorswift.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.obbevik.taylorswift.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obbevik.taylorswift.FileDownloader.broadcast.ERROR";

    /**
     * URIs cancelled by a CANCEL that the worker has not reached yet. Every download queued before
     * that CANCEL is handled before it, so handling the CANCEL ends its effect.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Noted at once on the main thread, so the download running on the worker sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI"));
        // Queues every intent, CANCEL included, for onHandleIntent on the worker, one at a time in
        // arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String from = intent.getStringExtra("com.obbevik.taylorswift.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Every download queued before this CANCEL has already run, so the URI can leave the
            // set; a later request for the same URI downloads normally.
            cancelled.remove(from);
            return;
        }

        // A download queued before the CANCEL but not yet started ends here, with no DOWNLOADING
        // broadcast and no connection.
        if (cancelled.contains(from))
        {
            broadcast(reply(intent, BROADCAST_CANCELLED));
            return;
        }

        broadcast(reply(intent, BROADCAST_DOWNLOADING));
        File file = new File(intent.getStringExtra("com.obbevik.taylorswift.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(from).openConnection();
            String accept = intent.getStringExtra("com.obbevik.taylorswift.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Opens the connection; any status but 200 becomes an ERROR that carries the code and
            // the message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // The type is checked before anything is written, so a refused answer leaves no file.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.obbevik.taylorswift.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null)
            {
                // Drops the parameters before comparing: "audio/mpeg; charset=x" becomes
                // "audio/mpeg", which is then compared with each refused type, ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String refusedType : refused)
                    if (refusedType.equalsIgnoreCase(mimeType))
                        throw new IOException("Refused content type " + mimeType + " from " + from);
            }

            // -1 when the server sends no length; PROGRESS passes it on unchanged.
            long total = connection.getContentLength();
            long pos = 0;
            // Starting at 0 makes the first chunk always report.
            long lastReport = 0;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one 8
                // KB buffer.
                while (!cancelled.contains(from) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    pos += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500)
                    {
                        lastReport = now;
                        Intent progress = reply(intent, BROADCAST_PROGRESS);
                        progress.putExtra("com.obbevik.taylorswift.extra.PROGRESS_BYTES", pos);
                        progress.putExtra("com.obbevik.taylorswift.extra.TOTAL_BYTES", total);
                        broadcast(progress);
                    }
                }
                // A cancel that lands after the last read still counts, so the file is deleted and
                // CANCELLED is sent.
                complete = !cancelled.contains(from);
            }
            finally
            {
                out.close();
                in.close();
                // A partly written file is not kept.
                if (!complete)
                    file.delete();
            }
            broadcast(reply(intent, complete ? BROADCAST_DOWNLOADED : BROADCAST_CANCELLED));
        }
        catch (IOException e)
        {
            // Covers connection failures, malformed URLs, refused types, a non-200 status, and
            // read or write errors.
            Intent error = reply(intent, BROADCAST_ERROR);
            error.putExtra("com.obbevik.taylorswift.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(error);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast of the given action that echoes all of the request's extras.
     */
    static Intent reply(Intent request, String action)
    {
        Intent intent = new Intent(action);
        // A receiver's filter must list the default category to match this broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so FROM_URI, TO_PATH and AUTOPLAY come back with each
        // broadcast.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
