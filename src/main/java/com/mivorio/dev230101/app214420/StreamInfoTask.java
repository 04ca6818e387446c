/*
 * Runs in the background to fetch the status page of the stream's server and parse it into a
 * StreamInfo, then reports on the main thread through the Listener. A failed fetch or an
 * unparsable body yields null and records a message and code in fields, which onPostExecute passes
 * to onError before handing the null result to onStreamInfo.
 */
package com.mivorio.dev230101.app214420;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's host. Its body, maybe
 * wrapped in HTML tags, is "current listeners,stream status,peak,max,unique listeners,bitrate,song
 * title", the title possibly holding commas itself.
 */
final class StreamInfoTask extends MetadataTask<String, StreamInfo> {

    interface Listener {
        /** Gets null after an onError. */
        void onStreamInfo(StreamInfo info);

        /**
         * Code -1: the page could not be fetched, and message is the stream URL. Code -3: the page
         * could not be read, and message is its body.
         */
        default void onError(String message, int code) {
        }
    }

    private final Listener listener;
    /**
     * Written by doInBackground and read only by onPostExecute, which runs after it.
     */
    private String errorMessage;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        String body;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's protocol, host and port but swaps the path; a URL without a port
            // gives -1 here, which means the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers send the stream itself, not the page, to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                body = read(connection.getInputStream());
            } finally {
                // The finally disconnects even when reading the body fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, a bad URL included, reports code -1 with the stream URL.
            errorMessage = urls[0];
            errorCode = -1;
            return null;
        }
        // Strips tags, then splits into at most 7 parts so commas in the title stay in the last
        // field: "12,1,40,100,30,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length == 7) {
            try {
                int[] values = new int[6];
                for (int i = 0; i < values.length; i++) {
                    // Trimming lets numbers carry spaces around them; a non-number falls through
                    // to the error below.
                    values[i] = Integer.parseInt(fields[i].trim());
                }
                // The title is kept exactly as it follows the sixth comma, untrimmed.
                return new StreamInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
            } catch (NumberFormatException e) {
                // Read as a bad body below.
            }
        }
        // Both a short body and a non-numeric field end here with code -3.
        errorMessage = body;
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onStreamInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream whether or not reading fails.
            in.close();
        }
    }
}
