/*
 * Holds the raw text of one frame unchanged; toString() returns it, so logged frames show exactly
 * what was received.
 */
package com.ixsalia.scales.data;

/**
 * 电子秤发来的一帧（一行）原始文字。
 */
public class ScaleFrame {
    private final String text;

    public ScaleFrame(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
