/*
 * Reads a bundled audio asset's tags in the background and hands the result, or null when the
 * asset is unreadable, to a TrackInfoListener. It takes the descriptor from AssetManager.openFd,
 * reads only that asset's byte range, and always frees the retriever and descriptor.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor AssetManager.openFd returned. The
 * descriptor is closed when the read is done.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further ones are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset, because the descriptor's file
            // can hold more than this one asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read: reported as no tags.
            return null;
        } finally {
            // Runs on success and failure alike, so both resources are freed even when null is
            // returned.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Whatever doInBackground returned, null included, goes to the listener unchanged.
        listener.onTrackInfo(trackInfo);
    }
}
