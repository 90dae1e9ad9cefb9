/*
 * Fetches and parses a live stream's status in the background: doInBackground turns the stream URL
 * into the status page URL of the same host and port, reads the page and hands it to parse. Every
 * failure returns null after setting errorCode, and onPostExecute uses that null to choose between
 * onResult and onError, passing on the code and the stream URL.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a live stream's status from its server's status page, executed with the stream's URL.
 * The page is the SHOUTcast "7.html" at the root of the stream's host and port; its body holds
 * one line of comma-separated values:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * The result or the error goes to the DownloadListener on the main thread; a cancelled load
 * reports nothing.
 */
final class DataSourceCallbacks extends TrackInfoTask<String, LoadResult> {

    interface DownloadListener {

        void onResult(LoadResult result);

        /**
         * @param url the stream URL the task was executed with
         * @param errorCode -1 the URL names no http(s) server, -2 the server did not answer,
         *        -3 the server's page is not a status page, -4 the server answered with an HTTP
         *        error. -1 and -3 will not change on a retry; -2 and -4 may.
         */
        void onError(String url, int errorCode);
    }

    /**
     * Negative so they can never be mistaken for a count or an HTTP status.
     */
    static final int ERROR_BAD_URL = -1;
    static final int ERROR_NO_ANSWER = -2;
    static final int ERROR_NOT_STATUS_PAGE = -3;
    static final int ERROR_HTTP_STATUS = -4;

    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadListener listener;
    private String url;
    /**
     * Set only on the paths that return null; onPostExecute reads it only in that case.
     */
    private int errorCode;

    DataSourceCallbacks(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        // Only the first URL is used; it is kept for the error report.
        url = urls[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            // Other schemes, such as a file or ftp URL, cannot reach a status page and are
            // rejected before any connection.
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            // Only the host and port are kept: a stream at port 8000 with path "/stream" becomes
            // "/7.html" on the same host and port, and a URL without a port keeps the scheme's
            // default port.
            statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        }

        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            // Both timeouts are 10 seconds, so a silent server ends in ERROR_NO_ANSWER instead of
            // blocking the task.
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Redirects and any status other than 200 count as HTTP errors.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            // The page is read as UTF-8, so a song title in another encoding can arrive garbled.
            page = read(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a bad status code.
                connection.disconnect();
            }
        }

        LoadResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(url, errorCode);
        }
    }

    /**
     * Parses a status page: its text without the HTML tags must be the seven values, the first
     * six whole numbers. The song title is the rest of the line, commas included.
     *
     * @return the status, or null when the page is not a status page
     */
    static LoadResult parse(String page) {
        // Tags are removed before splitting: "<body>5,1,20,100,4,128,Artist - Song, Live</body>"
        // gives the numbers 5, 1, 20, 100, 4, 128 and the title "Artist - Song, Live".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title from splitting it further.
        String[] values = text.split(",", 7);
        // An empty page or any text with fewer than six commas is not a status page.
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each value is trimmed first, so " 5" parses; a value such as "5k" or one too
                // large for an int rejects the whole page.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }

    /**
     * Reads the whole stream in 1 KB chunks and always closes the reader, also when a read fails.
     */
    private static String read(Reader reader) throws IOException {
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }
}
