/*
 * An IntentService that handles requests one at a time on its worker thread, while onStartCommand
 * records cancels on the main thread as soon as they arrive. onHandleIntent checks for a cancel,
 * skips targets already present, then calls download, which streams into the part file and checks
 * the cancel set after every read. The part file is renamed over the target on success and deleted
 * on a cancel or error. All broadcasts are built by result, which copies the request's extras, so
 * receivers can match every report with the request that caused it.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast carries the extras of the
 * request (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). The data goes to TO_PATH plus
 * ".part" first and is renamed when complete, so a file at TO_PATH is always whole.
 * The CANCEL action is noted as soon as it arrives: a queued request for that uri is then skipped
 * and a running one stopped, both reported as CANCELLED. A cancel for a download that is already
 * over is dropped.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.FileDownloader.broadcast.ERROR";
    /**
     * Optional request extras: an Accept header to send, whether an existing target is replaced,
     * and MIME types to refuse.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.extra.UNACCEPTABLE_MIME_TYPES";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Uris whose cancel has not been acted on yet; added on the main thread, taken by the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel is
        // seen at once by a download already running.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A cancel reaches the worker only after every request queued before it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Still here: no queued or running download took it, so there is nothing to cancel.
            cancelled.remove(fromUri);
            return;
        }
        // A queued request whose cancel already arrived is dropped without touching the network.
        if (cancelled.remove(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        // An existing target is reported as downloaded without fetching anything unless OVERWRITE
        // is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        File part = new File(toPath + ".part");
        try {
            if (download(intent, fromUri, part)) {
                if (target.exists()) {
                    // The old target is deleted first because File.renameTo may fail when the
                    // destination exists on some file systems.
                    target.delete();
                }
                if (!part.renameTo(target)) {
                    // Thrown inside the try, so a failed rename also deletes the part file and is
                    // reported as ERROR.
                    throw new IOException("Unable to rename " + part.getPath() + " to " + toPath);
                }
                broadcast(BROADCAST_DOWNLOADED, intent);
            } else {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            }
        } catch (IOException e) {
            part.delete();
            Intent error = result(BROADCAST_ERROR, intent);
            // e.toString() includes the exception class, so the message is never null.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Copies the resource to file, with PROGRESS broadcasts at most every PROGRESS_INTERVAL_MS.
     * Returns false when a cancel for the uri arrived meanwhile.
     */
    private boolean download(Intent request, String fromUri, File file) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        // Waits up to 15 seconds for the connection and 30 seconds between reads before the
        // download fails.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Any status other than 200, a redirect included, becomes an IOException and so an
                // ERROR broadcast.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptable != null)) {
                // Only the media type is compared, in lower case: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the refused types must be given in lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // An unknown length (-1) becomes 0, which the PROGRESS receivers get as the total.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk just read is thrown
                    // away and the caller deletes the part file.
                    if (cancelled.remove(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a progress
                    // broadcast; after that at most one every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(request, done, total);
                    }
                }
            }
            // A closing report with total at least done: an unknown length and 5000 bytes read
            // gives 5000 of 5000.
            sendProgress(request, done, Math.max(total, done));
            return true;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = result(BROADCAST_PROGRESS, request);
        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    /**
     * Copies the request's extras but not its action, so the broadcast action alone tells what
     * happened.
     */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
