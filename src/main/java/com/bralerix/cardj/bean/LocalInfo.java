package com.bralerix.cardj.bean;

/**
 * A downloaded file: its name and readable size.
 */
public class LocalInfo {
    private final String name;
    /**
     * Already formatted for display, and shown exactly as given.
     */
    private final String size;

    public LocalInfo(String name, String size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }
}
