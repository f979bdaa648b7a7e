package com.caltavex.mytoodle;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits field content to maxBytes as counted by String.getBytes() in the default charset, so
 * multi-byte characters count more than once.
 */
public class ByteLengthFilter implements InputFilter {
    private final int maxBytes;

    public ByteLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // calculate the number of bytes in the text without the part being replaced
        int destInitial = dest.toString().getBytes().length -
                dest.subSequence(dstart, dend).toString().getBytes().length;

        // The field is already at or over the limit, so the insertion is rejected.
        if(destInitial >= maxBytes)
            return "";

        // the total number of bytes if this change is made
        int newLength = destInitial + source.subSequence(start, end).toString().getBytes().length;

        if(newLength > maxBytes) {

            // Characters are dropped from the end until the text fits. Example: with maxBytes 10
            // and 8 bytes kept, source "abc" becomes "ab".
            do {
                CharSequence replacement = source.subSequence(start, end);
                newLength = destInitial + replacement.toString().getBytes().length;

                if(newLength <= maxBytes)
                    return replacement;

            } while(--end > start);

            return "";
        }

        // null accepts the input unchanged.
        return null;
    }

}
