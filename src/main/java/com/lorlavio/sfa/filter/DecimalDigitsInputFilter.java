/*
 * Input filter for text fields that accepts unsigned decimal numbers with at most two digits after
 * the point. The base DigitsKeyListener first strips disallowed characters. The rest of filter
 * finds the point, either already in the field before the cursor or inside the inserted text, and
 * rejects the whole edit with an empty string when too many fractional digits would result.
 */
package com.lorlavio.sfa.filter;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class DecimalDigitsInputFilter extends DigitsKeyListener {
    int digits;

    public DecimalDigitsInputFilter() {
        super(false, true);
        this.digits = 2;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

        // A null from the base filter means the text is accepted unchanged; a non-null result
        // replaces the source, so the range is reset to cover all of it.
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = source.length();
        }

        int length = end - start;

        if(length == 0) return source;

        int destLength = dest.length();

        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == '.') {
                // The point is already before the cursor, so the count is every field character
                // after it plus the new text. With 12.3 in the field and 4 typed at the end, 4 - 3
                // + 1 = 2 is allowed; one more digit gives 3 and is rejected.
                return destLength - (i + 1) + length <= digits ? new SpannableStringBuilder(source, start, end) : "";
            }
        }

        for (int i = start; i < end; i++) {
            if (source.charAt(i) == '.') {
                int lengthAfter = end - (i + 1);
                // The point is in the inserted text. For example, pasting .567 at the end of 1234
                // gives 4 - 4 + 3 = 3 > 2, so the paste is rejected.
                return (destLength - dend + lengthAfter) <= digits ? new SpannableStringBuilder(source, start, end) : "";
            }
        }

        return new SpannableStringBuilder(source, start, end);
    }

}
