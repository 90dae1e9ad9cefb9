/*
 * Reads a track's tags from a local file path or a remote http(s) URL. doInBackground opens a
 * MediaMetadataRetriever on the first path, turns it into a TrackInfo and then releases the
 * retriever. onPostExecute passes the result to the listener given at construction; the result is
 * null when the source could not be read.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file path, or an http(s) URL of a remote
 * file.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first path is used, and calling with none throws here, before the try is
        // entered.
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path-only form opens local files; a remote file needs the URI form.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            // The TrackInfo is built while the retriever is still open, and the finally releases
            // the retriever right after.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable: reported as no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
