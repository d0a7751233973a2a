package com.ralvilix.videomaker.util;

/**
 * Each constant carries a display name and an index matching its declaration position.
 */
public enum Direction {
    Forward("Forward", 0),
    Reverse("Reverse", 1),
    Loop("Loop", 2),
    Custom("Custom", 3),
    Freeze("Freeze", 4);

    private String name;
    private int ordinal;

    Direction(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }
}
