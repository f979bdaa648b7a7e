package com.caltavex.mytoodle;

/**
 * Plain holder for one span: its range, flags, text and key.
 */
public class SpanInfo {
    public int start;
    public int end;
    public int flags;
    public CharSequence text;
    public String key;
}
