/*
 * An immutable holder for the numbers and the title taken from a stream's status page; every field
 * is set once in the constructor.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * What a live stream's status page says. empty() is the one result that stands for "no status":
 * the screens compare against it by reference and then show the item's own info only.
 */
final class LoadResult {

    /**
     * One shared instance is returned by every empty() call, which is what makes reference
     * comparison work. Another LoadResult built with these same values is a different object and
     * does not count as "no status". Its status of 0 also reads as offline.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 0 when the stream has no source (offline), otherwise online.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbps.
     */
    final int bitrate;
    private final String title;

    /**
     * The arguments come in the order of the status page's fields.
     */
    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty, never null, when the page names none.
     */
    String getTitle() {
        return title;
    }
}
