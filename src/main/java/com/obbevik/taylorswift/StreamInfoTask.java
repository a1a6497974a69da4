/*
 * Fetches and parses a stream server's statistics page, then reports back through an ItemCallback.
 * doInBackground keeps the stream URI in the uri field, builds the page URL on the same host and
 * port, reads the body and hands it to parse. Any read or number failure becomes null.
 * onPostExecute routes a result to onResult, and null to onError together with the saved uri.
 */
package com.obbevik.taylorswift;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its host's Shoutcast-style page
 * scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Executed with the stream URI.
 */
public class StreamInfoTask extends MetadataTask<String, ItemResult> {

    /**
     * Receives the lookup's outcome on the main thread.
     */
    public interface ItemCallback {
        /** The code onError gets when the page could not be read or parsed. */
        int ERROR_LOOKUP_FAILED = -1;

        void onResult(ItemResult result);

        void onError(String uri, int code);
    }

    /** Stream hosts answer 7.html with their admin page unless the client looks like a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private final ItemCallback callback;
    private String uri;

    public StreamInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... params) {
        // Only the first argument is used. It is stored so onPostExecute can name the stream if
        // the lookup fails.
        uri = params[0];
        try {
            URL streamUrl = new URL(uri);
            // The stream's path and query are dropped: a stream at port 8000 with path /live gives
            // /7.html on the same host and port 8000. A URI without a port gives -1, which URL
            // treats as the protocol's default port.
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Both waits are capped at 15 seconds, so an unresponsive host ends in onError rather
            // than blocking indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                String page = Playlist.readAll(in);
                in.close();
                return parse(page);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: "<html><body>3,1,9,100,2,128,Artist - Song, Live</body></html>" gives 3 listeners,
     * online, peak 9, max 100, 2 unique, 128 kbps and the title "Artist - Song, Live" (the title
     * keeps its commas). Returns null when a field is missing.
     */
    static ItemResult parse(String page) {
        // Tags are removed before splitting. The limit of 7 stops splitting after the sixth comma,
        // so the title keeps its own commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A body with fewer than six commas, such as a plain error page, has no full record.
        if (fields.length < 7) {
            return null;
        }
        // Each field is trimmed so padded text such as " 3 " parses. A non-numeric field throws
        // NumberFormatException, which doInBackground catches.
        return new ItemResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(uri, ItemCallback.ERROR_LOOKUP_FAILED);
        }
    }
}
