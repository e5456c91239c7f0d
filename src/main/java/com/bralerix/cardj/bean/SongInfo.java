package com.bralerix.cardj.bean;

/**
 * A song or ringtone as listed on a page: its name and the page that plays it.
 */
public class SongInfo {
    private final String ringName;
    private final String ringPath;
    /**
     * The two-argument constructor sets this to 0. No getter exposes it.
     */
    private final int id;

    public SongInfo(String ringName, String ringPath) {
        this(ringName, ringPath, 0);
    }

    public SongInfo(String ringName, String ringPath, int id) {
        this.ringName = ringName;
        this.ringPath = ringPath;
        this.id = id;
    }

    public String getRingName() {
        return ringName;
    }

    public String getRingPath() {
        return ringPath;
    }
}
