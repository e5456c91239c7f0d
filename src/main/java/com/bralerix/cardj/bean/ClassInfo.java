package com.bralerix.cardj.bean;

/**
 * A music category tile: its name and tile colour.
 */
public class ClassInfo {
    private final String name;
    /**
     * A colour int passed straight to setBackgroundColor, not a resource id.
     */
    private final int color;

    public ClassInfo(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }
}
