/*
 * Holds the seven fields of one status page reading, immutable once built, with a shared empty
 * instance for when nothing has been read.
 */
package com.mivorio.dev230101.app214420;

/**
 * A live stream's status as its Shoutcast server reports it.
 */
final class StreamInfo {

    /**
     * All counts zero and an empty title; empty() always returns this same instance.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Listeners connected when the page was read.
     */
    final int currentListeners;
    /** Non-zero while a source feeds the stream. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    /** Distinct listeners: the server's "unique listeners". */
    final int totalListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Read only through getName.
     */
    private final String name;

    /** Takes the values in the order of the status page. */
    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int totalListeners,
            int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /** The title of the song now playing; "" for the empty info. */
    String getName() {
        return name;
    }

    /** The one info that stands for no status at all. */
    static StreamInfo empty() {
        return EMPTY;
    }
}
