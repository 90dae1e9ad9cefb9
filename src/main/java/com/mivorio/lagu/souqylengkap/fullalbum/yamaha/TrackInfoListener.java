package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Receives the tags that AssetMetadataTask or FileMetadataTask read, on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo the tags, or null when the track could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
