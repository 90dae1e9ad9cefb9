/*
 * Holds the artist, album and year tags, read once from a MediaMetadataRetriever when the object
 * is built. The fields are final, so later changes to the retriever don't reach them.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or file track. A tag the track does not have is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The caller keeps ownership of the retriever, which is neither released nor reset here.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
