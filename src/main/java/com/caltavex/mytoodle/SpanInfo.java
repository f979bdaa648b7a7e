package com.caltavex.mytoodle;

/**
 * Plain holder for one span: its colour, visibility, paint flags, text and key.
 */
public class SpanInfo {
    public int color;
    public int visibility;
    public int flags;
    public CharSequence text;
    public String key;
}
