/*
 * Five constants with no fields or methods; ordinals follow declaration order.
 */
package com.ralvilix.videomaker.util;

public enum Direction {
    Forward,
    Reverse,
    Loop,
    Custom,
    Freeze
}
